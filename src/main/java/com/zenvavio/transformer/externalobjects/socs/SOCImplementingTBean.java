/*
 * Lets one configurable bean be both a converter and the factory that provides it. The factory
 * claims only the class identical to getExternalObjectClass() and hands back the bean itself, so
 * all requests share one instance. The converter name is read during setProperties, so
 * getConverterName returns null before that call.
 */
package com.zenvavio.transformer.externalobjects.socs;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.externalobjects.plugins.PrimitiveBOTDetails;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverter;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverterFactory;
import com.zenvavio.transformer.externalobjects.tbeans.SimpleObjectConverterTBean;

import java.util.Map;

public abstract class SOCImplementingTBean<T, E> extends SimpleObjectConverterTBean
    implements SimpleObjectConverterFactory, SimpleObjectConverter<T, E>, PrimitiveBOTDetails {
    private static final String CONVERTER_PROP_NAME = "ConverterName";
    private String _converterName;

    public SOCImplementingTBean() {
    }

    public void setProperties(ConfigObject owner,
                              Map properties,
                              TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        // The name is taken from the configuration under the ConverterName key, not from the
        // properties map passed in.
        this._converterName =
            (String)configuration.getPropertyValue(CONVERTER_PROP_NAME);
    }

    @Override
    public boolean canProvideSOCForClass(Class clazz) {
        // Identity comparison means subclasses are not claimed; for example, java.sql.Timestamp
        // does not match java.util.Date.
        return clazz == getExternalObjectClass();
    }

    @Override
    public SimpleObjectConverter getSOCForClass(Class clazz) {
        return this;
    }

    @Override
    public SimpleObjectConverterFactory getSimpleObjectConverterFactory() {
        return this;
    }

    @Override
    public String getConverterName() {
        return _converterName;
    }
}
