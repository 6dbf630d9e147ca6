/*
 * Parses a repeated Cobol elementary field whose repeat range is set by a
 * RepeatingGroup.ParseAssistant before each parse, after validation has checked that the repeat
 * count field comes earlier. Its maximum width covers every possible occurrence, and absent values
 * produce no output.
 */
package com.zenvavio.transformer.tbeans.cobol.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.parsers.RepeatingGroup;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * A field whose number of repeats is given by the value of a prior field.
 */
public class FieldOccursDependingOn extends ElementaryItem
{
	RepeatingGroup.ParseAssistant _assistant;

	private int _maxWidth;

	@Override
	public int instancePattern()
	{
		return CONTEXT_SPECIFIC;
	}

	@Override
	public boolean isContentDelimited(final DadNode owner)
	{
		return false;
	}

	@Override
	public void validateConfiguration(final ConfigObject owner,
			final TBeanConfiguration configuration)
	{
		final DadNode ownerNode = RepeatingGroup.validateOwnerNode(owner,
				configuration);
		if (ownerNode == null)
		{
			// A null owner node is thrown as an exception rather than recorded in the
			// configuration.
			throw new NullPointerException("It is invalid to have a null owner");
		}

		// Inherited validation runs only when the repeatCountField check passes.
		if (RepeatingGroup.assertIdentifiedFieldIsPrior(ownerNode,
				configuration, "repeatCountField"))
		{
			super.validateConfiguration(owner, configuration);
		}
	}

	@Override
	public void setProperties(final ConfigObject owner, final Map parameters,
			final TBeanConfiguration configuration)
	{
		// The assistant is created before the inherited setup, and _maxWidth is computed from the
		// inherited _width only after that setup has run.
		_assistant = new RepeatingGroup.ParseAssistant(owner, parameters,
				configuration);
		super.setProperties(owner, parameters, configuration);
		final DadNode dn = ComponentDefinition.getDadNode(owner);
		// The maximum width spans every allowed occurrence: a width of 5 with a maximum occurs of
		// 10 gives 50.
		_maxWidth = _width * dn.getMaxOccurs().getValue();
	}

	@Override
	public short parse(final DadNode owner, final Map parameters,
			final MomNode newNode,
			final ReadableMessageContent messageContent,
			final boolean isOnlyValidPossibility)
			throws MomNodeException, CharacterCodingException
	{
		// Any result other than PRESENT from setting the repeat range is returned directly, and
		// the field itself is not parsed.
		final short result = _assistant.setRepeatsRange(newNode);
		if (result == PRESENT)
		{
			return super.parse(owner, parameters, newNode, messageContent,
					isOnlyValidPossibility);
		}
		return result;
	}

	@Override
	public void formatAbsent(final EmulatesMomNode absentee,
			final int repetition,
			final int maxRepeats,
			final DadNode dadNode,
			final Map parameters,
			final WritableMessageContent messageContent)
			throws WriteMessageContentException
	{
		// Absent values are not written.
	}

	@Override
	public int getMaxWidth()
	{
		return _maxWidth;
	}
}
