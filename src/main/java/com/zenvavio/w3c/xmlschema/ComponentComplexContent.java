/*
 * Immutable description of complex content as empty, element-only or mixed. It is built only
 * through the three static factories because the constructor is private.
 */
package com.zenvavio.w3c.xmlschema;

public class ComponentComplexContent {

    /**
     * Holds one of EMPTY, ELEMENT_ONLY or MIXED, so exactly one of isEmpty, isElementOnly and
     * isMixed returns true.
     */
    private short _contentType;
    private ParticleComponent _part;
    
    private ComponentComplexContent(short type, ParticleComponent part) {
        _contentType = type;
        _part = part;
    }
    
    /**
     * Empty content carries no particle, so getParticle returns null for it.
     */
    public static final ComponentComplexContent makeEmptyComplexContent() {
        return new ComponentComplexContent(EMPTY, null);
    }
    
    public static final ComponentComplexContent makeElementOnlyComplexContent(ParticleComponent part) {
        return new ComponentComplexContent(ELEMENT_ONLY, part);
    }
    
    public static final ComponentComplexContent makeMixedComplexContent(ParticleComponent part) {
        return new ComponentComplexContent(MIXED, part);
    }
    
    public boolean isEmpty() {
        return _contentType == EMPTY;
    }
    
    public boolean isElementOnly() {
        return _contentType == ELEMENT_ONLY;
    }
    
    public boolean isMixed() {
        return _contentType == MIXED;
    }
    
    public ParticleComponent getParticle() {
        return _part;
    }
    
    
    private static final short EMPTY = 0;
    private static final short ELEMENT_ONLY = 1;
    private static final short MIXED = 2;
}
