package com.zenvavio.transformer.tbeans.excel.mappers;

/**
 * Function to set a comment against an Excel column header cell.
 * 
 */
public class SetCellHeaderComment extends SetCellComment
{
  /**
   * Header comments use their own key, so GetCellComment, which reads "ExcelCommentKey", does not
   * return them.
   */
  @Override
  protected String getUserdataKey()
  {
    return "ExcelHeaderCommentKey";
  }
}
