package com.zenvavio.w3c.xmlschema;

/**
 * A NamedSchemaComponent extends the base SchemaComponent interface to provide
 * names. These consist of three named object components (Element Declaration,
 * Type Definition and Attribute Declaration) (hereby termed direct named
 * components) and six further named components termed indirect named components
 * as they have no target of their own namespace but use the same target as some
 * of the direct named components.
 * 
 * 
 *  
 */

public interface NamedSchemaComponent extends SchemaComponent {

    /**
     * @return An XML qualified identifier or null is returned to indicate that the object has an anonymous name.
     */
    public String getName();

    /**
     * @return A valid Namespace URI or null if targetNamespace has not been modified during parsing.
     */
    public String getTargetNamespace();

}
