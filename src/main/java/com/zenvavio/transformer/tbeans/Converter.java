/*
 * Defines the abstract contract for a converter bean: turning strings and XML strings into value
 * objects and back, validating a simple node, and reporting facets and format traits. Binary
 * conversion is opt-in, so the default byte methods throw and prefersBinaryContent returns false
 * unless a subclass overrides them. Subclasses can call manufactureConstrainingFacetsForProperty
 * to derive facets from a property.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.IncorrectBytesUsageException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.transformer.w3c.xmlschema.facets.IntFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public abstract class Converter extends TBean {
    
    public abstract String getBOTName();
    
    public abstract Object objectFromString(String s) throws BotConstructionException;
    
    public Object objectFromBytes(byte[] bytes) throws BotConstructionException {
        throw new IncorrectBytesUsageException("binary operations not supported");
    }
    
    public abstract void validate(SimpleNode node) throws ConverterConstraintException;
    
    public abstract String stringFromObject(Object object);
    
    public abstract String xmlStringFromObject(Object object);
    
    public abstract Object objectFromXmlString(String s) throws BotConstructionException;
    
    public abstract WhitespaceNormalization getXmlWhitespaceNormalization();
    
    public byte[] bytesFromObject(Object o) {
        throw new UnsupportedOperationException("Binary data not supported on this node");
    }
    
    /**
     * Ignores the format specifications and passes only the property to FacetUtils.
     */
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications formatSpecifications, Property p) {
        return FacetUtils.getConstrainingFacetsForProperty(p);
    }
    
    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        return Collections.emptyMap();
    }

    /**
     * Returns null for every key, which agrees with the empty map from
     * getFormatSpecificationTraits.
     */
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        return null;
    }
    
    protected static Collection<ConstrainingFacet> manufactureConstrainingFacetsForProperty(Property p) {
        
        // A property whose local name is Width becomes a single maxLength facet holding the width
        // as text, so Width 12 gives maxLength "12". Any other property, or a null one, falls
        // through to FacetUtils. The Width value is cast to Integer and then has toString called
        // on it, so it must be a non-null Integer.
        if(p != null && p.getName().getLocalName().equals("Width")) {
            Integer value = (Integer) p.getValue();
            IntFacetImpl facet = new IntFacetImpl(value.toString());
            facet.setFacetName("maxLength");
            return Collections.<ConstrainingFacet> singletonList(facet);
        }
        
        return FacetUtils.getConstrainingFacetsForProperty(p);
    }
    
    public boolean prefersBinaryContent() {
        return false;
    }
    
}
