/*
 * Parses a Cobol group only when a field reached through the IdentifyingFieldName path holds the
 * string from IdentifyingFieldValue; otherwise the group is reported ABSENT without parsing its
 * content.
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

public class GroupIdentifiedByFieldValue extends GroupItem
{
	private TargetNodeProvider _identifyingValueProvider;

	private String _value;

	@Override
	public void setProperties(final ConfigObject owner, final Map parameters,
			final TBeanConfiguration configuration)
	{
		// Both identifying settings are captured before the inherited group setup runs.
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
		// Compares the identifying node's string value case-sensitively; a missing node also leads
		// to ABSENT, and a match defers to GroupItem's parse.
		if (sn != null && _value.equals(sn.getStringValue()))
		{
			return super.parse(owner, parameters, newNode, messageContent,
					isOnlyValidPossibility);
		}
		return ABSENT;
	}

}
