/*
 * A type definition with zero children that only code in its own package can construct.
 */
package com.zenvavio.transformer.dad.stubs;

import com.zenvavio.transformer.dad.TypeDefinition;

public class TypeDefinitionStub extends TypeDefinition {
    TypeDefinitionStub() { }
        
    public int getChildCount() { return 0; }
}
