package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.converters.AbstractTimeConverter;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

/**
 * Class to handle conversion between xsd:time strings and
 * TimeWithoutDate objects. This allows a constraint to be defined via
 * xsd facets.
 */
public class TimeConverter extends AbstractTimeConverter
{
	//////////////////////////////////////////////////////////////////
	//
	// Private data
	//
	//////////////////////////////////////////////////////////////////

	private java.util.List _facetList;
	/**
	 * Output keeps the time's own form unless outputAsZulu is true, which makes it Zulu (UTC)
	 * form.
	 */
	private boolean _formatAsZulu = false;

	//////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	//////////////////////////////////////////////////////////////////

	public TimeConverter()
	{
		super();
	}

	//////////////////////////////////////////////////////////////////
	//
	// Overriding methods from BaseConverter
	//
	//////////////////////////////////////////////////////////////////

	@Override
	public void validateConfiguration(
		ConfigObject configFileContainingConverterConfig,
		TBeanConfiguration tBeanConfig)
	{
		FacetUtils.validateFacetConfiguration(
			configFileContainingConverterConfig,
			tBeanConfig,
			this);
	}

	@Override
	public void setProperties(ConfigObject containedWithin, java.util.Map properties, TBeanConfiguration tBeanConfig)
	{
		// Unlike StringConverter, no facet name is excluded here, so every configured facet is
		// validated.
		_facetList = FacetUtils.getFacetListFromConfigObject(containedWithin);
		// The property is optional. When it is absent, the current value stays, which is false
		// unless an earlier call set it.
		Boolean asZulu = ((Boolean) properties.get("outputAsZulu"));
		if (asZulu != null) { _formatAsZulu = asZulu.booleanValue(); }
	}

	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException
	{
		// A node is checked against every facet gathered by setProperties, and the list is null
		// until that has run.
		FacetUtils.validateAgainstFacets(node, _facetList);
	}

	//////////////////////////////////////////////////////////////////
	//
	// Overriding methods from GenericNonStringConverter
	//
	//////////////////////////////////////////////////////////////////

	/**
	 * Factory method to create a string representing a Time Bot.
	 *
	 * @param toStringify the Object (a TimeWithoutDate) to stringify.
	 *
	 * @return String version of the object, or null if it is null
	 */
	@Override
	public String stringFromObject(Object toStringify)
	{
		// Null maps to null, so an absent value never reaches the cast below.
		if (toStringify == null) return null;
		// The cast fails on any object that is not a TimeWithoutDate.
		return XmlDateTimeUtil.toTimeString((TimeWithoutDate)toStringify, _formatAsZulu);
	}

	/**
	 * Factory method to create a TimeWithoutDate (an immutable object)
	 * from a String version of a Time.
	 *
	 * @param stringToConvert String from which the Time object will be created.
	 *
	 * @return The Time created from the input string. 
	 *
	 * @throws BotConstructionException if input string is not valid.
	 */
	@Override
	public Object objectFromString(String stringToConvert)
		throws BotConstructionException
	{
		// Invalid text surfaces as a BotConstructionException from the superclass parser.
		return super.objectFromXmlString(stringToConvert);
	}

	//================================================================
	//				FormatSpecification methods
	//================================================================

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
	{
		if (key == FormatSpecificationTraitKey.GENERATOR)
		{
			// Returns a generator only when a facet list exists; other keys give null.
			return (_facetList!=null)?(T) FacetUtils.createGenerator(_facetList):null;
		}
		else
		{
			return null;
		}
	}
}
