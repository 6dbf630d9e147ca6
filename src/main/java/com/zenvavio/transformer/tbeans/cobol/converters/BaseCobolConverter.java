/*
 * Serves as the base for COBOL field converters. Byte conversion goes through a mainframe binding
 * when one exists, and string, XML, validation, facet and trait calls go to an assistant
 * converter. The final validateConfiguration runs the superclass checks, requires an
 * ElementaryItem parser, builds the data item for the subclass hook and rejects pictures
 * containing P, E or G. The four-argument setProperties must run before any conversion, because it
 * stores the assistant and the binding that the other methods read.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.legstar.coxb.convert.CobolConversionException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.bindings.MainframeBytesToJavaObjectBinding;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.cobol.parsers.ElementaryItem;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.util.Collection;
import java.util.Map;

public abstract class BaseCobolConverter extends Converter {
    /**
     * Set when the owner's group has binary regions, and some subclasses also set it. Its presence
     * turns on binary content and selects the XML string form in the string methods.
     */
    protected MainframeBytesToJavaObjectBinding _bytesToObjectBinding;
    /**
     * Stays null until the four-argument setProperties runs.
     */
    protected Converter _assistantConverter;

    @Override
    public final void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        // Further checks run only for FormatSpecifications owners that passed the superclass
        // checks.
        if (configuration.isValid() && owner instanceof FormatSpecifications) {
            FormatSpecifications fs = (FormatSpecifications) owner;
            if (!hasAppropriateParser(fs)) {
                configuration.setReferenceUnusable("Can only be used with ElementaryItem Parser");
            } else {
                XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
                // The subclass hook and the binary-region check run only when the data item built
                // without error. The picture-letter check below runs in either case.
                if (xdi.getErrorMessage() == null) {
                    validateConfiguration(owner, configuration, xdi);
                    // A picture that needs binary storage is an error outside a group whose
                    // content factory has binary regions.
                    if (BindingFactory.requiresBinaryRegions(xdi) &&
                            !MessageContentFactory.mdgHasBinaryRegions(owner)) {
                        ElementaryItem.setUsagePicError(configuration, "Must be in a Message Definition Group with a Message Content Factory with binary regions");
                    }
                }
                String pic = xdi.getPicture();
                // The letters P, E and G are refused in either case, so "S9(3)V99" passes and
                // "9(3)PP" is marked unsupported.
                if (pic != null && (pic.contains("P") || pic.contains("p")
                    || pic.contains("E") || pic.contains("e")
                    || pic.contains("G") || pic.contains("g")
                    )
                )
                {
                    ElementaryItem.setUsagePicError(configuration,"Unsupported PICTURE");
                }
            }
        }
    }

    private static boolean hasAppropriateParser(FormatSpecifications fs) {
        ParserInfo pi = fs.dgetParserInfo();
        return pi != null && pi.dgetInstance() instanceof ElementaryItem;
    }

    protected abstract void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration, XsdDataItem xsdDataItem);

    /**
     * The assistant is stored first, a binding is made only for binary-region groups, and then the
     * assistant gets the same properties.
     */
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration, Converter assistantConverter) {
        _assistantConverter = assistantConverter;
        if (MessageContentFactory.mdgHasBinaryRegions(owner)) {
            _bytesToObjectBinding = CobolUtils.makeBinding((PropertyValueSet) owner);
        }
        _assistantConverter.setProperties(owner, properties, configuration);
    }

    @Override
    public abstract void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration);


    @Override
    public boolean prefersBinaryContent() {
        return _bytesToObjectBinding != null;
    }

    @Override
    public Object objectFromBytes(byte[] bytes) throws BotConstructionException {
        if (_bytesToObjectBinding != null) {
            try {
                // A Legstar conversion error is rethrown as a BotConstructionException that
                // carries the same message.
                return _bytesToObjectBinding.fromBytes(bytes);
            } catch (CobolConversionException e) {
                throw new BotConstructionException(e.getMessage());
            }
        }
        return super.objectFromBytes(bytes);
    }

    @Override
    public byte[] bytesFromObject(Object o) {
        if (_bytesToObjectBinding != null) {
            return _bytesToObjectBinding.toBytes(o);
        }
        return super.bytesFromObject(o);
    }

    @Override
    public Object objectFromString(String value) throws BotConstructionException {
        // In binary-region mode text goes through the assistant's XML string form, in this
        // direction and in stringFromObject.
        if (_bytesToObjectBinding != null) {
            return _assistantConverter.objectFromXmlString(value);
        }
        return _assistantConverter.objectFromString(value);
    }

    @Override
    public String stringFromObject(Object o) {
        if (_bytesToObjectBinding != null) {
            return _assistantConverter.xmlStringFromObject(o);
        }
        return _assistantConverter.stringFromObject(o);
    }

    @Override
    public Object objectFromXmlString(String value) throws BotConstructionException {
        return _assistantConverter.objectFromXmlString(value);
    }

    @Override
    public String xmlStringFromObject(Object o) {
        return _assistantConverter.xmlStringFromObject(o);
    }

    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException {
        _assistantConverter.validate(node);
    }

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p) {
        return _assistantConverter.getConstrainingFacetsForProperty(fs, p);
    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        return _assistantConverter.getFormatSpecificationTrait(key);
    }

    @Override
    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        return _assistantConverter.getFormatSpecificationTraits();
    }

    @Override
    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.PRESERVE;
    }
}
