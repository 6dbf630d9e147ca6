package com.zenvavio.w3c.xmlschema;

import java.util.List;

/**
 * Complex type adding abstractness, attribute uses, a wildcard, prohibited substitutions, and an
 * untyped content type that callers must inspect before casting.
 */
public interface ComplexTypeDefinitionComponent extends TypeDefinitionComponent {

    public boolean isAbstract();

    public List getAttributeUses(); // of AttributeUseComponent

    public WildcardComponent getAttributeWildcard();

    public Object getContentType(); // return TypeDefinitionComponent or ComponentComplexContent as set

    public ComponentBlockValues getProhibitedSubstitutions();
}
