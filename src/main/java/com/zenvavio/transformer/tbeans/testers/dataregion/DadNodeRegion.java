/*
 * Region for one dad node in a test, whose children are MomNodeRegions. It may be matched to
 * definition properties that supply its name, dad node and repeating and mandatory flags. Matching
 * also fetches the MomNodeSerializer for that dad node from the file region and, when the node's
 * defining group has a message content factory invocation, copies that invocation's charset
 * replacement policy over the defaults. Unmatched regions are named by their place among unmatched
 * siblings. A region can be absent, having no children, or explicitly marked missing, and the
 * nested Assembler maps empty data to and from absence when configured to.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.MessageContentFactoryInvocation;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.plugin.CharsetReplacementDecisionMaker;
import com.zenvavio.transformer.tbeans.testers.DataSplitter;

public class DadNodeRegion extends HierarchicalRegion<MomNodeRegion> implements CharsetReplacementDecisionMaker
{
	/**
	 * Null while unmatched; isMatched, getName, isMandatory and expectsMultipleChildren all branch
	 * on it.
	 */
	private DefinitionProperties _properties;
	/**
	 * An explicit missing mark, distinct from simply having no children.
	 */
	private boolean _isMissing = false;
	/**
	 * Set by match from the file region; while null, the mom node content basis is
	 * TEXT_CHARSET_IMPLIED.
	 */
	protected MomNodeSerializer _momNodeSerializer;

	/*
	* These defaults are used when there is no MessageContentFactory
	* */
	private boolean _replaceInputOnCharsetError = true;
	private boolean _replaceOutputOnCharsetError = true;
	private String _inputReplacementCharacter = "?";
	private String _outputReplacementCharacter = "?";

	public interface DefinitionProperties
	{
		DadNode getDadNode();

		String getName();

		boolean isRepeating();

		boolean isMandatory();
	}

	public DadNodeRegion()
	{
	}

	@Override public DadNodeRegion getDadNodeRegion()
	{
		return this;
	}

	@Override protected MomNodeRegion makeChild()
	{
		return new MomNodeRegion();
	}

	/**
	 * Absent means no children and not marked missing, so absent and missing never hold together.
	 */
	public boolean isAbsent()
	{
		return !_isMissing && getChildCount() == 0;
	}

	@Override public boolean isMissing()
	{
		return _isMissing;
	}

	/**
	 * Allowed only while already missing or absent; a region with children that is not missing
	 * throws even when false is passed.
	 */
	public void setIsMissing(boolean isMissing)
	{
		if (_isMissing || isAbsent())
			_isMissing = isMissing;
		else
			throw new IllegalStateException("cannot be marked missing when has data");
	}

	public boolean isMandatory()
	{
		return _properties != null && _properties.isMandatory();
	}

	public DadNode getDadNode()
	{
		return _properties == null ? null : _properties.getDadNode();
	}

	public String getName()
	{
		if (isMatched())
			return _properties == null ? null : _properties.getName();
		else
			return getUnmatchedName();
	}

	@Override
	public boolean replaceInput()
	{
		return _replaceInputOnCharsetError;
	}

	@Override
	public boolean replaceOutput()
	{
		return _replaceOutputOnCharsetError;
	}

	@Override
	public String getInputReplacement()
	{
		return _inputReplacementCharacter;
	}

	@Override
	public String getOutputReplacement()
	{
		return _outputReplacementCharacter;
	}

	public boolean isMatched()
	{
		return _properties != null;
	}

	public DefinitionProperties getDefinitionProperties()
	{
		return _properties;
	}

	/**
	 * An unmatched region guesses from what it holds: more than one child counts as repeating.
	 */
	public boolean expectsMultipleChildren()
	{
		return _properties == null ? getChildCount() > 1 : _properties.isRepeating();
	}

	public MomNodeSerializer getMomNodeSerializer()
	{
		return _momNodeSerializer;
	}

	public void match(DadNode dn)
	{
		match(new PropertiesForDadNode(dn));
	}

	/**
	 * Rejected when this region holds data and the file is already decoded, because the new
	 * serializer could change the encoding basis that data was decoded with.
	 */
	public void match(DefinitionProperties properties)
	{
		if (_data != null && getFileRegion().isDecoded())
			throw new IllegalStateException("Cannot match if data has already decoded using the previous encoding basis");

		_properties = properties;

		if (properties != null)
		{
			// This serializer decides the content encoding basis reported by
			// getMomNodeContentEncodingBasis and, through it, ContentRegion's basis.
			_momNodeSerializer = getFileRegion().getMomNodeSerializer(_properties.getDadNode());

			DadNode dn = properties.getDadNode();

			if (dn != null)
			{
				MessageDefinitionGroup mdg = dn.getDefiningGroup();

				if (mdg != null)
				{
					MessageContentFactoryInvocation mcfi = mdg.getMessageContentFactoryInvocation();

					// Only a factory invocation overrides the replacement settings; without one,
					// the values already held stay in place.
					if (mcfi != null)
					{
						_replaceInputOnCharsetError = mcfi.replaceInput();
						_inputReplacementCharacter = mcfi.getInputReplacement();

						_replaceOutputOnCharsetError = mcfi.replaceOutput();
						_outputReplacementCharacter = mcfi.getOutputReplacement();
					}
				}
			}
		}
	}

	public RegionEncodingBasis getMomNodeContentEncodingBasis()
	{
		return _momNodeSerializer == null ? RegionEncodingBasis.TEXT_CHARSET_IMPLIED : _momNodeSerializer.getSerializationEncodingBasis();
	}

	/**
	 * Numbers this region by its position among the unmatched siblings in the parent TestRegion,
	 * so the second of three unmatched siblings is "Unmatched 2"; a lone unmatched one, or one
	 * with no parent, is just "Unmatched".
	 */
	private String getUnmatchedName()
	{
		String name;

		if (isMatched())
			name = getName();
		else
		{
			// The parent is cast to TestRegion, so any other parent type throws
			// ClassCastException.
			TestRegion test = (TestRegion)getParent();

			if (test != null)
			{
				int unmatchedNumber = 0;
				int unmatchedTotal = 0;

				for (DadNodeRegion sibling : test.getChildren())
				{
					if (!sibling.isMatched())
					{
						unmatchedTotal++;

						// Identity comparison locates this region itself, not an equal sibling.
						if (sibling == this)
							unmatchedNumber = unmatchedTotal;
					}
				}

				if (unmatchedTotal > 1)
					name = "Unmatched " + unmatchedNumber;
				else
					name = "Unmatched";
			}
			else
				name = "Unmatched";
		}

		return name;
	}

	/**
	 * Properties for a bare dad node: named after the node, never repeating and always mandatory.
	 */
	public static class PropertiesForDadNode implements DefinitionProperties
	{
		private DadNode _dadNode;

		public PropertiesForDadNode(DadNode dadNode)
		{
			_dadNode = dadNode;
		}

		@Override public DadNode getDadNode()
		{
			return _dadNode;
		}

		@Override public String getName()
		{
			return _dadNode.getName().toString();
		}

		@Override public boolean isRepeating()
		{
			return false;
		}

		@Override public boolean isMandatory()
		{
			return true;
		}
	}

	/**
	 * Takes the name, dad node and repeating flag from an input/output definition; mandatory is
	 * the negation of its optional flag.
	 */
	public static class PropertiesForInputOutputDefinition implements DefinitionProperties
	{
		InputOutputDefinition _ioDef;

		public PropertiesForInputOutputDefinition(InputOutputDefinition ioDef)
		{
			_ioDef = ioDef;
		}

		@Override public DadNode getDadNode()
		{
			return _ioDef.getDadReferee();
		}

		@Override public String getName()
		{
			return _ioDef.getDisplayName();
		}

		@Override public boolean isRepeating()
		{
			return _ioDef.getRepeating();
		}

		@Override public boolean isMandatory()
		{
			return !_ioDef.getOptional();
		}
	}

	/**
	 * With treatEmptyAsAbsent, an empty String or byte[] is split off as null, and a null rejoined
	 * for a region not marked missing becomes empty data of the right type.
	 */
	public static class Assembler extends HierarchicalRegion.HierarchicalAssembler<DadNodeRegion>
	{
		private final boolean _treatEmptyAsAbsent;

		public Assembler(DataSplitter splitter, boolean treatEmptyAsAbsent)
		{
			super(splitter);

			_treatEmptyAsAbsent = treatEmptyAsAbsent;
		}

		@Override protected Object splitOffHierarchicalContent(DadNodeRegion region)
		{
			return isDataAbsent(region) ? null : region.getData();
		}

		@Override protected Object combineHierarchicalContent(DadNodeRegion region, Object hierarchicalContent)
		{
			if (hierarchicalContent == null && _treatEmptyAsAbsent && !region.isMissing())
			{
				// An empty String is returned only for text content once the file is decoded;
				// otherwise an empty byte array is returned, matching what guardSetData accepts.
				if (region.getMomNodeContentEncodingBasis() != RegionEncodingBasis.BINARY && region.isDecoded())
					return "";
				else
					return new byte[0];
			}

			return hierarchicalContent;
		}

		private boolean isDataAbsent(DadNodeRegion region)
		{
			Object data = region.getData();

			if (data == null)
				return true;
			else if (_treatEmptyAsAbsent)
			{
				return 	data instanceof String && ((String)data).isEmpty() ||
						data instanceof byte[] && ((byte[])data).length == 0;
			}

			return false;
		}
	}

}
