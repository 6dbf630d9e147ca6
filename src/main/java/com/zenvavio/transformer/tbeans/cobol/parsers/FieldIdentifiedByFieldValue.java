/*
 * Parses a Cobol elementary field only when another field, found through a path relative to the
 * node being parsed, holds a configured string value; otherwise the field is reported ABSENT
 * without parsing any content.
 */
package com.zenvavio.transformer.tbeans.cobol.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.parsers.TargetNodeProvider;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * A field whose presence in the source is indicated by the value of another
 * field.
 */
public class FieldIdentifiedByFieldValue extends ElementaryItem
{

	private TargetNodeProvider _identifyingValueProvider;

	private String _value;

	@Override
	public int instancePattern()
	{
		return CONTEXT_SPECIFIC;
	}

	@Override
	public void setProperties(final ConfigObject owner, final Map parameters,
			final TBeanConfiguration configuration)
	{

		// The provider is built from the IdentifyingFieldName definition and path, and the
		// expected text is taken from IdentifyingFieldValue, both before the inherited setup runs.
		_identifyingValueProvider = new TargetNodeProvider(configuration
				.getPropertyDefinition("IdentifyingFieldName"),
				(Path) parameters.get("IdentifyingFieldName"), owner);

		_value = (String) parameters.get("IdentifyingFieldValue");
		super.setProperties(owner, parameters, configuration);
	}

	@Override
	public short parse(final DadNode owner, final Map parameters,
			final MomNode newNode,
			final ReadableMessageContent messageContent,
			final boolean isOnlyValidPossibility)
			throws MomNodeException, CharacterCodingException
	{

		final SimpleNode sn = (SimpleNode) _identifyingValueProvider
				.getTargetNode(newNode);
		// A missing identifying node or any difference in text, compared case-sensitively, returns
		// ABSENT; a match defers to ElementaryItem's parse.
		if (sn != null && _value.equals(sn.getStringValue()))
		{
			return super.parse(owner, parameters, newNode, messageContent,
					isOnlyValidPossibility);
		}
		return ABSENT;
	}

}
