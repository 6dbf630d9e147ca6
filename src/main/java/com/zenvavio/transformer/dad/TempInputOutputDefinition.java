/*
 * Temporary variable definition that adds no XML fields of its own and is optional by default. At
 * design time it flags a type reference to an abstract type. At run time it decides whether the
 * variable can serve as a repetition index: only when it is not repeating and the value adapter of
 * d_dadReferee.dgetBOT() reports output consistent with BigInteger.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An InputOutputDefinition for a temporary variable, which may be usable as a
 * repetition index (or loop variable).
 */
public class TempInputOutputDefinition
        extends InputOutputDefinition {

    @Override
    public void init() {
        super.init();
    }

    @Override
    protected void endConstructionImpl(
            ConfigDecodableDecoder decoder,
            ConfigDecodable parent)
            throws ConfigFileStructureException {
        // The inherited end-of-construction work runs first; the generic handler then gets only
        // this class's local descriptors and their offset.
        super.endConstructionImpl(decoder, parent);

        // Fire standard XML endConstruction event handler
        ConfigObject.endConstruction(
                TempInputOutputDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                TempInputOutputDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                false, this);
    }

    private static class TempInputOutputDefinitionDescriptorsHolder {
        /**
         * The holder class is initialised on first access, so the container is built lazily; it
         * joins the inherited descriptors with this class's local ones.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER
                = new DescriptorsContainer(
                TempInputOutputDefinition.class,
                getInputOutputDefinitionDescriptors(),
                makeTempInputOutputDefinitionDescriptors(),
                null);
    }

    private static Collection<XMLFieldDescriptor> makeTempInputOutputDefinitionDescriptors() {
        // The list stays empty, so this class contributes no XML fields beyond those it inherits.
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

        return l;
    }

    /**
     * Returns the XFD map for this class.
     *
     * @return the field descriptors of this class
     */
    protected static OrderedXMLFieldDescriptors getTempInputOutputDefinitionDescriptors() {
        return TempInputOutputDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getTempInputOutputDefinitionDescriptors();
    }

    //Whether this variable can be used as a repetition index.
    boolean r_canBeUsedAsRepetitionVariable = false;

    @Override
    public void applyDefaults() {
        // A temporary variable defaults to optional; the null argument passes no originator for
        // the change.
        setOptional(true, null);
    }

    @Override
    protected void buildDesignTime1PreChildren() {
        NamedComponentTypeReference ref = getTypeReference();
        if (ref != null) {
            // The cast assumes the referenced object is a NamedComponentType; an unresolved
            // reference gives null and skips the check.
            NamedComponentType type = (NamedComponentType) ref.getObject();

            if (type != null && type.getAbstract()) {
                ref.setUnusable("Temporary variable cannot be based on abstract type.");
            }

        }
    }

    @Override
    protected void buildRunTime()
            throws ConfigFileContentException, ConfigFileStructureException {
        super.buildRunTime();

        //Determine if it is an integer variable.
        r_canBeUsedAsRepetitionVariable = false;
        // Repeating variables never qualify, and neither do variables with no dgetBOT() result.
        if (!getRepeating()) {
            if (d_dadReferee.dgetBOT() != null) {
                if (d_dadReferee.dgetBOT().getBOTValueAdapter().isOutputConsistent(BigInteger.class)) {
                    r_canBeUsedAsRepetitionVariable = true;
                }
            }
        }
    }
}
