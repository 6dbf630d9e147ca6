package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * A parser that extends FieldParser but is used only on simple nodes.
 * After a successful parse it additionally checks the value against
 * the format mask.
 * <p>
 * If the format does not match, it is rejected.
 * <p>
 * If it matches, the field is accepted.
 **/
public class FieldFormatParser extends FieldParser
{
	
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		super.validateConfiguration(owner, configuration);
		
		DadNode dn = ComponentDefinition.getDadNode(owner);
		
		// With no owning DAD node the parser is being offered as a Default Parser, which it does
		// not support.
		if(dn == null)
		{
			configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
			return;
		}
		// A node with complex content is rejected because the format check works on a single
		// value.
		if(dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null)
		{
			configuration.setReferenceUnusable("Parser can only be used on a Simple node");
			return;
		}
		
		Object o = configuration.getPropertyValue("Format");
		if(o == null)
		{
			configuration.setPropertyUnusable("Format","must be specified");
		}
	}

	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
			boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException
	{
		// The format check runs only after the base parser succeeds.
		short result = super.parse(owner, properties, newNode, messageContent, isOnlyValidPossibility);
		
		// Result 0 is a successful parse; a value failing the format mask turns it into result 2,
		// and other results pass through unchanged.
		if(result == PRESENT)
		{
			
			if(!_format.validateValue(messageContent.peekString(newNode.getPayloadStart(), newNode.getPayloadEnd())))
				return ABSENT;
		
		}
		return result;
	}
}
