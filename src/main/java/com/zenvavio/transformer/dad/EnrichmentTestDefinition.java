/*
 * Defines a test whose target is a named enrichment definition, held as a smart reference that is
 * read from and written to configuration as the "target" attribute. getOutputMomArrayForTest
 * builds an output array by deep-cloning each input node or child node set. executeNAS then runs
 * the target's doUpdate on an output array, passing null inputs and a fresh runtime context.
 * getTarget resolves the reference through its config file on every call. The setters release the
 * previous reference before storing the new one and then fire a change notification.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.NamedEnrichmentDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnrichmentTestDefinition extends NamedActionSetTestDefinition {

    public NamedEnrichmentDefinitionReference getTargetReference() {
        return _targetReference;
    }

    /**
     * The assertion requires a reference created with this object as its container. finished() is
     * called on the old reference before it is replaced, and setReferenceState also runs when the
     * new value is null. The notification carries index -1 and both the old and new values.
     */
    public void setTargetReference(NamedEnrichmentDefinitionReference aValue, ConfigUpdater originator) {
        assert aValue == null || aValue.getContainingObject() == this;

        NamedEnrichmentDefinitionReference existing = getTargetReference();
        if (existing != null) existing.finished();
        _targetReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("target", -1, existing, aValue, originator);
    }

    /**
     * A null name clears the target; any other name becomes a new reference owned by this object,
     * which satisfies the assertion in the overload above.
     */
    public void setTargetReference(String aName, ConfigUpdater originator) {
        NamedEnrichmentDefinitionReference ref = null;
        if (aName != null) {
            ref = new NamedEnrichmentDefinitionReference(this, aName);
        }
        setTargetReference(ref, originator);
    }

    private NamedEnrichmentDefinitionReference _targetReference;

    public void init() {
        super.init();
        _targetReference = null;
    }

    /** Called when a definition has been completely read from the persistent store.
     *
     * @param parent the parent is not always available.
     */
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws
            ConfigFileStructureException {
        // The base class finishes its own fields first. Only this class's local descriptors (the
        // target) are then completed, starting at their offset within the full descriptor list.
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(EnrichmentTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                EnrichmentTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false,
                this);
    }

    /**
     * Nested holder, so the combined descriptors (the inherited NamedActionSetTestDefinition ones
     * plus the local ones) are built only when the holder class is first initialised.
     */
    private static class EnrichmentTestDefinitionDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
                EnrichmentTestDefinition.class, getNamedActionSetTestDefinitionDescriptors(),
                makeEnrichmentTestDefinitionDescriptors(),
                null);
    }

    private static Collection<XMLFieldDescriptor> makeEnrichmentTestDefinitionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("target", "tmd:NamedEnrichmentDefinitionReference",
                XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getEnrichmentTestDefinitionDescriptors() {
        return EnrichmentTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getEnrichmentTestDefinitionDescriptors();
    }

    /**
     * Appends the target reference to whatever the base class collected and returns an array. An
     * empty result gives the shared EMPTY_SMARTREF_ARRAY. A lazy list that is already a
     * SmartReference[] is returned as is; otherwise its elements are copied. For example, with no
     * base references and a target set, the result is a one-element array holding the target.
     */
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();
        if (_targetReference != null) list = LazyList.add(list, _targetReference);
        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SMARTREF_ARRAY;
        if (list instanceof SmartReference[]) return (SmartReference[]) list;
        SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; ++i) {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
    }

    public ActionRuntime makeRuntime(Object[] inputs, Object[] outputs) {
        // The supplied inputs are dropped, so the runtime is always built with null inputs.
        return super.makeRuntime(null, outputs);
    }

    /**
     * The result has one clone per input, in the same order; an empty input array gives an empty
     * result.
     */
    public Object[] getOutputMomArrayForTest(Object[] inputMom) {
        Object[] output = new Object[inputMom.length];

        for (int i = 0; i < inputMom.length; i++) {
            output[i] = getAppropriateObject(inputMom[i]);
        }

        return output;
    }

    /**
     * A MomNode is cloned directly. A child node set is rebuilt as an unattached set over the same
     * dad node, with each child cloned and added at its original index. A MomNodeException raised
     * while adding is rethrown unchecked. Any other input, including null, raises
     * IllegalStateException.
     */
    private Object getAppropriateObject(Object input) {
        Object output = null;

        if (input instanceof MomNode) {
            output = ((MomNode) input).cloneNode();
        } else if (input instanceof IChildNodeSet) {
            IChildNodeSet iChildNodeSet = (IChildNodeSet) input;
            ActionRuntime.UnattachedChildNodeSet clone =
                    new ActionRuntime.UnattachedChildNodeSet(iChildNodeSet.getDadNode());

            int numberOfChildren = iChildNodeSet.getRepeatCount();
            try {
                for (int i = 0; i < numberOfChildren; i++) {
                    MomNode mn = iChildNodeSet.getChild(i);
                    clone.addChild(mn.cloneNode(), i, ExceptionMask.MaskEverything);
                }
            } catch (MomNodeException mne) {
                throw new RuntimeException(mne);
            }
            output = clone;
        } else {
            throw new IllegalStateException("Unsupported output type: " + input);
        }

        return output;
    }

    /**
     * Returns true whenever doUpdate completes; an ActionException from the update propagates to
     * the caller.
     */
    public boolean executeNAS(Object[] inputMom, Object[] outputMom) throws ActionException {

        ((UpdateDefinition) getTarget()).doUpdate(null, outputMom, createRuntimeContextImp());

        return true;
    }

    public SmartReference getGenericTargetReference() {
        return _targetReference;
    }

    public NamedActionSet getTarget() {
        // Resolved on each call rather than cached; yields null when the reference names no config
        // file.
        ConfigFile cf = _targetReference.configFileForName();
        return cf == null ? null : (NamedEnrichmentDefinition) cf.getObject();
    }

    /**
     * Only the name is used; the reference is rebuilt from it.
     */
    public void setTarget(String name, String type, ConfigUpdater originator) {
        setTargetReference(name, originator);
    }
}
