package com.zenvavio.transformer.dad.metadata;

import com.zenvavio.transformer.dad.DadNode;

/**
 * Interface for sources of "labels" for DadNodes.
 * <p/>
 * Labels are meant to be short descriptions of the purpose or contents of a
 * DadNode. The label can then be meaningfully displayed by an IDE or other user
 * facing tool. Examples of where the label should be used are tooltips and
 * statement auto-complete, as well as importer mapping tools. Examples of where
 * the label should not be used would be the Table of Contents pane of the API
 * reference manual.
 */
public interface LabelProvider
{
  /**
   * Returns a label for the specified DadNode
   * 
   * @param dn
   * @return the label or <code>null</code> if none can be provided.
   */
  public String getLabel(DadNode dn);
}
