/*
 * Turns a repeating set of code/value pairs from the source node into text made of lines no longer
 * than 40 characters, with each pair written as /code/value and lines joined by CRLF. That text is
 * then stored as the string value of the destination node. getValidObject supplies the source,
 * doWork builds the text and updateDestination writes it, while doWorkAffectsDestination returns
 * false.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class Temp_ToPartyJ extends AER_Aware_ActionFunction {

  private static final int MAX_LENGTH = 40;
  private static final String DELIMITER = "/";

  public Temp_ToPartyJ() {
  }

  protected boolean doWorkAffectsDestination() {return false;}


  protected Object getValidObject( final NodeSpec mns, ActionRuntime runtime ) throws ActionException,
          StructureException,
          ParseException,
          SkipAction
  {return mns.rgetSource(runtime);}

  /**
   * A null child set yields null. Before each pair, the current line is flushed if /code/ would
   * push it past 40, and after appending, any overflow is cut into 40-character lines. Example:
   * with 30 characters pending, code XY brings the line to 34 and value 1234567890 to 44, so 40
   * characters are emitted and 7890 carries on.
   */
  protected Object doWork( Object input, final Object destination , ActionRuntime runtime ) throws MomNodeException, SkipAction,
          ActionException {
    IChildNodeSet cns = ( IChildNodeSet )input;
    int limit;
    if ( cns== null ) {
      return null;
    }
    limit = cns.getRepeatCount();
    final StringBuilder  partyJ = new  StringBuilder ();
    StringBuffer tempLine = new StringBuffer();
    for( int i = 0 ;i < limit ;i++ ) {
      ComplexNode codeValuePair = (ComplexNode) cns.getChild(i);
      SimpleNode codeNode = (SimpleNode) codeValuePair.getChild(0, 0);
      SimpleNode valueNode = (SimpleNode) codeValuePair.getChild(1, 0);
      String code = codeNode.getStringValue();
      if(tempLine.length() + code.length() + 2 > MAX_LENGTH) {
        partyJ.append(tempLine).append("\r\n");
        tempLine = new StringBuffer();
      }
      tempLine.append(DELIMITER);
      tempLine.append(code);
      tempLine.append(DELIMITER);
      if(valueNode != null){
        tempLine.append(valueNode.getStringValue());
      }
      // A line of exactly 40 characters stays pending, and the next pair's length check or the
      // final append flushes it.
      while(tempLine.length() > MAX_LENGTH){
        partyJ.append(tempLine.substring(0, MAX_LENGTH)).append("\r\n");
        tempLine.delete(0,MAX_LENGTH);
      }
    }
    // The last line gets no trailing CRLF.
    if(tempLine.length() != 0){
      partyJ.append(tempLine);
    }


    return partyJ.toString();

  }



  protected void updateDestination( final Object input , final Object destination , final Object output ,
		                                  ActionRuntime runtime ) throws MomNodeException
  {
    SimpleNode sn;
    sn = (SimpleNode)destination;
    sn.setStringValue((String)output, getExceptionMask());
  }
}
