/*
 * A single shared placeholder component definition named "Missing". It is built with a stub type
 * definition and empty format specifications, so reads of its type or format specifications find
 * objects.
 */
package com.zenvavio.transformer.dad.stubs;

import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Name;

public class ComponentDefinitionStub extends ComponentDefinition {
    private ComponentDefinitionStub()	 {	
		TypeSpecification ts = new TypeSpecification();
		ts.setTypeDefinition(new TypeDefinitionStub(), null);
		setTypeSpecification(ts, null);
		setFormatSpecifications(new FormatSpecifications(), null);
	}

    /**
     * Each call creates a new Name, always with the text "Missing".
     */
    public Name getName() { return new Name("Missing"); }
	   
    /**
     * Created when the class loads; since the constructor is private, this is the only instance.
     */
    private static ComponentDefinitionStub _instance = new ComponentDefinitionStub();
    public static ComponentDefinitionStub getInstance() {
        return _instance;
    }
}
