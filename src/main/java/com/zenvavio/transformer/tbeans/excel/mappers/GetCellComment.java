/*
 * Copies the text of a cell comment from a source node to the destination node. getValidObject
 * passes the NodeSpec through unresolved, and doWork resolves it to a node. doWork then reads the
 * CommentStore that SetCellComment attaches under "ExcelCommentKey". Only the stored text is
 * copied, so the author and font settings are not carried over.
 */
package com.zenvavio.transformer.tbeans.excel.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.excel.CommentStore;

/**
 * Function to copy the comment linked to an Excel cell from the input document to the output destination.
 * 
 */
public class GetCellComment extends AER_Aware_ActionFunction
{
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#getValidObject(com.zenvavio.transformer.dad.NodeSpec, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction
  {
    // Hands back the spec itself rather than its string value, because doWork needs the node so it
    // can read the node's userdata.
    return mns;
  }
  
  @Override
  protected final Object[] makeInputArray(int inputCount) {
    return new Object[inputCount];
  }
  
  @Override
  protected boolean doWorkAffectsDestination()
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#doWork(java.lang.Object, java.lang.Object, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException
  {
    NodeSpec ns = (NodeSpec)input;
    // A spec that resolves to no node, or a node with no stored comment, leaves the destination
    // untouched.
    MomNode mn = ns.rgetNode(runtime);
    if (mn != null)
    {
      CommentStore cs = (CommentStore)mn.getUserdata("ExcelCommentKey");
      if (cs != null)
      {
        SimpleNode sn = (SimpleNode)destination;
        // When SetCellComment had an author, this text already carries the "author:" prefix and a
        // CRLF, so that prefix is copied along with the comment.
        sn.setStringValue(cs.getText());
      }
    }
    // The result is not used, because the destination was set directly above and updateDestination
    // does nothing.
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#updateDestination(java.lang.Object, java.lang.Object, java.lang.Object, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected void updateDestination(Object input, Object destination, Object output,
      ActionRuntime runtime) throws MomNodeException
  {
    return;
  }
}
