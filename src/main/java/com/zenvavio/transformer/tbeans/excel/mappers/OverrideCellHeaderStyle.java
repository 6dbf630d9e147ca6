/*
 * Same as OverrideCellStyle, but it stores values under "OverrideCellHeaderStyle.<item>" instead.
 */
package com.zenvavio.transformer.tbeans.excel.mappers;

public class OverrideCellHeaderStyle extends OverrideCellStyle
{
  public static final String OVERRIDE_CELL_STYLE = "OverrideCellHeaderStyle"; //$NON-NLS-1$
  
  @Override
  protected String getUserdataKeyPrefix()
  {
    return OVERRIDE_CELL_STYLE;
  }
}
