/*
 * Adds optional character-set checking to the generic string conversion, using a CharsetValidator
 * created from the properties in setProperties. The same validator supplies a pattern facet for
 * the DataRepresentation property and generates acceptable sample values. Without a validator,
 * each step falls back to the superclass or to the supplied simple value.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StringConverter extends GenericStringConverter {

	CharsetValidator _validator;
	
	@Override
	public void setProperties (ConfigObject owner,Map properties,TBeanConfiguration configuration) {
	
		 super.setProperties (owner,properties,configuration);
		 _validator = CharsetValidator.getInstance (properties);
	}

	@Override
	public Object objectFromString (String value)
	throws BotConstructionException {
	
		if (_validator != null) {
			_validator.validate(value);
		}
		return super.objectFromString(value);
	}

	@Override
	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty (FormatSpecifications fs,Property p) {
	  
		if (p != null) {
			// Only the validator's pattern is returned here, in place of the superclass facets for
			// this property; any other property, or a missing pattern, uses the superclass.
			if ((p.getName().getLocalName()).equals("DataRepresentation")) {
				if (_validator != null) {
					ConstrainingFacet pattern = _validator.getPatternFacet();
					if (pattern != null) {
						List<ConstrainingFacet> list = new ArrayList<ConstrainingFacet>();
						list.add(pattern);
						return list;
					}
				}
			}
		}
		return super.getConstrainingFacetsForProperty(fs,p);
	}

	@Override
	public <T> T getFormatSpecificationTrait (FormatSpecificationTraitKey<T> key) {
	
		if (key == FormatSpecificationTraitKey.GENERATOR) {
			return (T)new ValueGenerator ();
		} else {
			return null;
		}
	}	

    
	private class ValueGenerator implements Generator {
    
		public String generate (GenerateDataProperties properties) {
			
			String output = null;
			if (_validator != null) {
				output = _validator.generateAcceptable();
			}
			
			// A null from generateAcceptable falls back to the simple value from the generation
			// properties.
			return  (output != null) ? output : properties.getSimpleValue();
		}
	}
	 
}
