/*
 * Treats an alphanumeric COBOL field as raw bytes whose text form is base-16, handled by a
 * GenericBase16Converter assistant. After the base setProperties, an item that parsed cleanly and
 * has a usage gets an octet-stream binding. That binding replaces any binding the base call made,
 * so byte conversion uses it even outside binary-region groups.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.cobol.bindings.OctetStreamBinding;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.converters.GenericBase16Converter;

import java.util.Map;

public class BinaryConverter extends BaseCobolConverter {

    @Override
    public String getBOTName() {
        return "Binary";
    }

    @Override
    protected void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration, XsdDataItem xsdDataItem) {
        CobolType type = xsdDataItem.getCobolType();
        // Only plain alphanumeric pictures are accepted, and every other type marks PIC unusable.
        if (type != CobolType.ALPHANUMERIC_ITEM) {
            configuration.setPropertyUnusable("PIC", "PICTURE incompatible with Business Object Type");
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // The base call must come first, because it would otherwise set its own binding after the
        // octet-stream one.
        setProperties(owner, properties, configuration, new GenericBase16Converter());
        XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
        if (xdi.getErrorMessage() == null && xdi.getUsage() != null)
            _bytesToObjectBinding = new OctetStreamBinding(xdi);
    }
}
