/*
 * Extends a condition definition with an optional conditionKey attribute, and adds it to the
 * inherited descriptors. A static lookup fetches the runtime object from the project under the
 * named-condition-definitions group and casts it. The canonical config file name is taken from the
 * same group. On the data side, only the source is named.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NamedConditionDefinition extends ConditionDefinition {
    private String _conditionKey;

    public String getConditionKey() {
        return this._conditionKey;
    }

    /**
     * A String needs no finished() call or container link. The old and new values are still both
     * sent, under the same name as the attribute descriptor.
     */
    public void setConditionKey(String aValue, ConfigUpdater originator) {
        String existing = getConditionKey();
        this._conditionKey = aValue;
        fireChangedNotification("conditionKey", -1, existing, aValue, originator);
    }

    @Override
    public void init() {
        // The superclass is reset first so that inherited fields are cleared along with
        // conditionKey.
        super.init();
        this._conditionKey = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // After the inherited construction step, only the conditionKey descriptor is applied, at
        // its offset after the inherited ones.
        ConfigObject.endConstruction(NamedConditionDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), NamedConditionDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class NamedConditionDefinitionDescriptorsHolder {
        /**
         * Passing the ConditionDefinition descriptors as the parent makes the full set the
         * inherited fields followed by conditionKey.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(NamedConditionDefinition.class, ConditionDefinition.getConditionDefinitionDescriptors(), NamedConditionDefinition.makeNamedConditionDefinitionDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeNamedConditionDefinitionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        // conditionKey is written as an XML attribute, whereas the reference and the default value
        // in the child class are elements.
        l.add(new XMLFieldDescriptor("conditionKey", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getNamedConditionDefinitionDescriptors() {
        return NamedConditionDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getNamedConditionDefinitionDescriptors();
    }

    @Override
    public String getFromDataMoniker() {
        return "Source Data";
    }

    @Override
    public String getToDataMoniker() {
        // No target moniker is given, unlike enrichment definitions, which name "Target Data".
        return null;
    }

    /**
     * The object is looked up by group type, group name, the named-condition-definitions group and
     * the condition name. If an object of another class is stored at that path, the cast throws
     * ClassCastException.
     */
    public static NamedConditionDefinition getNamedConditionDefinitionRunTime(Project project, String groupType, String groupName, String conditionName) throws ConfigFileStructureException, ConfigFileContentException {
        ConfigObject cd = project.getRunTimeObject(groupType, groupName, GroupName.NAMED_CONDITION_DEFINITIONS.toString(), conditionName);
        return (NamedConditionDefinition) cd;
    }

    @Override
    public String getCanonicalConfigFileName() {
        // The file name is derived from this object's group, so conditions in the same group share
        // a naming scheme.
        return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.NAMED_CONDITION_DEFINITIONS);
    }
}
