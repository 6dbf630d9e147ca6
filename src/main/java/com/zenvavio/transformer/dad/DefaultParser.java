/*
 * Holds an optional parser reference for a property value set and, at design time, resolves it
 * into a ready Parser. When no reference is set locally, the effective reference is inherited from
 * a base DefaultParser, and a DefaultSmartReference wrapper tracks usability for that inherited
 * reference. Phase 1 of the design-time build clears the d_ caches, so makePropertySet must run
 * after it for a base to count in phase 2. Phase 2 marks the reference in effect usable and runs
 * the checks; only when these pass does it validate a TBeanConfiguration and cache its Parser.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.ParserInfoReference;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultParser extends PropertyValueSet {
    public ParserInfoReference getParserReference() {
        return _parserReference;
    }

    /**
     * The old reference is finished before it is replaced, and the change notification carries
     * both the old and the new value with index -1.
     */
    public void setParserReference(ParserInfoReference aValue, ConfigUpdater originator) {
        // A reference passed in must belong to this object.
        assert (aValue == null || aValue.getContainingObject() == this);
        ParserInfoReference existing = getParserReference();
        if (existing != null) {
            existing.finished();
        }
        _parserReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification(
                "parserReference",
                -1,
                existing,
                aValue, originator);
    }

    /**
     * A null name clears the reference instead of creating one.
     */
    public void setParserReference(String aName, ConfigUpdater originator) {
        ParserInfoReference ref = null;
        if (aName != null) {
            ref = new ParserInfoReference(this, aName);
        }
        setParserReference(ref, originator);
    }

    /**
     * The value of the parser reference property. Can be <code>null</code>
     */
    private ParserInfoReference _parserReference;

    @Override
    public void init() {
        super.init();
        _parserReference = null;
    }

    @Override
    protected void endConstructionImpl(
            ConfigDecodableDecoder decoder,
            ConfigDecodable parent
    ) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // The superclass completes its fields first; this call then completes only the fields
        // declared in this class, located by the local descriptor offset.
        ConfigObject.endConstruction(
                DefaultParserDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                DefaultParserDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                false,
                this);
    }

    /**
     * As a nested holder, the container is built on first use, joining the PropertyValueSet
     * descriptors with the one declared here.
     */
    private static class DefaultParserDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
                DefaultParser.class,
                PropertyValueSet.getPropertyValueSetDescriptors(),
                DefaultParser.makeDefaultParserDescriptors(), null
        );
    }

    private static Collection<XMLFieldDescriptor> makeDefaultParserDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        l.add(new XMLFieldDescriptor(
                "parserReference", "tmd:ParserInfoReference",
                XMLFieldDescriptor.ATTRIBUTE_REP,
                0, 1));
        return l;
    }

    /**
     * Get the field descriptors for this concrete class.
     *
     * @return the field descriptors.
     */
    protected static OrderedXMLFieldDescriptors getDefaultParserDescriptors() {
        return DefaultParserDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    /**
     * Get the field descriptors associated with this instance.
     *
     * @return The descriptors for the properties that this object exposes to
     * the configuration system.
     */
    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getDefaultParserDescriptors();
    }

    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        // The result is the superclass's references plus this object's own reference, if set. For
        // example, with none from the superclass and a parser reference set, the size is 1; that
        // single item is copied into a new one-element array unless LazyList already holds a
        // SmartReference[].
        Object list = super.getFieldValuesOfTypeSmartReference();

        if (_parserReference != null) {
            list = LazyList.add(list, _parserReference);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            // An empty list returns the shared empty array, so no array is allocated.
            return EMPTY_SMARTREF_ARRAY;
        } else if (list instanceof SmartReference[]) {
            // Cast is nasty but LazyList is
            // not type safe
            return (SmartReference[]) list;
        } else {
            SmartReference[] a = new SmartReference[size];
            for (int i = 0; i < size; i++) {
                a[i] = (SmartReference) LazyList.get(list, i);
            }
            return a;
        }
    }

    @Override
    protected boolean autoValidateIncompleteness() {
        // Turns off the automatic incompleteness check; phase 2 checks for missing properties
        // itself.
        return false;
    }

    /**
     * These are design-time caches, cleared by unbuildDesignTime and by phase 1.
     */
    private DefaultParser d_base;
    private DefaultSmartReference d_defaultParserReference;
    private ParserInfo d_parserInfo;
    private Parser d_parser;

    public DefaultSmartReference dgetDefaultParserReference() {
        return d_defaultParserReference;
    }

    /**
     * The local reference wins; otherwise the lookup walks up the base chain. For example, if this
     * object and its base have none but the base's base names a parser, that parser's reference is
     * returned.
     */
    public ParserInfoReference dgetEffectiveParserReference() {
        ParserInfoReference effective = _parserReference;
        if (effective == null && d_base != null) {
            effective = d_base.dgetEffectiveParserReference();
        }
        return effective;
    }

    public final Parser dgetParser() {
        return d_parser;
    }

    @Override
    protected void unbuildDesignTime() {
        super.unbuildDesignTime();
        d_base = null;
        d_defaultParserReference = null;
        d_parserInfo = null;
        d_parser = null;
    }

    @Override
    protected void buildDesignTime1PostChildren() {
        super.buildDesignTime1PostChildren();
        // Clearing here keeps the results of an earlier build from leaking into this one.
        d_base = null;
        d_defaultParserReference = null;
        d_parserInfo = null;
        d_parser = null;
    }

    @Override
    protected void buildDesignTime2PostChildren() {
        // Only the reference actually in effect is reset to usable before the checks, so it can be
        // judged again.
        if (_parserReference != null) {
            _parserReference.setUsable();
        } else if (d_defaultParserReference != null) {
            d_defaultParserReference.setUsable();
        }
        checkPrimitiveProblems();
        setHasNonPrimitiveContentError(false);
        super.buildDesignTime2PostChildren();
        // Errors are read only after the superclass has finished its own phase-2 checks.
        boolean hasError = isInError() || isChildInError();
        boolean parserDetailsIncomplete = false;

        // If there are any errors or the property set is incomplete then there
        // is no point in checking any more.
        if (!hasError) {
            // Missing properties for the effective parser skip TBean validation entirely.
            parserDetailsIncomplete = propertySetHasMissingProperties(dgetEffectiveParserReference());
        }

        if (!hasError && !parserDetailsIncomplete) {

            boolean tbeanValidationSuccess = true;
            ParserInfoReference effectiveParserRef = dgetEffectiveParserReference();
            if (effectiveParserRef != null &&
                    !parserDetailsIncomplete) {
                d_parserInfo = (ParserInfo) effectiveParserRef.getObject();
                if (d_parserInfo != null) {
                    TBeanConfiguration config;
                    // A local reference is validated directly; otherwise the wrapper around the
                    // base's reference is used, so any validation state lands on this object's
                    // wrapper.
                    if (_parserReference != null) {
                        config = new TBeanConfiguration(_parserReference, this);
                    } else {
                        config = new TBeanConfiguration(d_defaultParserReference, this);
                    }
                    config.validate();
                    tbeanValidationSuccess = config.isValid();
                    // d_parser is set only on success; otherwise it stays null from the phase-1
                    // reset.
                    if (tbeanValidationSuccess) {
                        d_parser = (Parser) config.getTBean();
                    }
                }
            }
            hasError = !tbeanValidationSuccess;

            // Re-check here to avoid leaving an illegal d_parser setting around.
            if (!hasError && propertySetHasMissingProperties(dgetEffectiveParserReference())) {
                d_parser = null;
            }
        }
    }

    /**
     * Create the PropertySet that represents the property values for this
     * DefaultParser.
     * <p>
     * The property values computed for this DefaultParser are determined
     * by looking at the effective property values for this DefaultParser
     * and those for any base DefaultParser.
     * </p>
     *
     * @param base The DefaultParser that forms the basis of this
     *             DefaultParser.  Can be <code>null</code>.
     */
    void makePropertySet(DefaultParser base) {
        // The base must be stored first, because the property set below is built from the
        // effective reference, which reads d_base.
        d_base = base;
        super.makePropertySet(dgetEffectiveParserReference(), d_base);
        // With a null base, d_defaultParserReference keeps its earlier value, which is null after
        // phase 1.
        if (d_base != null) {
            ParserInfoReference parserRef = d_base.dgetEffectiveParserReference();
            if (parserRef != null) {
                // Wrapping keeps usability marks for this object apart from the base's own
                // reference.
                d_defaultParserReference = new DefaultSmartReference(parserRef);
            } else {
                d_defaultParserReference = null;
            }
        }
    }

}
