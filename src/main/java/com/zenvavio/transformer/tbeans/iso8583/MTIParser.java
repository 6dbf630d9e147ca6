/*
 * Reads and writes the ISO 8583 message type indicator together with the field-presence bitmap
 * that follows it. On parsing, the four MTI characters are read, then the hex bitmap after them is
 * loaded into the FieldPresenceBitMap held by the ISO8583ParseState at the top of the node's
 * parse-state stack. MessageParser must have pushed that state first, or a ParseException results.
 * When the MTI is a complex node, its children read the digits and the bitmap is read afterwards
 * in parseAfterChildren. On formatting, the bitmap is rebuilt by walking the whole message from
 * the root and recording the field number of every node whose parser is bit-mapped.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomRecursion;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ParseStateStack;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class MTIParser extends AbstractISO8583Parser{

    /**
     * Number of characters the MTI occupies; formatted values are padded to this width with '0'.
     */
    private static final int MTI_WIDTH = 4;
    
    @Override
    public short parse (DadNode owner,Map properties,MomNode newNode,
   						ReadableMessageContent messageContent,boolean isOnlyValidPossibility )
    throws ReadableMessageContent.UnderflowException,CharacterCodingException,MomNodeException {

    	int dataStart = messageContent.getPosition();
        // For a complex MTI the child nodes consume the MTI characters, so nothing is read here;
        // the bitmap is read in parseAfterChildren once they are done.
        if (newNode instanceof ComplexNode) {
            // complex node: only the start position is known at this point
            newNode.foundByParser(-1,dataStart,-1);
            return PRESENT_NOT_LAZY;
        }
        
        String data = messageContent.readString(MTI_WIDTH);
        // Fewer than four characters back means the input ran out, which is treated as a parse
        // failure rather than an absent field.
        if (data.length() != MTI_WIDTH) {
        	throw new ParseException("Insufficient data in MTI",null);
        }
        int dataEnd = messageContent.getPosition();

        //Read the bit map
        setupBitMap(newNode,messageContent);

        // The parcel ends after the bitmap, but the node's data spans only the MTI characters,
        // from dataStart to dataEnd.
        newNode.foundByParser(messageContent.getPosition(),dataStart,dataEnd);
        return PRESENT;
    }

    @Override
    public void parseAfterChildren(DadNode owner,Map properties,MomNode newNode,
    								ReadableMessageContent messageContent,
    								boolean isOnlyValidPossibility )
    throws MomNodeException,CharacterCodingException {

        setupBitMap(newNode,messageContent);
    }

    private void setupBitMap(MomNode newNode,ReadableMessageContent rmc) throws ParseException {

    	IParseState state = ParseStateStack.peekState(newNode);
    	if (state instanceof ISO8583ParseState) {
    		FieldPresenceBitMap map = ((ISO8583ParseState)state).getMap();
    		map.fromRMCAsHex(rmc);
    	} else {
    		throw new ParseException("Unexpected ParseState on Stack - NOT ISO8583",null);
    	}
    }

    @Override
    public void formatAfterChildren (DadNode owner,Map properties,
    								ComplexNode node,WritableMessageContent messageContent )
    throws WriteMessageContentException {

    	// Runs after the children have written the MTI digits, so the bitmap follows them in the
    	// same order that parse reads them.
    	formatBitMap(node,messageContent);
    }
    
    @Override
    public void format (DadNode owner,Map properties,
    					SimpleNode node,WritableMessageContent messageContent )
    throws WriteMessageContentException {

        String value = node.getStringValue();

        //write out the MTI value
        messageContent.append(padOutputValue(value,MTI_WIDTH,'0',false));
        formatBitMap(node,messageContent);
    }
  
    private void formatBitMap (MomNode node,WritableMessageContent wmc) {
    	
    	// A fresh collector on each call, so bits set for one message never carry over into the
    	// next.
    	PresenceCollector collector = new PresenceCollector();
    	collector.recurse(node.getRoot());
    	collector._map.toWMCAsHex(wmc);
    }
    
    /**
     * Sets a bit for each node in the tree whose parser is an IBitMappedFieldParser, using that
     * parser's field number.
     */
    private class PresenceCollector extends MomRecursion {

    	private FieldPresenceBitMap _map = new FieldPresenceBitMap();
    
    	public PresenceCollector() {}
    	
    	@Override
    	public boolean preCallback (ComplexNode origin,ComplexNode branch) {
    		
    		Parser p = branch.getDadNode().dgetParser();
    		if (p instanceof IBitMappedFieldParser) {
    			_map.setPresent (((IBitMappedFieldParser)p).getFieldNumber());
    			// A bit-mapped branch returns false once its own field number is recorded; every
    			// other branch returns true.
    			return false;
       		}
    		return true;
       	}
    	
    	@Override
    	public void leafCallback (ComplexNode origin,SimpleNode leaf) {

    		Parser p = leaf.getDadNode().dgetParser();
    		if (p instanceof IBitMappedFieldParser) {
    			_map.setPresent (((IBitMappedFieldParser)p).getFieldNumber());
       		}
      	}
    	
    }
    
	@Override
	public <T> T getFormatSpecificationTrait (FormatSpecificationTraitKey<T> key) {
		
		if (key == FormatSpecificationTraitKey.GENERATOR) {
			return (T)(new MTIGenerator());
		}
		return null;
	}
	   
    private class MTIGenerator implements Generator {

    	public String generate (GenerateDataProperties properties) {
			// Uses the message ID of the root definition, so a generated message carries its own
			// type; "0000" is the fallback when the root is not a MessageDefinition or its ID is
			// blank.
			MomNode mn = properties.getMomNode().getRoot();
			DadNode dn = mn.getDadNode();
			if (dn instanceof MessageDefinition) {
				MessageDefinition md = (MessageDefinition)dn;
				String id = md.getMessageID();
				if (StringUtils.isNotBlank(id)) {
					return id;
				}
			}
			return "0000";
    	}

   	}

}
