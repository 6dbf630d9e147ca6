/*
 * A configurable bean that acts as its own converter factory. It claims every enum class and
 * builds a new EnumAndStringBOT for each request.
 */
package com.zenvavio.transformer.externalobjects.socs;

import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverter;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverterFactory;
import com.zenvavio.transformer.externalobjects.tbeans.SimpleObjectConverterTBean;

public class EnumAndStringTBean extends SimpleObjectConverterTBean implements SimpleObjectConverterFactory
{
    @Override
    public SimpleObjectConverterFactory getSimpleObjectConverterFactory() {
        return this;
    }

    public boolean canProvideSOCForClass(Class clazz) {
        // Accepts any class that has Enum in its supertype chain, so every enum type is claimed.
        return Enum.class.isAssignableFrom(clazz);
    }

    public SimpleObjectConverter getSOCForClass(Class clazz) {
        return new EnumAndStringBOT<>(clazz);
    }
}
