package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.transformer.w3c.xmlschema.facets.WhitespaceFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

/**
 * Concrete instance of GenericStringConverter used to indicate that this
 * type's objects are represented in TBAs using a String Bot, and in the
 * external form as strings.
 */
public class StringConverter extends GenericStringConverter
{

	//
	// Private data
	//
	private WhitespaceNormalization _whiteSpace;

	/**
	 * Null until setProperties runs; validate and the GENERATOR trait both read this list, and the
	 * trait returns null while it is unset.
	 */
	private java.util.List<ConstrainingFacet> _facetList;

	//////////////////////////////////////////////////////////////////
	//
	// Overriding methods from AbstractConverter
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
		// An absent whiteSpace property means the default is PRESERVE, so input text reaches
		// objectFromString unchanged.
		WhitespaceFacetImpl wf = (WhitespaceFacetImpl) properties.get("whiteSpace");
		_whiteSpace = wf==null ? WhitespaceNormalization.PRESERVE : wf.getWhiteSpaceAction();
		// The whiteSpace facet is left out of the validation list because its setting is already
		// held in _whiteSpace.
		_facetList = FacetUtils.getFacetListFromConfigObject(containedWithin, "whiteSpace");
		// Subclasses add their own facets here, after the base list is built and before anything
		// validates against it.
		addAdditionalFacets(containedWithin, properties, tBeanConfig, _facetList);
		// Must run on every configuration, because it is the only place in this class that sets
		// the multi-line delimiter.
		setMultiLineDelimiter(containedWithin);
	}


	/**
	 * 
	 * add any additional facets specified by subclasses
	 * 
	 * @param facetList List of facets to accumulate for validation 
	 */
	protected void addAdditionalFacets(ConfigObject containedWithin, java.util.Map properties, TBeanConfiguration tBeanConfig, java.util.List<ConstrainingFacet> facetList)
	{
		// nothing to do
	}


	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException
	{
		// Before setProperties has run, the list passed here is null.
		FacetUtils.validateAgainstFacets(node, _facetList);
	}


	//////////////////////////////////////////////////////////////////
	//
	// Overriding methods from GenericStringConverter
	//
	//////////////////////////////////////////////////////////////////

	/**
	 * Convert an object to a string, preserving whitespace
	 * so that no check is needed for validity against whitespace code
	 * (Obviously we cannot support collapse or replace control codes).
	 * 
	 * @param toStringify object to turn into a string
	 *
	 * @return String definition of the object
	 */
	@Override
	public String stringFromObject(Object toStringify)
	{
		// The XML form of the string is used, so no extra whitespace step is needed on output.
		return super.xmlStringFromObject(toStringify);
	}


	/**
	 * Factory method to turn a string (extracted without contraction of
	 * whitespace) into a String Bot (Java Strings are immutable!).
	 * String Bot leaf nodes in TBAs are immutable so this is
	 * safe.
	 *
	 * Note that the Bot does not need another reference to the string because
	 * Java strings are safe, immutable objects.
	 *
	 * @param uncontractedString String exactly as extracted with no whitespace
	 * collapse or replace.
	 *
	 * @return Object (String Bot) to use in the TBA.
	 *
	 */
	@Override
	public Object objectFromString(String uncontractedString)
	{
		// The string itself serves as the String Bot; it is returned without copying or trimming.
		return uncontractedString;
	}

	@Override
	public WhitespaceNormalization getXmlWhitespaceNormalization()
	{
		// Reports the configured normalization, which is PRESERVE unless a whiteSpace facet set
		// something else.
		return _whiteSpace;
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
			// A generator exists only once facets are configured; every other trait key returns
			// null.
			return (_facetList!=null)?(T) FacetUtils.createGenerator(_facetList):null;
		}
		else
		{
			return null;
		}
	}
}
