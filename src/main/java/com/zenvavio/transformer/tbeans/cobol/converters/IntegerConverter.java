/*
 * Provides the "Integer" business object type for COBOL data items, following the same pattern as
 * the Decimal converter. Validation rejects pictures that have fraction digits. A helper chosen
 * from the numeric classification does the conversion. Type-specific property definitions are
 * added only when the item's DAD node reports an effective BOT name, but the absent-value
 * definitions are removed and added regardless of that name.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.converters.GenericIntegerConverter;
import com.zenvavio.transformer.tbeans.converters.Normalizer;

import java.util.Map;

public class IntegerConverter
	extends BaseCobolConverter
{
	public String getBOTName()
	{
		return "Integer";
	}
	
	/**
	* {@inheritDoc}
	*/
	public PropertyDefinitionSet getDynamicPropertyDefinitions(	ConfigObject	owner,
																TBeanConfiguration configuration)
	{
		PropertyDefinitionSet pds = configuration.makeClonedDefinitionSet();
	
		XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
		CobolUtils.NUMERIC_COBOL_TYPE type = CobolUtils.getNumericCobolType(owner, xdi);

		DadNode dn = ComponentDefinition.getDadNode(owner);
		// A null BOT name skips only the type-specific additions in each branch below.
		String	botName = dn.dgetEffectiveBOTName();
		
		switch (type)
		{
		case ZONED:
			if (botName != null)
				CobolUtils.addZonedNumericPropertyDefinitions(pds, xdi);
			
			// The ZONED branch drops both byte-kind absent-value definitions and adds the
			// string-kind one in their place.
			pds.removePropertyDefinitionByName("ParseAbsentBytes",null);
			pds.removePropertyDefinitionByName("FormatAbsentBytes",null);
			
			CobolUtils.addAbsentNumericStringValueProperty(pds,xdi);
			break;
		case FACET_NUMERIC:
			if (botName != null)
				CobolUtils.addNumericFacetPropertyDefinitions(pds, xdi, botName);
			
			// The FACET_NUMERIC branch drops the string formatting variant and adds the byte-kind
			// absent value, which also reads from the owner's property values.
			pds.removePropertyDefinitionByName("FormatAbsentString",null);
			
			CobolUtils.addAbsentNumericByteValueProperty(pds, xdi, (PropertyValueSet) owner);
			break;
		case GENERIC:
			if (botName != null)
			{
				CobolUtils.addIntegerNumericPropertyDefinitions(pds);
				if (xdi.getCobolType() == CobolType.NUMERIC_EDITED_ITEM)
					CobolUtils.addFillCharacter(pds);
			}
			
			// The GENERIC branch drops both byte-kind definitions and adds no absent-value
			// property.
			pds.removePropertyDefinitionByName("ParseAbsentBytes",null);
			pds.removePropertyDefinitionByName("FormatAbsentBytes",null);
			break;
		}

		Normalizer.updateDynamicPropertyDefinitions(configuration, pds);
		
		return pds;
	}
	
	protected void validateConfiguration(
		ConfigObject owner,
		TBeanConfiguration configuration,
		XsdDataItem xdi)
	{
		// Unlike the Decimal check, float items are not listed here. They fall to the default
		// branch and are flagged on USAGE whenever a binding exists. A packed item with 2 fraction
		// digits has PIC flagged; one with 0 passes.
		switch (xdi.getCobolType()) {
		case ZONED_DECIMAL_ITEM:
		case PACKED_DECIMAL_ITEM:
		case BINARY_ITEM:
		case NATIVE_BINARY_ITEM:
			if (xdi.getFractionDigits() > 0)
				configuration.setPropertyUnusable("PIC",
					"Picture specifies a Decimal type");
			break;
		case ALPHABETIC_ITEM:
			configuration.setPropertyUnusable("PIC",
				"PICTURE is not compatible with Business Object Type");
			break;
		default:
			if (BindingFactory.createBinding(xdi) != null)
				configuration.setPropertyUnusable("USAGE",
					"USAGE is not compatible with Integer type");
		}
		
		Converter converter = createHelper(owner);
		converter.validateConfiguration(owner, configuration);
	}

	public void setProperties(
		ConfigObject owner,
		Map properties,
		TBeanConfiguration configuration)
	{
		Converter helper = createHelper(owner);
		setProperties(owner, properties, configuration, helper);
	}

	/**
	 * The checks run in order: ZONED gets the zoned subclass, FACET_NUMERIC gets the xmlschema
	 * IntegerConverter, and every other classification gets a GenericIntegerConverter.
	 */
	private static Converter createHelper(ConfigObject owner)
	{
		XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
		CobolUtils.NUMERIC_COBOL_TYPE type = CobolUtils.getNumericCobolType(owner, xdi);
		if (type == CobolUtils.NUMERIC_COBOL_TYPE.ZONED)
			return new MyZonedDecimalConverter();
		
		if (type == CobolUtils.NUMERIC_COBOL_TYPE.FACET_NUMERIC)
			return new com.zenvavio.transformer.w3c.xmlschema.converters.IntegerConverter();
		
		return new GenericIntegerConverter();
	}

	/**
	 * Zoned text is passed through CobolUtils.stripLeadingFromZonedDecimalString and then parsed
	 * by GenericIntegerConverter, not by an implied-decimal parser.
	 */
	static class MyZonedDecimalConverter extends GenericIntegerConverter
	{
		public Object objectFromString(String value) throws BotConstructionException
		{
			String strippedValue = CobolUtils.stripLeadingFromZonedDecimalString(value);
			return super.objectFromString(strippedValue);
		}
	}

}
