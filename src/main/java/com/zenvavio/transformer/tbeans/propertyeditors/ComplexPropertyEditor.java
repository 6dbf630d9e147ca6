package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;

public interface ComplexPropertyEditor extends PropertyEditor
{

    ConfigDecodable getConfigDecodable();

    /**
     * This is the name of the element in the XML file. It is not the name of the value.
     */
    String getRootElementName();

    
}
