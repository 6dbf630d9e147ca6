/*
 * Provides the "Decimal" business object type for COBOL data items. It checks that the item's
 * COBOL type and picture suit a decimal value, builds the property definitions that depend on how
 * the item is classified numerically, and hands value conversion to a helper converter chosen by
 * that same classification. Each entry point rebuilds the data item from the owner and calls
 * CobolUtils.getNumericCobolType again, so validation, dynamic properties and setProperties take
 * the same ZONED, FACET_NUMERIC or GENERIC path as long as the owner's properties stay the same
 * between calls.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.converters.GenericDecimalConverter;
import com.zenvavio.transformer.tbeans.converters.ImpliedDecimalConverter;
import com.zenvavio.transformer.tbeans.converters.Normalizer;

import java.util.Map;

public class DecimalConverter
	extends BaseCobolConverter {
	
	/** {@inheritDoc} */
	public String getBOTName() {
		return "Decimal";
	}

	protected void validateConfiguration(
		ConfigObject owner,
		TBeanConfiguration configuration,
		XsdDataItem xdi)
	{
		// Numeric storage types must carry fraction digits. A packed item with 2 fraction digits
		// passes, while one with 0 has PIC marked unusable because the picture describes a whole
		// number.
		switch (xdi.getCobolType()) {
		case ZONED_DECIMAL_ITEM:
		case PACKED_DECIMAL_ITEM:
		case BINARY_ITEM:
		case NATIVE_BINARY_ITEM:
		case SINGLE_FLOAT_ITEM:
		case DOUBLE_FLOAT_ITEM:
			if (xdi.getFractionDigits() == 0)
				configuration.setPropertyUnusable("PIC",
					"PICTURE has no decimal places specified");
			break;
		case ALPHABETIC_ITEM:
			configuration.setPropertyUnusable("PIC",
				"PICTURE is not compatible with Business Object Type");
			break;
		// Any other COBOL type is flagged on USAGE only when BindingFactory can build a binding
		// for it. Types with no binding pass this check unflagged.
		default:
			if (BindingFactory.createBinding(xdi) != null)
				configuration.setPropertyUnusable("USAGE",
					"USAGE is not compatible with Decimal type");
		}
		
		// The helper chosen for this owner then runs its own validation, so its rules are added to
		// the type checks above.
		Converter converter = createHelper(owner);
		converter.validateConfiguration(owner, configuration);
	}
	
	/**
	* <p>returns a set of PropertyDefinition's read from the Dad, when
	* some property has already been set. This method is especially useful
	* for properties that depend on other properties' values.</p>
	* <p>Override this method if the BOT has properties that dynamically
	* depend on other properties' values</p>
	* @return PropertyDefinitionSet
	*/
	public PropertyDefinitionSet getDynamicPropertyDefinitions(
			ConfigObject	owner,
			TBeanConfiguration configuration)
	{
		PropertyDefinitionSet pds = configuration.makeClonedDefinitionSet();
	
		XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
		CobolUtils.NUMERIC_COBOL_TYPE type = CobolUtils.getNumericCobolType(owner, xdi);

		// Both absent-value formatting definitions are dropped first. The ZONED branch then adds a
		// string-kind absent value and the FACET_NUMERIC branch adds a byte-kind one, while
		// GENERIC gets neither.
		pds.removePropertyDefinitionByName("FormatAbsentBytes",null);
		pds.removePropertyDefinitionByName("FormatAbsentString",null);
		
		switch (type)
		{
		case ZONED:
			CobolUtils.addZonedNumericPropertyDefinitions(pds, xdi);
			CobolUtils.addAbsentNumericStringValueProperty(pds,xdi);
			break;
		case FACET_NUMERIC:
			CobolUtils.addZonedNumericPropertyDefinitions(pds, xdi);
			CobolUtils.addAbsentNumericByteValueProperty(pds,xdi, (PropertyValueSet) owner);
			// Float items are always signed, so SIGN is fixed to SIGNED but is still shown to the
			// user.
			if (xdi.getCobolType() == CobolType.SINGLE_FLOAT_ITEM ||
				xdi.getCobolType() == CobolType.DOUBLE_FLOAT_ITEM)
			{
				PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition("SIGN","option", "SIGNED");
				pd.setShowEvenWhenFixed(true,null);
				pds.addOrReplacePropertyDefinition(pd,null);
			}
			break;
		case GENERIC:
			CobolUtils.addDecimalNumberPropertyDefinitions(pds);
			// The fill character definition is added only for numeric-edited items.
			if (xdi.getCobolType() == CobolType.NUMERIC_EDITED_ITEM)
				CobolUtils.addFillCharacter(pds);
			break;
		default:
		}
		
		// The Normalizer sees the set only after all the type-specific edits have been made.
		Normalizer.updateDynamicPropertyDefinitions(configuration, pds);
		
		return pds;
	}

	/** {@inheritDoc} */
	public void setProperties(
		ConfigObject owner,
		Map	properties,
		TBeanConfiguration configuration)
	{
		Converter helper = createHelper(owner);
		// The freshly built helper is passed to the inherited four-argument setProperties.
		setProperties(owner, properties, configuration, helper);
	}

	/**
	 * A new helper is built on each call. The default label shares the GENERIC case, so any
	 * classification other than ZONED or FACET_NUMERIC yields a GenericDecimalConverter.
	 */
	private static Converter createHelper(ConfigObject owner)
	{
		XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
		CobolUtils.NUMERIC_COBOL_TYPE type = CobolUtils.getNumericCobolType(owner, xdi);
		switch (type)
		{
		default:
		case GENERIC:
			return new GenericDecimalConverter();
		case ZONED:
			return new MyZonedDecimalConverter();
		case FACET_NUMERIC:
			// This class needs the fully qualified name because it has the same simple name as the
			// enclosing class.
			return new com.zenvavio.transformer.w3c.xmlschema.converters.DecimalConverter();
		}
	}

	/**
	 * Zoned text is passed through CobolUtils.stripLeadingFromZonedDecimalString before the
	 * inherited implied-decimal parsing sees it.
	 */
	static class MyZonedDecimalConverter extends ImpliedDecimalConverter
	{
		public Object objectFromString(String value) throws BotConstructionException
		{
			String strippedValue = CobolUtils.stripLeadingFromZonedDecimalString(value);
			return super.objectFromString(strippedValue);
		}
	}
}
