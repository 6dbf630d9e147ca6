/*
 * Records whether a declaration's scope is global, local to a complex type, or absent. GLOBAL and
 * ABSENT are shared constants compared by their short code, while each local scope is created per
 * defining type.
 */
package com.zenvavio.w3c.xmlschema;

public class ComponentScope {

    private short _scope;
    private ComplexTypeDefinitionComponent _definingType;
    
    private ComponentScope(short scope, ComplexTypeDefinitionComponent defType) {
        _scope = scope;
        _definingType = defType;
    }
    
    /**
     * This is the only way to get a local scope; getDefiningType returns defType here and null for
     * ABSENT and GLOBAL.
     */
    public static ComponentScope scopeForComplexType(ComplexTypeDefinitionComponent defType) {
        return new ComponentScope(LOCAL_SCOPE, defType);
    }
    
    public boolean isGlobal() {
        return _scope == GLOBAL_SCOPE;
    }
    
    public boolean isLocal() {
        return _scope == LOCAL_SCOPE;
    }
    
    public boolean isAbsent() {
        return _scope == ABSENT_SCOPE;
    }
    
    public ComplexTypeDefinitionComponent getDefiningType() {
        return _definingType;
    }
    
    public static final ComponentScope ABSENT = new ComponentScope(ComponentScope.ABSENT_SCOPE, null);
    public static final ComponentScope GLOBAL = new ComponentScope(ComponentScope.GLOBAL_SCOPE, null);
    
    private static final short ABSENT_SCOPE = -1;
    private static final short LOCAL_SCOPE  = 0;
    private static final short GLOBAL_SCOPE = 1;
}
