/*
 * Builds lookup tables from a Project's config-file group tree: message, named-condition and
 * mapping keys map to the path of the one file defining each key, rule-set keys map to lists of
 * paths, and exposed service operations are collected into a list. Navigation always starts at the
 * project group, takes a named child group, walks its children as groups, and loads each
 * ConfigFile into a runtime object through the project. Keyed definitions that repeat a key raise
 * KeysDuplicateException. Checked config-loading errors are rethrown unchecked.
 */
package com.ellaria.translator.api.util;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NamedConditionDefinition;
import com.zenvavio.transformer.dad.RuleSet;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TranslatorKeyUtils {

    private TranslatorKeyUtils() {
    }


    /**
     * Message definitions are read only from message definition groups.
     */
    public static Map<String, String> getMessageKeyMap(Project project) throws KeysDuplicateException {
        return mapKeys(GroupName.MESSAGE_DEFINITIONS,
            () -> streamProjectSubGroupConfigObject(project, GroupName.MESSAGE_DEFINITION_GROUPS, GroupName.MESSAGE_DEFINITIONS),
            MessageDefinition.class,
            MessageDefinition::getMessageKey);
    }

    /**
     * Named conditions are gathered from both message and mapping definition groups in one stream,
     * so one key defined under both groups counts as a duplicate.
     */
    public static Map<String, String> getConditionKeyMap(Project project) throws KeysDuplicateException {
        return mapKeys(GroupName.NAMED_CONDITION_DEFINITIONS,
            () -> Stream.concat(
                streamProjectSubGroupConfigObject(project, GroupName.MESSAGE_DEFINITION_GROUPS, GroupName.NAMED_CONDITION_DEFINITIONS),
                streamProjectSubGroupConfigObject(project, GroupName.MAPPING_DEFINITION_GROUPS, GroupName.NAMED_CONDITION_DEFINITIONS)),
            NamedConditionDefinition.class,
            NamedConditionDefinition::getConditionKey);
    }

    /**
     * Mapping definitions come from both mapping and message definition groups, with the mapping
     * groups first.
     */
    public static Map<String, String> getMappingKeyMap(Project project) throws KeysDuplicateException {
        return mapKeys(GroupName.MAPPING_DEFINITIONS,
            () -> Stream.concat(
                streamProjectSubGroupConfigObject(project, GroupName.MAPPING_DEFINITION_GROUPS, GroupName.MAPPING_DEFINITIONS),
                streamProjectSubGroupConfigObject(project, GroupName.MESSAGE_DEFINITION_GROUPS, GroupName.MAPPING_DEFINITIONS)),
            MappingDefinition.class,
            MappingDefinition::getMappingKey);
    }


    /**
     * Makes two passes. The first builds key to path and only notes whether any key repeated. If
     * one did, the supplier is called again for a fresh stream, because a stream cannot be
     * consumed twice. That second pass groups the objects by key. Objects whose key is null or
     * empty are skipped in both passes. Every streamed object must be a targetClass, or the cast
     * throws ClassCastException.
     */
    private static <T extends ConfigObject> Map<String, String> mapKeys(GroupName subGroupName, Supplier<Stream<ConfigObject>> configObjectStreamSupplier, Class<T> targetClass, Function<T, String> getKey) throws KeysDuplicateException {
        Map<String, String> map = new HashMap<>();
        // An AtomicBoolean is used because the forEach lambda cannot assign a local variable.
        AtomicBoolean duplicatesFound = new AtomicBoolean(false);
        configObjectStreamSupplier.get()
            .map(targetClass::cast)
            .filter(n -> isValid(getKey.apply(n)))
            .forEach(c -> {
                // putIfAbsent keeps the first path seen for a key and returns it when the key
                // comes again, which marks a duplicate.
                String previousValue = map.putIfAbsent(getKey.apply(c), getPath(c));
                if (previousValue != null) {
                    duplicatesFound.set(true);
                }
            });
        if (!duplicatesFound.get()) {
            return map;
        }

        // For objects o1, o2, o3 with keys A, B, A, this gives A→[o1,o3] and B→[o2]. The merge
        // function builds a new list because singletonList cannot be added to.
        Map<String, List<ConfigObject>> consolidatedMap = configObjectStreamSupplier.get()
            .map(targetClass::cast)
            .filter(n -> isValid(getKey.apply(n)))
            .collect(Collectors.toMap(
                getKey,
                Collections::singletonList,
                (existing, additional) -> Stream.of(existing, additional).flatMap(Collection::stream).collect(Collectors.toList())
            ));

        // Keeps only the keys held by more than one object, so in the example only A→[o1,o3] is
        // reported.
        Map<String, List<ConfigObject>> duplicates = consolidatedMap.entrySet().stream()
            .filter(l -> (l.getValue().size() > 1))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        throw new KeysDuplicateException("Duplicate Keys found")
            .setGroupName(subGroupName)
            .setMapDuplicatesList(duplicates);
    }


    public static Map<String, List<String>> getValidationRuleSetKeyMap(Project project) {
        return getRuleSetKeyMap(project, GroupName.VALIDATION_RULE_SETS);
    }

    public static Map<String, List<String>> getEnrichmentRuleSetKeyMap(Project project) {
        return getRuleSetKeyMap(project, GroupName.ENRICHMENT_RULE_SETS);
    }

    /**
     * Every child of the chosen rule-set group is treated as a group and loaded by its full name.
     * Repeated keys are allowed here: each key collects the paths of every rule set listing it.
     * Rule sets with a null or empty key list are skipped.
     */
    private static Map<String, List<String>> getRuleSetKeyMap(Project project, GroupName ruleSetType) {
        Map<String, List<String>> map = new HashMap<>();
        getAllChildren(getNamedGroup(getNamedGroup(project, GroupName.RULE_SETS), ruleSetType))
            .map(ConfigFileGroup.class::cast)
            .map(c -> getConfigObject(project, c.getFullName()))
            .map(RuleSet.class::cast)
            .filter(v -> isValid(v.getRuleSetKeys()))
            .forEach(rs ->
                rs.getRuleSetKeys()
                    .forEach(key ->
                        map.computeIfAbsent(key, k -> new ArrayList<>())
                            .add(getPath(rs))
                    )
            );
        return map;
    }

    /**
     * Walks two levels: each child of the exposed-services group is a group, and each of its
     * children is a config file loaded as an ExposedServiceOperation. List order follows getNames
     * at both levels.
     */
    public static List<ExposedServiceOperation> getExposedServiceOperations(Project project) {
        return getAllChildren(getNamedGroup(project, GroupName.EXPOSED_SERVICES))
            .map(ConfigFileGroup.class::cast)
            .flatMap(s ->
                getAllChildren(s)
                    .map(ConfigFile.class::cast)
                    .map(c -> getConfigObject(project, c))
            )
            .map(ExposedServiceOperation.class::cast)
            .collect(Collectors.toList());
    }


    /**
     * Expects every child of groupName to be a group that contains subgroupName, or the casts
     * fail. The stream is lazy, so getRunTimeObject runs only when the stream is consumed, and
     * again each time the supplier in mapKeys is called.
     */
    private static Stream<ConfigObject> streamProjectSubGroupConfigObject(Project project, GroupName groupName, GroupName subgroupName) {
        ConfigFileGroup group = getNamedGroup(project, groupName);
        return
            getAllChildren(group)
                .map(ConfigFileGroup.class::cast)
                .flatMap(g -> {
                    ConfigFileGroup subGroup = getNamedGroup(g, subgroupName);
                    return getAllChildren(subGroup)
                        .map(ConfigFile.class::cast)
                        .map(c -> getConfigObject(project, c));
                });

    }

    private static ConfigFileGroup getNamedGroup(Project project, GroupName groupName) {
        return getNamedGroup(project.getProjectGroup(), groupName);
    }

    /**
     * Children are looked up by the enum constant's toString value.
     */
    private static ConfigFileGroup getNamedGroup(ConfigFileGroup current, GroupName groupName) {
        return (ConfigFileGroup) current.get(groupName.toString());
    }

    /**
     * Checked loading errors are wrapped in InvalidConfigFileRuntimeException so this can be
     * called inside stream lambdas.
     */
    private static ConfigObject getConfigObject(Project project, String element) {
        try {
            return project.getRunTimeObject(element);
        } catch (ConfigFileStructureException | ConfigFileContentException e) {
            throw new InvalidConfigFileRuntimeException(e);
        }
    }

    private static ConfigObject getConfigObject(Project project, ConfigFile co) {
        try {
            return project.getRunTimeObject(co);
        } catch (ConfigFileStructureException | ConfigFileContentException e) {
            throw new InvalidConfigFileRuntimeException(e);
        }
    }

    /**
     * Yields the group's children in the order given by getNames.
     */
    private static Stream<NestedMapElement> getAllChildren(ConfigFileGroup group) {
        return Arrays.stream(group.getNames()).map(group::get);
    }

    private static boolean isValid(String key) {
        return key != null && !key.isEmpty();
    }

    private static boolean isValid(List<String> key) {
        return key != null && !key.isEmpty();
    }

    /**
     * The full path of the config file the object was loaded from. This is the value stored in
     * every key map.
     */
    private static String getPath(ConfigObject co) {
        return co.getConfigFile().getFullPath();
    }
}
