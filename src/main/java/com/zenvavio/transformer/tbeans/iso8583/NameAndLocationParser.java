/*
 * Handles a simple field whose value runs up to a backslash separator, which is consumed on parse
 * and appended on format. Sizes reported through ITellDataSize include that one separator
 * character.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class NameAndLocationParser extends Parser implements ITellDataSize{
    
	private static final char SEPARATOR_CHAR = '\\';
	private static final String SEPARATOR = "\\";

	public int getOutputDataSize (MomNode node) {
		
		// Example: "ABC" gives 3 + 1 = 4, matching the "ABC\" that format writes.
		String value = ((SimpleNode)node).getStringValue();
		if (value == null) {
			return SEPARATOR.length(); // Assume a separator 
		}
		return value.length() + SEPARATOR.length();
	}
	
	 
	public void validateConfiguration (ConfigObject owner,TBeanConfiguration configuration) {
		
		super.validateConfiguration (owner,configuration);
		DadNode dn = ComponentDefinition.getDadNode(owner);
		// With no DadNode the parser is being chosen as a default, which is refused; complex nodes
		// are refused as well, since format writes only a single string value.
		if (dn == null) {
			configuration.setReferenceUnusable("Cannot be selected as a Default Parser");;
		} else if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
			configuration.setReferenceUnusable("Parser cannot be used with a complex node");;
		}
 	}
	
 	public short parse (DadNode owner,Map properties,MomNode newNode,
			 			ReadableMessageContent messageContent,boolean isOnlyValidPossibility)
	throws ReadableMessageContent.UnderflowException,CharacterCodingException,MomNodeException {
	
		int dataStart = messageContent.getPosition();
		// indexOf yields an absolute position, which is why the skip below subtracts dataStart.
		int dataEnd = messageContent.indexOf (SEPARATOR_CHAR);
		// Nothing is consumed when no separator remains.
		if (dataEnd == -1) {
			// no separator found
			return ABSENT;
		}

		// Example: at position 10 with the separator at 13, the value covers 10 to 13, four
		// characters are skipped and the parcel ends at 14.
		int parcelEnd = dataEnd + 1;
		
		//move past the separator
		messageContent.skipChars (parcelEnd- dataStart);
		
		//Generate ParseResults
		newNode.foundByParser(parcelEnd,dataStart,dataEnd);
		
		return PRESENT;
	}

	public void format (DadNode owner,Map properties,
						SimpleNode node,WritableMessageContent messageContent )
	throws WriteMessageContentException {
	
		String value = node.getStringValue();
		messageContent.append(value);
		messageContent.append(SEPARATOR);
	}

}
