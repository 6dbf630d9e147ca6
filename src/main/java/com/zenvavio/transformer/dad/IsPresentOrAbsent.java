/*
 * Decides at runtime whether a single node counts as Present, with two flags that can make a null
 * or empty-string simple value count as Absent instead. The flags default to false in init, are
 * changed through setters that fire change notifications, and are described as two optional
 * boolean XML attributes added to the NodeSpec descriptors. The design-time build marks the spec
 * unusable unless its value represents a single node. evaluatePresent resolves the node through
 * rgetNode and applies the flags only when that node is a SimpleNode.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IsPresentOrAbsent extends NodeSpec {

    /**
     * Treat a null value as Absent rather than Present.
     */
    private boolean _treatNullAsAbsent;

    /**
     * Treat an empty String value as Absent rather than Present.
     */
    private boolean _treatEmptyAsAbsent;

    public IsPresentOrAbsent() {
    }

    public boolean getTreatNullAsAbsent() {
        return _treatNullAsAbsent;
    }

    /**
     * The previous value is read before assignment so the change notification carries both old and
     * new values; index -1 is passed for this single-valued field.
     */
    public void setTreatNullAsAbsent(boolean aValue, ConfigUpdater originator) {
        boolean existing = getTreatNullAsAbsent();
        _treatNullAsAbsent = aValue;
        fireChangedNotification("TreatNullAsAbsent", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }

    public boolean getTreatEmptyAsAbsent() {
        return _treatEmptyAsAbsent;
    }

    public void setTreatEmptyAsAbsent(boolean aValue, ConfigUpdater originator) {
        boolean existing = getTreatEmptyAsAbsent();
        _treatEmptyAsAbsent = aValue;
        fireChangedNotification("TreatEmptyAsAbsent", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }

    @Override
    public void init() {
        super.init();
        // With both flags false, null and empty values both count as Present until a setter or
        // decoded attribute changes them.
        _treatNullAsAbsent = false;
        _treatEmptyAsAbsent = false;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // The superclass finishes its inherited fields first; only this class's local descriptors,
        // starting at their offset, are applied here.
        ConfigObject.endConstruction(IsPresentOrAbsentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), IsPresentOrAbsentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * The container is built in the holder's static initializer, so it is created the first time
     * the holder class is used rather than when IsPresentOrAbsent loads.
     */
    private static class IsPresentOrAbsentDescriptorsHolder {

        private static final DescriptorsContainer DESCRIPTORS_CONTAINER;

        static {
            DESCRIPTORS_CONTAINER = new DescriptorsContainer(IsPresentOrAbsent.class, NodeSpec.getNodeSpecDescriptors(), makeIsPresentOrAbsentDescriptors(), null);
        }
    }

    private static Collection<XMLFieldDescriptor> makeIsPresentOrAbsentDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        // Bounds 0 and 1 make each flag an optional attribute that appears at most once.
        l.add(new XMLFieldDescriptor("TreatNullAsAbsent", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("TreatEmptyAsAbsent", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getIsPresentOrAbsentDescriptors() {
        return IsPresentOrAbsentDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getIsPresentOrAbsentDescriptors();
    }

    @Override
    protected void buildDesignTime2PostChildren() {
        super.buildDesignTime2PostChildren();
        // A multi-node value is not rejected outright; the spec is flagged unusable and the reason
        // is recorded.
        if (!isSingleNode()) {
            setUnusable("Value must represent a single node");
        }
    }
    
    /**
     * Parameter Node passed in will be a singleNode
     */
    public boolean evaluatePresent(ActionRuntime ar) throws ActionException, SkipAction {
        MomNode node = rgetNode(ar);
        if (node instanceof SimpleNode) {
            SimpleNode sn = (SimpleNode) node;
            if (sn.getObjectValue() == null) {
                // Null value: Present unless the null flag is set, so with the default false a
                // null value gives true.
                return !_treatNullAsAbsent;
            }
            // Only an object equal to "" is affected: with the empty flag set, "" gives false
            // while "abc" gives true; with the flag clear, "" gives true.
            return (!_treatEmptyAsAbsent) || !"".equals(sn.getObjectValue());
        }
        // For nodes that are not SimpleNode the flags are ignored and any non-null node is
        // Present.
        return node != null;
    }
    
}
