/*
 * Enrichment definitions are update definitions that add no fields of their own; their descriptor
 * set is the inherited one with an empty local list. The enrich overloads are entry points that
 * all delegate to the inherited doUpdate with null as the first argument. They take either a
 * MomNodeBasket or an Object array as the input and output, and optionally a RuntimeContext or the
 * calling ActionRuntime. Both a source moniker and a target moniker are named, and a runtime
 * lookup fetches instances from the enrichment-definitions group.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NamedEnrichmentDefinition extends UpdateDefinition {
    @Override
    public void init() {
        // There are no fields of its own to reset, so only the inherited state is cleared.
        super.init();
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(NamedEnrichmentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), NamedEnrichmentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class NamedEnrichmentDefinitionDescriptorsHolder {
        /**
         * The local list is empty, so the resulting descriptors are exactly the UpdateDefinition
         * ones.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(NamedEnrichmentDefinition.class, UpdateDefinition.getUpdateDefinitionDescriptors(), NamedEnrichmentDefinition.makeNamedEnrichmentDefinitionDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeNamedEnrichmentDefinitionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        return l;
    }

    protected static OrderedXMLFieldDescriptors getNamedEnrichmentDefinitionDescriptors() {
        return NamedEnrichmentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getNamedEnrichmentDefinitionDescriptors();
    }

    @Override
    public String getFromDataMoniker() {
        return "Source Data";
    }

    @Override
    public String getToDataMoniker() {
        return "Target Data";
    }

    @Override
    public MomNodeBasket makeInputBasket() {
        // The basket is built around this definition. The false flag is passed through unchanged.
        return new MomNodeBasket(this, false);
    }

    public static NamedEnrichmentDefinition getNamedEnrichmentDefinitionRunTime(Project project, String groupType, String groupName, String enrichmentName) throws ConfigFileStructureException, ConfigFileContentException {
        // This lookup behaves like the condition one but uses the enrichment-definitions group. A
        // stored object of another class fails the cast.
        ConfigObject cd = project.getRunTimeObject(groupType, groupName, GroupName.ENRICHMENT_DEFINITIONS.toString(), enrichmentName);
        return (NamedEnrichmentDefinition) cd;
    }

    public void enrich(MomNodeBasket basket) throws ActionException {
        // Each overload passes null as doUpdate's first argument. They differ only in the input
        // shape and in the context that is supplied.
        doUpdate(null, basket, null);
    }

    public void enrich(MomNodeBasket basket, RuntimeContext context) throws ActionException {
        doUpdate(null, basket, context);
    }

    public void enrich(Object[] inputOutput) throws ActionException {
        // The cast selects the RuntimeContext overload of doUpdate. A bare null would match both
        // that overload and the ActionRuntime one used below, and would not compile.
        doUpdate(null, inputOutput, (RuntimeContext) null);
    }

    public void enrich(Object[] inputOutput, RuntimeContext context) throws ActionException {
        doUpdate(null, inputOutput, context);
    }

    public void enrich(Object[] inputOutput, ActionRuntime callingRuntime) throws ActionException {
        // This variant hands on the caller's ActionRuntime rather than a RuntimeContext.
        doUpdate(null, inputOutput, callingRuntime);
    }

    @Override
    public String getCanonicalConfigFileName() {
        // The file name is derived from the enrichment-definitions group.
        return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.ENRICHMENT_DEFINITIONS);
    }
}
