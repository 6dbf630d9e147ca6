package com.zenvavio.transformer.configfiles;

import com.zenvavio.util.StringUtils;

/**
 * Standard group names for use in {@link ConfigFileGroup} and,
 * for example, {@link RootContainerDefinition}.
 * <br/>Each group name has a short name and a long name.
 */
public enum GroupName {

    /**
     * Short names must stay unique, since forShortName returns the first match in declaration
     * order; the same applies to long names and forName.
     */
    BUSINESS_OBJECT_TYPES("BOT", "BusinessObjectTypes"),
    COMPONENT_TYPES("TYPD", "ComponentTypes"),
    COMPONENTS("COMD", "Components"),
    COMPONENT_TYPE_NAMERS("CTNAM", "ComponentTypeNamers"),
    NAMED_CONDITION_DEFINITIONS("COND", "ConditionDefinitions"),
    ENRICHMENT_DEFINITIONS("ENRD", "EnrichmentDefinitions"),
    ENRICHMENT_RULE_SETS("ERS", "EnrichmentRuleSets"),
    EXPOSED_SERVICES("SVC", "ExposedServices"),
    EXPOSED_SERVICE_OPERATIONS("SVCOP", "ExposedServiceOperations"),
    EXTERNAL_OBJECT_FUNCTIONS("EOFUN", "ExternalObjectFunctions"),
    EXTERNAL_OBJECT_MANAGER_DEFINITIONS("EOMD", "ExternalObjectManagerDefinitions"),
    FIELD_DISCOVERERS("FDIS", "FieldDiscoverers"),
    CLASS_IMPORTERS("CLIS", "ClassImporters"),
    ROOT_OBJECT_FACTORIES("ROFS", "RootObjectFactories"),
    GROUP_NAMERS("GNAM", "GroupNamers"),
    INBUILT_MESSAGE_DEFINITION_GROUPS("IMSGG", "InbuiltMessageDefinitionGroups"),
    LOOKUP_MAP_PROVIDERS("LMP", "LookupMapProviders"),
    LOOKUP_TABLES("LUT", "LookupTables"),
    MESSAGE_DEFINITION_GROUP_TEMPLATES("TMPL", "MDG_Templates"),
    MAPPING_DEFINITIONS("MAPD", "MappingDefinitions"),
    MAPPING_DEFINITION_GROUPS("MAPG", "MappingDefinitionGroups"),
    MESSAGE_DEFINITION_GROUPS("MSGG", "MessageDefinitionGroups"),
    MESSAGE_DEFINITIONS("MSGD", "Messages"),
    MESSAGE_TYPE_IDENTIFIERS("MTI", "MessageTypeIdentifiers"),
    PUBLISHING("PUB", "Publishing"),
    /**
     * One-argument constants use the same string as both short and long name, so
     * forShortName("Publishers") finds this one.
     */
    PUBLISHERS("Publishers"),
    PUBLISHING_RESOURCES("PUBR", "PublishingResources"),
    RULE_DEFINITION_GROUPS("RULG", "RuleDefinitionGroups"),
    RULE_SETS("RULS", "RuleSets"),
    SERVICE_BUILDERS("SVBLD", "ServiceBuilders"),
    SERVICE_BUILDER_RESOURCES("SVRES", "ServiceBuilderResources"),
    SERVICE_FUNCTIONS("SVFUN", "ServiceFunctions"),
    SERVICE_PERFORMERS("SVPER", "ServicePerformers"),
    SERVICE_TESTERS("SVTST", "ServiceTesters"),
    SIMPLE_OBJECT_TYPE_CONVERTERS("SOTC", "SimpleObjectConverters"),
    SQL_QUERIES("SQLD", "SqlQueries"),
    TEST_DATA("TDATA", "TestData"),
    TEST_OUTPUT("TestOutput"),
    TESTS("Tests"),
    VALIDATION_RULE_SETS("VRS", "ValidationRuleSets"),
    VALUE_GENERATORS("VGEN", "ValueGenerators"),

    FUNCTIONS("Functions"),
    EXTERNAL_DATA_FILES("ExternalDataGroup"),
    TBEANS("TBeans"),
    TBEANS_SOURCE("src"),
    TBEANS_CLASSES("classes"),
    SCHEMAS("Schemas"),
    ACTIONS("Actions"),
    DECIDERS("Deciders"),
    MESSAGE_CONTENT_FACTORIES("MCON", "MessageContentFactories"),

    PARSERS("Parsers"),
    CONVERTERS("Converters"),
    MESSAGE_IMPORTERS("MessageImporters"),
    MESSAGE_TESTERS("MessageTesters"),
    MAPPING_TESTERS("MappingTesters"),

    TEST_SUITE_RULES_SET("Rules"),
    GLOBAL("Global")
    ;

    /**
     * Short group name; the same as the long name when only one name is given.
     */
    private final String _shortName;
    /**
     * Long group name, as returned by toString().
     */
    private final String _longName;
    /**
     * Runs after every constant exists, so GLOBAL is already built and this value is "Global".
     */
    public final static String GLOBAL_GROUP_NAME_STRING = GLOBAL.toString();

    GroupName(final String name) {
        this(name, name);
    }

    GroupName(final String shortName, final String longName) {
        _shortName = shortName;
        _longName = longName;
    }

    /**
     * Get the short name, e.g. "MSGG" instead of "MessageDefinitionGroups".
     */
    public String getShortName() {
        return _shortName;
    }

    @Override
    public String toString() {
        return _longName;
    }

    /**
     * Get the group name corresponding to the long group name.
     *
     * @param longName
     * @return null if longName is blank or equivalent to null, or if there is no group name containing that String
     */
    public static GroupName forName(String longName) {
        // Compares with case; "messages" does not match MESSAGE_DEFINITIONS, whose long name is
        // "Messages".
        if (StringUtils.isNotBlank(longName)) {
            for (GroupName sn : GroupName.values()) {
                if (longName.equals(sn.toString())) {
                    return sn;    // found the GroupName
                }
            }
        }
        // either null or could not be found
        return null;
    }

    /**
     * Get the GroupName corresponding to the short name, e.g.
     * forShortName of "MSGG" returns the enum MESSAGE_DEFINITION_GROUPS corresponding to "MessageDefinitionGroups",
     * forShortName of "Global" returns the enum GLOBAL.
     *
     * @param shortName
     * @return null if shortName is blank or equivalent to null, or if there is no group name containing that String
     */
    public static GroupName forShortName(String shortName) {
        // Blank or null input returns null without searching.
        if (StringUtils.isNotBlank(shortName)) {
            for (GroupName sn : GroupName.values()) {
                if (shortName.equals(sn.getShortName())) {
                    return sn;    // found the GroupName
                }
            }
        }
        // either null or could not be found
        return null;
    }

    /**
     * Gives the same value as toString.
     */
    public String getLongName() {
        return _longName;
    }

}
