/*
 * Starts ISO 8583 parsing of a whole message without consuming any input. It pushes a new
 * ISO8583ParseState with an empty FieldPresenceBitMap onto the parse-state stack for the message
 * node. MTIParser later looks up that state and fills the bitmap from the data it reads.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseStateStack;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class MessageParser extends Parser {
 
	public void validateConfiguration (ConfigObject owner,TBeanConfiguration configuration) {
		
		super.validateConfiguration (owner,configuration);
		DadNode dn = ComponentDefinition.getDadNode(owner);
		if (dn != null) {
			// A definition without complex content cannot hold the MTI and fields, so the
			// reference is marked unusable; a null DadNode is not checked.
			if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) == null) {
				configuration.setReferenceUnusable("Parser can only be used on a Message Definition");;
			}
		}
 	}

 	public short parse (DadNode owner,Map properties,MomNode newNode,
			 			ReadableMessageContent messageContent,boolean isOnlyValidPossibility)
	throws ReadableMessageContent.UnderflowException,CharacterCodingException,MomNodeException {
	
		//this parser does not consume any data, so it does not matter if there are no remaining bits
		ISO8583ParseState state = new ISO8583ParseState (newNode,new FieldPresenceBitMap());
		ParseStateStack.pushState(newNode,state);
		
		// complex node: only the start position is known at this point
		newNode.foundByParser(-1,messageContent.getPosition(),-1);
		return PRESENT_NOT_LAZY;

	}

}
