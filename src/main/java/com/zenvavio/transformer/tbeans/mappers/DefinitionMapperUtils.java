package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DGRelated;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamespaceReference;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.tbeans.xmlmappers.DefinitionKind;

import java.util.HashMap;
import java.util.Map;

/**
 * Various utilities for the Definition mapper functions, in particular those that
 * return information about the Group used as reference, for example its namespace references.
 */
public class DefinitionMapperUtils {
    public static final String NAME_UNRECOGNIZED_EXCEPTION = "ThrowUnrecognizedException";
    public static final String DEF_KIND_NAME = "DefinitionKind";
    public static final String DEF_NAME_NAME = "DefinitionName";
    public static final String INCLUDE_PREFIX_NAME = "IncludePrefix";

    /**
     * This is a class of static methods.
     */
    private DefinitionMapperUtils() {
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * Return true if an unrecognized name should cause an exception, else return - say - null
     * @param properties the mapper properties
     * @param propertyName the name of the OptionPropertyValue that is looked up to determine this
     * @return true if an exception should be thrown; also true if the property is not present
     */
    public static boolean shouldThrow(Map properties, String propertyName){
        // A missing property means throw, so a mapper configured without this option fails loudly
        // rather than yielding null.
        Object o = properties.get(propertyName);
        if (o == null) {
            return true;
        }
        OptionPropertyValue opv = (OptionPropertyValue) o;
        return getFailureOption(opv);
    }

    /**
     * Return true if failure should throw (instead of returning null). This method requires
     * a validateConfiguration method on the mapper that checks these options are as 'specified':
     * the rule is currently that there must be precisely 2 options, the first of which must contain the string THROW, and the
     * second must contain the string NULL. This method throws IllegalStateException
     * if this is not right.
     * @param opv the OptionPropertyValue
     * @return true if failure throws, rather than returning null.
     */
    private static boolean getFailureOption(OptionPropertyValue opv){
        String error = null;
        // Each check below runs only if the previous passed, so the exception reports the first
        // rule broken, not all of them.
        if (opv.getOptions().size() != 2){
            error = "should have 2 options";
        }
        else if (! opv.getOptions().get(0).toUpperCase().contains("THROW")) {
            error = "first option should be Throw";
        }
        else if (! opv.getOptions().get(1).toUpperCase().contains("NULL")) {
            error = "second option should be return null";
        }
        else if (! opv.getOptions().contains(opv.value)){
            error = "option selected not in list: " + opv.value;
        }
        if (error != null){
            throw new IllegalStateException("Suspect .tra file - " + error);
        }
        // Failure throws only when the selected value equals the first (THROW) option exactly; the
        // checks above guarantee the only other possible value is the second option.
        return opv.getOptions().get(0).equals(opv.value);
    }

    /**
     * given a config object which is a descendent of a definition group,
     * return the message definition groups referenced by that group, mapped to the namespace
     * prefix by which they are referenced.
     * The map includes the group itself if it is a message definition group, and the groups of
     * all effective namespace references. The unqualified group is mapped to null.
     * The following convention is followed:
     *      Declared namespaces in the group are mapped to the namespace prefix as a String by the
     *      toString() method of the namespace prefix.
     * This method interprets the root of the CO tree as a DG. An
     *      IllegalStateException results if the root is not associated with a DG.
     * The mdgFilter can be used to omit mdg's from the returned map, else
     * pass null, which will not filter anything out.
     *
     * @param co the configObject
     * @param mdgFilter option filter to omit certain mdgs
     * @return the nsmap in String form
     */
    public static Map<ConfigFileGroup, String> buildNsMap(ConfigObject co, MDGFilter mdgFilter){
        Map<ConfigFileGroup,String> map = new HashMap<ConfigFileGroup, String>();

        // get at the def group by 'gotoing' the root object
        ConfigObject root = co.getRootObject();
        // Every node of the tree resolves its groups through the root, so a root that is not
        // DGRelated has no group to read namespace references from.
        if (!(root instanceof DGRelated)){
            throw new IllegalStateException("Root should be NamedActionSet");
        }
        DGRelated dgRelated = (DGRelated) root;
        DefinitionGroup dg = (DefinitionGroup) dgRelated.getGroupReference().getObject();

        // The unqualified MDG is found once up front, so that both the group itself and any
        // namespace reference to it map to the null prefix.
        MessageDefinitionGroup unqualifiedMDG = dg.getUnqualifiedMDG(NodeSpecType.TEMP_VAR_TYPE);

        // first the group itself if there is an mdg
        if (dg instanceof MessageDefinitionGroup){
            MessageDefinitionGroup mdg = (MessageDefinitionGroup) dg;
            // A message definition group must be its own unqualified MDG; otherwise its own types
            // would need a prefix.
            if (mdg != unqualifiedMDG) {
                throw new IllegalStateException("MDG should use unqalified reference to its own types");
            }
            if (mdgFilter == null || mdgFilter.acceptMDG(mdg)) {
                map.put(ConfigFileGroup.configFileGroupForPropertiesObject(mdg),null);
            }
        }
        // then the namespace references
        int nsCount = dg.getEffectiveNamespaceReferenceCount();
        // A group reachable both as itself and through a reference is keyed by the same
        // ConfigFileGroup, so a later put overwrites the earlier entry with the same null prefix.
        for (int i = 0; i < nsCount; i++) {
            NamespaceReference reference = dg.getEffectiveNamespaceReference(i);
            ConfigObject groupCO = reference.getGroupReference().getObject();
            // groupCO might not be an mdg, if not, ignore
            if (groupCO instanceof MessageDefinitionGroup){
                MessageDefinitionGroup mdg = (MessageDefinitionGroup) groupCO;
                if (mdgFilter == null || mdgFilter.acceptMDG(mdg)) {
                    String nsPrefix;
                    // The unqualified group is mapped to null even when it is also declared with a
                    // prefix, so callers never qualify its names.
                    if (mdg == unqualifiedMDG) {
                        nsPrefix = null;
                    } else {
                        nsPrefix = reference.getNamespacePrefix().toString();
                    }
                    map.put(ConfigFileGroup.configFileGroupForPropertiesObject(mdg), nsPrefix);
                }
            }
        }
        return map;
    }

    /**
     * Get the DefinitionKind from the properties, guaranteed a valid definition kind.
     * @param tc the TBeanConfiguration to lookup for the DefinitionKind
     * @return the definition kind
     */
    public static DefinitionKind getDefinitionKind(TBeanConfiguration tc){
        OptionPropertyValue opv = (OptionPropertyValue) tc.getPropertyValue(DEF_KIND_NAME);
        // A value that DefinitionKind does not recognise falls through to the same exception as a
        // missing one.
        if (opv != null && opv.value != null) {
            DefinitionKind definitionKind = DefinitionKind.valueForString(opv.value);
            if (definitionKind != null) {
                return definitionKind;
            }
        }
        // there should be a valid value
        throw new IllegalStateException(".tra file should validate that there is a valid " +
                "DefinitionKind");
    }

    /**
     * Get the IncludePrefix property from the properties
     * @param tc the TBeanConfiguration to lookup for the IncludePrefix property
     * @return the IncludePrefix property, true if not set
     */
    public static boolean getIncludePrefix(TBeanConfiguration tc){
        Boolean bv = (Boolean) tc.getPropertyValue(INCLUDE_PREFIX_NAME);
        // An unset IncludePrefix defaults to true.
        return bv == null ? true : bv;
    }

    /**
     * A filter that will apply to message definition groups.
     */
    public static interface MDGFilter {
        /**
         * Whether or not to 'accept' an MDG, or omit it from a list.
         * @return true if it is to be included, else false
         */
        boolean acceptMDG(MessageDefinitionGroup mdg);
    }
}
