/*
 * Extends length-encoded subfields with a fixed tag written before the length. The mandatory Tag
 * property is checked in validateConfiguration and stored in setProperties, so parse and format
 * depend on that configuration having run. Parsing reads as many characters as the tag has and
 * treats the field as absent on a mismatch; otherwise the superclass length handling takes over.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class TaggedLengthEncodedSubfieldParser  extends LengthEncodedSubfieldParser {
	
	private static final String NAME_TAG = "Tag";

	private String _tag;
	
	@Override
	public void validateConfiguration (ConfigObject owner,TBeanConfiguration configuration) {
	    
		super.validateConfiguration (owner,configuration);
	    Object o = configuration.getPropertyValue (NAME_TAG);
	    // Checks stop at the first failure, so only one problem is reported per configuration.
	    if (o == null) {
	    	configuration.setReferenceUnusable ("Mandatory property " + NAME_TAG + " must be supplied");
	    	return;
	    }
	    if (! (o instanceof String)) {
	    	configuration.setPropertyUnusable (NAME_TAG,"Must be string");
	    	return;
	    }
	    String value = (String)o;
	    if (value.length() == 0) {
	    	configuration.setPropertyUnusable (NAME_TAG,"Must have length greater than 0");
	    	return;
	    }
	}

	@Override
	public void setProperties (ConfigObject owner,Map properties,TBeanConfiguration configuration) {
	    
		super.setProperties (owner,properties,configuration);
	    _tag = (String)properties.get(NAME_TAG);
	}

	public short parse (DadNode owner,Map properties,MomNode newNode,
			 			ReadableMessageContent messageContent,boolean isOnlyValidPossibility)
	throws ReadableMessageContent.UnderflowException,CharacterCodingException,MomNodeException {
	
	    // A match needs exactly the tag's characters; a short read also fails equals and yields
	    // ABSENT.
	    String tag = messageContent.readString(_tag.length());
	    if (!_tag.equals(tag)) {
	      // tag does not match
	      return ABSENT;
	    }

	    return parseLengthEncoded (owner,newNode,messageContent);
  }

  public void formatBeforeChildren (DadNode owner,Map properties,
		  							ComplexNode node,WritableMessageContent messageContent )
  throws WriteMessageContentException {
	
	  messageContent.append(_tag);
	  // For a complex node the length covers the children's formatted size, computed before any of
	  // them is written.
	  int outputLen = getComplexDataSize(node);
	  messageContent.append(encodeLength(outputLen));
  }
 

  public void format (DadNode owner,Map properties,
		  				SimpleNode node,WritableMessageContent messageContent )
  throws WriteMessageContentException {
	
	  messageContent.append(_tag);
	  formatLengthEncoded(node,messageContent);
  }

  public int getOutputDataSize (MomNode node) {

	  if (node == null) return 0;
	  
	  // Example: tag "01" and a superclass size of 5 give 7; a null node counts as 0.
	  return _tag.length() + super.getOutputDataSize(node);
  }
}
