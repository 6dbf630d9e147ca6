/*
 * Assembles the tree of folder definitions that describes a project's configuration layout. The
 * tree records which folders the system names and which users name, which files each folder may
 * hold, and which configuration type those files load as. makeProjectGroupDefinition creates the
 * root and hangs each top-level section off it, handing repeated shapes to private helpers. Each
 * helper takes a parent definition and adds children through its makeSystemNamedDefinition and
 * makeUserNamedDefinition factories. The helpers keep no state of their own and everything lands
 * in the returned tree, so one helper can shape several parents; addMessageDefinitionGroup, for
 * example, serves both authored and inbuilt groups. The tests and test data sections mirror the
 * component, component type, message and mapping branches, and test data adds one more user-named
 * level per test.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition.Files;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition.InheritanceLevel;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition.ReservedNamed;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition.SubFolders;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition.SystemNamed;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.configfiles.configfilegroups.ComponentTypes;
import com.zenvavio.transformer.configfiles.configfilegroups.Components;
import com.zenvavio.transformer.configfiles.configfilegroups.ExternalDataGroup;
import com.zenvavio.transformer.configfiles.configfilegroups.MappingDefinitionGroup;
import com.zenvavio.transformer.configfiles.configfilegroups.MessageDefinitionGroup;
import com.zenvavio.transformer.configfiles.configfilegroups.Messages;
import com.zenvavio.transformer.configfiles.configfilegroups.Publishers;
import com.zenvavio.transformer.configfiles.configfilegroups.TestOutputGroup;
import com.zenvavio.transformer.dad.ActionInfo;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ClassImporterInfo;
import com.zenvavio.transformer.dad.ComponentTypeNamerInfo;
import com.zenvavio.transformer.dad.ConditionTestDefinition;
import com.zenvavio.transformer.dad.ConverterInfo;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DeciderInfo;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.EnrichmentRule;
import com.zenvavio.transformer.dad.EnrichmentRuleSet;
import com.zenvavio.transformer.dad.EnrichmentRuleSetTestDefinition;
import com.zenvavio.transformer.dad.EnrichmentTestDefinition;
import com.zenvavio.transformer.dad.ExposedService;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.ExposedServiceOperationTestDefinition;
import com.zenvavio.transformer.dad.ExposedServiceOperationTesterInfo;
import com.zenvavio.transformer.dad.ExternalObjectManagerDefinition;
import com.zenvavio.transformer.dad.FieldDiscovererInfo;
import com.zenvavio.transformer.dad.GroupNamerInfo;
import com.zenvavio.transformer.dad.LookupProviderInfo;
import com.zenvavio.transformer.dad.MTIInfo;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.MappingTestDefinition;
import com.zenvavio.transformer.dad.MappingTesterInfo;
import com.zenvavio.transformer.dad.MessageContentFactoryInfo;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageImporterInfo;
import com.zenvavio.transformer.dad.MessageTestDefinition;
import com.zenvavio.transformer.dad.MessageTesterInfo;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedConditionDefinition;
import com.zenvavio.transformer.dad.NamedEnrichmentDefinition;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.PublisherInfo;
import com.zenvavio.transformer.dad.RootObjectFactoryInfo;
import com.zenvavio.transformer.dad.RuleSet;
import com.zenvavio.transformer.dad.RulesTestDefinition;
import com.zenvavio.transformer.dad.ServiceBuilderInfo;
import com.zenvavio.transformer.dad.ServicePerformerInfo;
import com.zenvavio.transformer.dad.SimpleObjectConverterInfo;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.transformer.dad.TestSuiteProperties;
import com.zenvavio.transformer.dad.ValidationRule;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.dad.ValidationRuleSetTestDefinition;
import com.zenvavio.transformer.dad.ValueGeneratorInfo;

/**
 * Builds the definition of the configuration folder hierarchy of a project.
 * 
 */
public class ConfigFileGroupDefinitionBuilder {

	/**
	 * Throwing here as well as being private means even a reflective call cannot create an
	 * instance; every method in the class is static.
	 */
	private ConfigFileGroupDefinitionBuilder() {
		throw new UnsupportedOperationException("non-instantiable");
	}

	/**
	 * Starts from a new SystemNamed root on each call and attaches every top-level section to it.
	 * Each braced block below builds one section and keeps its local variables out of the other
	 * blocks.
	 */
	public static ConfigFileGroupDefinition makeProjectGroupDefinition() {
		// The root's children are system-named folders keyed by GroupName constants, and the root
		// is always shown.
		ConfigFileGroupDefinition pgd = new SystemNamed()
				.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS)
				.setAlwaysShow(true);
		// -> business object types
		pgd.makeSystemNamedDefinition(GroupName.BUSINESS_OBJECT_TYPES)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(BusinessObjectType.class)
				.setAlwaysShow(true)
				.setConfigFileGroupClass(BusinessObjectTypes.class);
		// -> message definition groups
		{
			// Every user-named folder under this section gets the full message group layout from
			// addMessageDefinitionGroup: components, component types, message definitions, the
			// mapping definition folders and the message function folders.
			ConfigFileGroupDefinition mdgs = pgd.makeSystemNamedDefinition(
					GroupName.MESSAGE_DEFINITION_GROUPS, DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			addMessageDefinitionGroup(mdgs);
		}
		// -> mapping definition groups
		{
			// Mapping groups use addMappingDefinitionGroup, which gives them mapping definitions
			// and a smaller function set but no components, component types or message
			// definitions.
			ConfigFileGroupDefinition pdgs = pgd.makeSystemNamedDefinition(
					GroupName.MAPPING_DEFINITION_GROUPS, DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			addMappingDefinitionGroup(pdgs);
		}
		// -> rule definition groups
		{
			ConfigFileGroupDefinition rdgs = pgd.makeSystemNamedDefinition(
					GroupName.RULE_DEFINITION_GROUPS, DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			// Rule definition groups go through the same helper as mapping definition groups, so
			// both get an identical subtree, and any change to addMappingDefinitionGroup changes
			// both sections.
			addMappingDefinitionGroup(rdgs);
		}
		// -> rule sets
		{
			// This intermediate folder has only system-named children: validation rule sets and
			// enrichment rule sets. Each one holds user-named rule sets laid out by addRuleSet.
			ConfigFileGroupDefinition rlss = pgd.makeSystemNamedDefinition(
					GroupName.RULE_SETS).setSubFoldersOption(
					SubFolders.SYSTEM_NAMED_FOLDERS).setAlwaysShow(true);
			ConfigFileGroupDefinition vrlss = rlss
					.makeSystemNamedDefinition(GroupName.VALIDATION_RULE_SETS,
							RuleSet.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			// The two calls differ only in the rule set type and the rule type their files load
			// as. A validation rule file ends up at VALIDATION_RULE_SETS, then a user-named rule
			// set, then a message definition group, then COMPONENTS, then a component, and there
			// loads as ValidationRule.
			addRuleSet(vrlss, ValidationRuleSet.class, ValidationRule.class);
			ConfigFileGroupDefinition erlss = rlss
					.makeSystemNamedDefinition(GroupName.ENRICHMENT_RULE_SETS,
							RuleSet.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			addRuleSet(erlss, EnrichmentRuleSet.class,
					EnrichmentRule.class);
		}
		// => tests
		{
			// Each user-named test suite under this folder gets the test definition layout built
			// by addTestSuite.
			ConfigFileGroupDefinition tsts = pgd
					.makeSystemNamedDefinition(GroupName.TESTS)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			addTestSuite(tsts);
		}
		// => test data
		{
			// Test data mirrors the tests tree, but addTestSuiteData adds a folder per individual
			// test that holds its data files.
			ConfigFileGroupDefinition tstd = pgd
					.makeSystemNamedDefinition(GroupName.TEST_DATA)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			addTestSuiteData(tstd);
		}
		// -> global namespace
		{
			// Global is added through its own helper because it is a ReservedNamed definition put
			// in under a fixed key, rather than one made by makeSystemNamedDefinition.
			addGlobal(pgd);
		}
		// =>  templates
		{
			// The chain marks both the templates folder and each user-named template group with
			// InheritanceLevel.TEMPLATE. The user-named level is the one template receives, and it
			// carries the message group folder class.
			ConfigFileGroupDefinition template = pgd
					.makeSystemNamedDefinition(
							GroupName.MESSAGE_DEFINITION_GROUP_TEMPLATES,
							DefinitionGroup.class).setAlwaysShow(true)
					.setInheritanceProvisionLevel(InheritanceLevel.TEMPLATE)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, true)
					.setInheritanceProvisionLevel(InheritanceLevel.TEMPLATE)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS)
					.setConfigFileGroupClass(MessageDefinitionGroup.class);
			// Templates get the message function folders and lookup tables only. Unlike a regular
			// message definition group, they have no components, component types, message
			// definitions or mapping definitions.
			addMessageTBeans(template);
			template.makeSystemNamedDefinition(GroupName.LOOKUP_TABLES)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(NamedLookupTable.class);
		}
		// -> inbuilt definitions
		{
			// Inbuilt groups reuse addMessageDefinitionGroup, so they have exactly the same folder
			// layout as the authored message definition groups above.
			ConfigFileGroupDefinition inbuiltMdgs = pgd
					.makeSystemNamedDefinition(
							GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS,
							DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true);
			addMessageDefinitionGroup(inbuiltMdgs);
		}
		// -> service functions
		{
			// Service functions is a fixed container with four system-named file folders:
			// builders, performers, builder resources and testers.
			ConfigFileGroupDefinition svcf = pgd.makeSystemNamedDefinition(
					GroupName.SERVICE_FUNCTIONS).setSubFoldersOption(
					SubFolders.SYSTEM_NAMED_FOLDERS).setAlwaysShow(true);
			svcf.makeSystemNamedDefinition(GroupName.SERVICE_BUILDERS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(ServiceBuilderInfo.class);
			svcf.makeSystemNamedDefinition(GroupName.SERVICE_PERFORMERS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(ServicePerformerInfo.class);
			// Builder resources set no config type for their user files, unlike the three sibling
			// folders, so these files are not tied to a configuration class here.
			svcf.makeSystemNamedDefinition(GroupName.SERVICE_BUILDER_RESOURCES)
					.setFilesOption(Files.USER_NAMED_FILES);
			svcf.makeSystemNamedDefinition(GroupName.SERVICE_TESTERS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(ExposedServiceOperationTesterInfo.class);
		}
		// -> exposed services
		{
			// Each user-named exposed service folder holds a properties file plus user-named files
			// that load as ExposedServiceOperation.
			pgd.makeSystemNamedDefinition(GroupName.EXPOSED_SERVICES)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.setAlwaysShow(true)
					.makeUserNamedDefinition(ExposedService.class, true)
					.setFilesOption(Files.PROPERTIES_AND_USER_NAMED)
					.setConfigTypeForUserFiles(ExposedServiceOperation.class);
		}
		// -> external data files
		{
			// External data files and test output set a folder group class but no config type and
			// no always-show flag.
			pgd.makeSystemNamedDefinition(GroupName.EXTERNAL_DATA_FILES)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigFileGroupClass(ExternalDataGroup.class);
		}
		// -> test output
		{
			pgd.makeSystemNamedDefinition(GroupName.TEST_OUTPUT)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigFileGroupClass(TestOutputGroup.class);
		}
		// tbeans
		{
			// Unlike most top-level sections, the tbeans container is not marked always shown.
			ConfigFileGroupDefinition tbeans = pgd.makeSystemNamedDefinition(
					GroupName.TBEANS).setSubFoldersOption(
					SubFolders.SYSTEM_NAMED_FOLDERS);
			// Compiled classes and source files both use RECURSIVE_DEFINITION, so nested folders
			// repeat this same definition at any depth; class files load as Class.
			tbeans.makeSystemNamedDefinition(GroupName.TBEANS_CLASSES)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(Class.class)
					.setSubFoldersOption(SubFolders.RECURSIVE_DEFINITION);
			tbeans.makeSystemNamedDefinition(GroupName.TBEANS_SOURCE)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setSubFoldersOption(SubFolders.RECURSIVE_DEFINITION);
		}
		// schemas
		{
			// Schemas are plain user-named files, recursive in the same way as the tbeans folders.
			pgd.makeSystemNamedDefinition(GroupName.SCHEMAS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setSubFoldersOption(SubFolders.RECURSIVE_DEFINITION);
		}
		// external object functions
		{
			// Six system-named function folders follow, each holding user-named files of a single
			// info type.
			ConfigFileGroupDefinition eocf = pgd.makeSystemNamedDefinition(
					GroupName.EXTERNAL_OBJECT_FUNCTIONS).setSubFoldersOption(
					SubFolders.SYSTEM_NAMED_FOLDERS).setAlwaysShow(true);
			eocf.makeSystemNamedDefinition(GroupName.FIELD_DISCOVERERS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(FieldDiscovererInfo.class);
			eocf.makeSystemNamedDefinition(GroupName.COMPONENT_TYPE_NAMERS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(ComponentTypeNamerInfo.class);
			eocf.makeSystemNamedDefinition(GroupName.GROUP_NAMERS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(GroupNamerInfo.class);
			eocf.makeSystemNamedDefinition(
					GroupName.SIMPLE_OBJECT_TYPE_CONVERTERS).setFilesOption(
					Files.USER_NAMED_FILES).setConfigTypeForUserFiles(
					SimpleObjectConverterInfo.class);
			eocf.makeSystemNamedDefinition(GroupName.ROOT_OBJECT_FACTORIES)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(RootObjectFactoryInfo.class);
			eocf.makeSystemNamedDefinition(GroupName.CLASS_IMPORTERS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(ClassImporterInfo.class);
		}
		// -> external object type managers
		{
			pgd.makeSystemNamedDefinition(
					GroupName.EXTERNAL_OBJECT_MANAGER_DEFINITIONS)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setConfigTypeForUserFiles(
							ExternalObjectManagerDefinition.class)
					.setAlwaysShow(true);
		}
		return pgd;
	}

	/**
	 * Builds the global namespace. It has the message group folder class and function folders,
	 * plus components, component types and lookup tables, but no message or mapping definitions.
	 */
	private static void addGlobal(ConfigFileGroupDefinition pgd) {
		// Built directly as a ReservedNamed definition for the MessageDefinitionGroup type and
		// handed to pgd.put under GLOBAL's string form; the settings below are then applied
		// through glob.
		ConfigFileGroupDefinition glob = new ReservedNamed(
				com.zenvavio.transformer.dad.MessageDefinitionGroup.class, true);
		pgd.put(GroupName.GLOBAL.toString(), glob);
		// GLOBAL is the inheritance level this node provides, while the components and component
		// types folders below inherit from CONCRETE. The properties file here loads as the
		// MessageDefinitionGroup config type.
		glob.setAlwaysShow(true)
				.setInheritanceProvisionLevel(InheritanceLevel.GLOBAL)
				.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS)
				.setConfigTypeForPropertiesFile(
						com.zenvavio.transformer.dad.MessageDefinitionGroup.class)
				.setConfigFileGroupClass(MessageDefinitionGroup.class);
		addMessageTBeans(glob);
		// Component names here are case sensitive, which matches the components and component
		// types folders in every message definition group.
		glob.makeSystemNamedDefinition(GroupName.COMPONENTS, DadNode.class)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setCaseSensitive(true)
				.setInheritFromLevel(InheritanceLevel.CONCRETE)
				.setConfigTypeForUserFiles(NamedComponent.class)
				.setConfigFileGroupClass(Components.class);
		glob.makeSystemNamedDefinition(GroupName.COMPONENT_TYPES, DadNode.class)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setCaseSensitive(true)
				.setInheritFromLevel(InheritanceLevel.CONCRETE)
				.setConfigTypeForUserFiles(NamedComponentType.class)
				.setConfigFileGroupClass(ComponentTypes.class);
		// Lookup tables set no folder group class, unlike the two folders above.
		glob.makeSystemNamedDefinition(GroupName.LOOKUP_TABLES)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(NamedLookupTable.class);
	}

	/**
	 * Adds one user-named message definition group level under parent and fills it through
	 * addMessageDefinitionGroupFolders. Both authored and inbuilt groups are built by this method.
	 */
	private static void addMessageDefinitionGroup(
			ConfigFileGroupDefinition parent) {
		ConfigFileGroupDefinition mdg = parent
				.makeUserNamedDefinition(
						com.zenvavio.transformer.dad.MessageDefinitionGroup.class, true)
				.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS)
				.setConfigFileGroupClass(MessageDefinitionGroup.class);
		addMessageDefinitionGroupFolders(mdg);
	}

	/**
	 * Public, so a caller can fill any existing definition with the standard message group
	 * folders. It adds five kinds of content in turn: components, component types, message
	 * definitions, mapping definitions and message functions.
	 */
	public static void addMessageDefinitionGroupFolders(
			ConfigFileGroupDefinition mdg) {
		{
			mdg.makeSystemNamedDefinition(GroupName.COMPONENTS, DadNode.class)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setCaseSensitive(true)
					.setInheritFromLevel(InheritanceLevel.CONCRETE)
					.setConfigTypeForUserFiles(NamedComponent.class)
					.setConfigFileGroupClass(Components.class);
		}
		{
			mdg.makeSystemNamedDefinition(GroupName.COMPONENT_TYPES, DadNode.class)
					.setFilesOption(Files.USER_NAMED_FILES)
					.setCaseSensitive(true)
					.setInheritFromLevel(InheritanceLevel.CONCRETE)
					.setConfigTypeForUserFiles(NamedComponentType.class)
					.setConfigFileGroupClass(ComponentTypes.class);
		}
		{
			// Message definitions inherit from CONCRETE like the two folders above, but this chain
			// leaves case sensitivity unset.
			mdg.makeSystemNamedDefinition(GroupName.MESSAGE_DEFINITIONS,
					DadNode.class).setFilesOption(Files.USER_NAMED_FILES)
					.setInheritFromLevel(InheritanceLevel.CONCRETE)
					.setConfigTypeForUserFiles(MessageDefinition.class)
					.setConfigFileGroupClass(Messages.class);
		}
		{
			// Shares addMappingDefinitions with mapping groups, so mapping, SQL query, lookup
			// table, condition and enrichment folders are the same in both.
			addMappingDefinitions(mdg);
		}
		{
			addMessageTBeans(mdg);
		}
	}

	/**
	 * Public helper adding five flat file folders. Three of them are typed NamedActionSet
	 * (mapping, condition and enrichment), while SQL queries and lookup tables have no second
	 * argument.
	 */
	public static void addMappingDefinitions(ConfigFileGroupDefinition parent) {
		parent.makeSystemNamedDefinition(GroupName.MAPPING_DEFINITIONS,
				NamedActionSet.class).setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MappingDefinition.class);
		parent.makeSystemNamedDefinition(GroupName.SQL_QUERIES).setFilesOption(
				Files.USER_NAMED_FILES).setConfigTypeForUserFiles(
				SqlQueryDefinition.class);
		parent.makeSystemNamedDefinition(GroupName.LOOKUP_TABLES)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(NamedLookupTable.class);
		parent.makeSystemNamedDefinition(GroupName.NAMED_CONDITION_DEFINITIONS,
				NamedActionSet.class).setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(NamedConditionDefinition.class);
		parent.makeSystemNamedDefinition(GroupName.ENRICHMENT_DEFINITIONS,
				NamedActionSet.class).setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(NamedEnrichmentDefinition.class);
	}

	/**
	 * Adds the FUNCTIONS container used by message groups, global and templates. It holds ten file
	 * folders, then a publishing subfolder via addPublishers, then message importers.
	 */
	private static void addMessageTBeans(ConfigFileGroupDefinition parent) {
		ConfigFileGroupDefinition tbes = parent.makeSystemNamedDefinition(
				GroupName.FUNCTIONS).setSubFoldersOption(
				SubFolders.SYSTEM_NAMED_FOLDERS);
		tbes.makeSystemNamedDefinition(GroupName.PARSERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ParserInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.CONVERTERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ConverterInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.VALUE_GENERATORS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ValueGeneratorInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.MESSAGE_TESTERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MessageTesterInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.ACTIONS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ActionInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.DECIDERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(DeciderInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.LOOKUP_MAP_PROVIDERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(LookupProviderInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.MAPPING_TESTERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MappingTesterInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.MESSAGE_TYPE_IDENTIFIERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MTIInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.MESSAGE_CONTENT_FACTORIES)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MessageContentFactoryInfo.class);
		// The publishing subfolder is placed between message content factories and message
		// importers; mapping groups reuse the same helper.
		addPublishers(tbes);
		tbes.makeSystemNamedDefinition(GroupName.MESSAGE_IMPORTERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MessageImporterInfo.class);
	}

	/**
	 * Publishing holds a publishers folder, whose files load as PublisherInfo and carry the
	 * Publishers group class, plus an untyped resources folder.
	 */
	private static void addPublishers(ConfigFileGroupDefinition tbes) {
		ConfigFileGroupDefinition publ = tbes.makeSystemNamedDefinition(
				GroupName.PUBLISHING).setSubFoldersOption(
				SubFolders.SYSTEM_NAMED_FOLDERS);
		publ.makeSystemNamedDefinition(GroupName.PUBLISHERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(PublisherInfo.class)
				.setConfigFileGroupClass(Publishers.class);
		publ.makeSystemNamedDefinition(GroupName.PUBLISHING_RESOURCES)
				.setFilesOption(Files.USER_NAMED_FILES);
	}

	/**
	 * Mapping definition groups use the same mapping folders as message groups, paired with the
	 * smaller function set from addMappingTBeans.
	 */
	private static void addMappingDefinitionGroup(
			ConfigFileGroupDefinition parent) {
		ConfigFileGroupDefinition mdg = parent
				.makeUserNamedDefinition(
						com.zenvavio.transformer.dad.MappingDefinitionGroup.class, true)
				.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS)
				.setConfigFileGroupClass(MappingDefinitionGroup.class);
		addMappingDefinitions(mdg);
		addMappingTBeans(mdg);
	}

	/**
	 * This is a subset of addMessageTBeans: five folders (actions, value generators, mapping
	 * testers, deciders, lookup map providers) plus publishing, with no parsers, converters,
	 * testers of messages or importers.
	 */
	private static void addMappingTBeans(ConfigFileGroupDefinition parent) {
		ConfigFileGroupDefinition tbes = parent.makeSystemNamedDefinition(
				GroupName.FUNCTIONS).setSubFoldersOption(
				SubFolders.SYSTEM_NAMED_FOLDERS);
		tbes.makeSystemNamedDefinition(GroupName.ACTIONS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ActionInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.VALUE_GENERATORS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ValueGeneratorInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.MAPPING_TESTERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MappingTesterInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.DECIDERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(DeciderInfo.class);
		tbes.makeSystemNamedDefinition(GroupName.LOOKUP_MAP_PROVIDERS)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(LookupProviderInfo.class);
		addPublishers(tbes);
	}

	/**
	 * Builds rule set, then message definition group, then a COMPONENTS, COMPONENT_TYPES or
	 * MESSAGE_DEFINITIONS folder, then a user-named item folder, then user-named files of
	 * ruleClass. The rule set type is passed to the first user-named level only.
	 */
	private static void addRuleSet(ConfigFileGroupDefinition rulesets,
			Class<? extends RuleSet> ruleSetClass,
			Class<? extends NamedActionSet> ruleClass) {
		// The chain ends on the user-named MessageDefinitionGroup level, and that is the one the
		// three folder kinds below attach to.
		ConfigFileGroupDefinition rulesformdg = rulesets
				.makeUserNamedDefinition(ruleSetClass, true)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(com.zenvavio.transformer.dad.MessageDefinitionGroup.class,
						false)
				.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
		// Components and component types are case sensitive here, as they are in message groups.
		rulesformdg.makeSystemNamedDefinition(GroupName.COMPONENTS,
				DadNode.class).setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(true)
				.makeUserNamedDefinition(NamedComponent.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ruleClass);
		rulesformdg.makeSystemNamedDefinition(GroupName.COMPONENT_TYPES,
				DadNode.class).setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(true)
				.makeUserNamedDefinition(NamedComponentType.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ruleClass);
		// Message definition names are explicitly set not case sensitive, while the two sibling
		// folders are case sensitive.
		rulesformdg.makeSystemNamedDefinition(GroupName.MESSAGE_DEFINITIONS,
				DadNode.class).setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(false)
				.makeUserNamedDefinition(MessageDefinition.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(ruleClass);
	}

	/**
	 * Each user-named suite holds no files of its own and sets a null properties config type. The
	 * suite is not always shown, and its six system-named subfolders are added below.
	 */
	private static void addTestSuite(ConfigFileGroupDefinition tsts) {
		// => test suite properties
		ConfigFileGroupDefinition tsdef = tsts
				.makeUserNamedDefinition(TestSuiteProperties.class, true)
				.setAlwaysShow(false).setConfigTypeForPropertiesFile(null)
				.setFilesOption(Files.NONE)
				.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
		// => message definition tests
		{
			// Message group tests get two kinds of tests on the same group level: message tests on
			// components, types and messages, and mapping tests on mapping, condition and
			// enrichment definitions.
			ConfigFileGroupDefinition tsmdg = tsdef.makeSystemNamedDefinition(
					GroupName.MESSAGE_DEFINITION_GROUPS, DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTests(tsmdg, MessageTestDefinition.class);
			addMappingDefinitionTests(tsmdg);
		}
		// => mapping definition group tests
		{
			// Mapping group tests cover only the mapping, condition and enrichment definitions of
			// each group.
			ConfigFileGroupDefinition tspdg = tsdef.makeSystemNamedDefinition(
					GroupName.MAPPING_DEFINITION_GROUPS, DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MappingDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMappingDefinitionTests(tspdg);
		}
		// => validation rule set tests
		{
			// Validation and enrichment rule set tests reuse the message test layout, differing
			// only in the test definition class their files load as.
			ConfigFileGroupDefinition tsvrs = tsdef
					.makeSystemNamedDefinition(
							GroupName.VALIDATION_RULE_SETS, RuleSet.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTests(tsvrs, ValidationRuleSetTestDefinition.class);
		}
		// => enrichment rule set test
		{
			ConfigFileGroupDefinition tsers = tsdef
					.makeSystemNamedDefinition(
							GroupName.ENRICHMENT_RULE_SETS, RuleSet.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTests(tsers,
					EnrichmentRuleSetTestDefinition.class);
		}
		// => test suite rule set tests
		{
			// The TEST_SUITE_RULES_SET folder also uses the message test layout, with files
			// loading as RulesTestDefinition.
			ConfigFileGroupDefinition tsrules = tsdef
					.makeSystemNamedDefinition(
							GroupName.TEST_SUITE_RULES_SET)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTests(tsrules, RulesTestDefinition.class);
		}
		// => exposed service operation tests
		{
			// Unlike the test data tree, this EXPOSED_SERVICES folder is made without a second
			// type argument.
			ConfigFileGroupDefinition tsexo = tsdef
					.makeSystemNamedDefinition(GroupName.EXPOSED_SERVICES)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(ExposedService.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addExposedOperationTests(tsexo, ExposedServiceOperationTestDefinition.class);
		}
	}

	/**
	 * For each of components, component types and message definitions, adds a user-named item
	 * folder whose files load as testClass. For example, COMPONENTS, then a component, then files
	 * loading as MessageTestDefinition.
	 */
	private static void addMessageDefinitionTests(
			ConfigFileGroupDefinition parent,
			Class<? extends TestDefinition> testClass) {
		parent.makeSystemNamedDefinition(GroupName.COMPONENTS, DadNode.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(true)
				.makeUserNamedDefinition(NamedComponent.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(testClass);
		parent.makeSystemNamedDefinition(GroupName.COMPONENT_TYPES, DadNode.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(true)
				.makeUserNamedDefinition(NamedComponentType.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(testClass);
		// Only the components and component types folders set case sensitivity; message definition
		// tests leave it unset.
		parent.makeSystemNamedDefinition(GroupName.MESSAGE_DEFINITIONS, DadNode.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(MessageDefinition.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(testClass);
	}
	/**
	 * Operation tests follow the same shape as the others: a user-named operation folder whose
	 * files load as testClass, with case-sensitive names.
	 */
	private static void addExposedOperationTests(
			ConfigFileGroupDefinition parent,
			Class<? extends TestDefinition> testClass) {
		parent.makeSystemNamedDefinition(GroupName.EXPOSED_SERVICE_OPERATIONS, ExposedServiceOperation.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(true)
				.makeUserNamedDefinition(ExposedServiceOperation.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(testClass);
	}

	/**
	 * Assigns a fixed test type to each definition kind: mapping definitions to
	 * MappingTestDefinition, conditions to ConditionTestDefinition and enrichments to
	 * EnrichmentTestDefinition.
	 */
	private static void addMappingDefinitionTests(
			ConfigFileGroupDefinition parent) {
		parent.makeSystemNamedDefinition(GroupName.MAPPING_DEFINITIONS, NamedActionSet.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(MappingDefinition.class, false)
				.setFilesOption(Files.USER_NAMED_FILES)
				.setConfigTypeForUserFiles(MappingTestDefinition.class);
		parent.makeSystemNamedDefinition(GroupName.NAMED_CONDITION_DEFINITIONS, NamedActionSet.class)
		.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
		.makeUserNamedDefinition(NamedConditionDefinition.class, false)
		.setFilesOption(Files.USER_NAMED_FILES)
		.setConfigTypeForUserFiles(ConditionTestDefinition.class);
		parent.makeSystemNamedDefinition(GroupName.ENRICHMENT_DEFINITIONS, NamedActionSet.class)
		.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
		.makeUserNamedDefinition(NamedEnrichmentDefinition.class, false)
		.setFilesOption(Files.USER_NAMED_FILES)
		.setConfigTypeForUserFiles(EnrichmentTestDefinition.class);
	}

	/**
	 * The suite level here is made with false and is not given the always-show, properties or
	 * files settings that the tests tree applies.
	 */
	private static void addTestSuiteData(ConfigFileGroupDefinition tstd) {
		// => test suite properties
		ConfigFileGroupDefinition tsdef = tstd
				.makeUserNamedDefinition(TestSuiteProperties.class, false)
				.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
		// => message definition tests
		{
			ConfigFileGroupDefinition tsmdg = tsdef.makeSystemNamedDefinition(
					GroupName.MESSAGE_DEFINITION_GROUPS, DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTestData(tsmdg, MessageTestDefinition.class);
			addMappingDefinitionTestData(tsmdg);
		}
		// => mapping definition group tests
		{
			ConfigFileGroupDefinition tspdg = tsdef.makeSystemNamedDefinition(
					GroupName.MAPPING_DEFINITION_GROUPS, DefinitionGroup.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MappingDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMappingDefinitionTestData(tspdg);
		}
		// => validation rule set tests
		{
			ConfigFileGroupDefinition tsvrs = tsdef
					.makeSystemNamedDefinition(
							GroupName.VALIDATION_RULE_SETS, RuleSet.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTestData(tsvrs,
					ValidationRuleSetTestDefinition.class);
		}
		// => enrichment rule set test
		{
			ConfigFileGroupDefinition tsers = tsdef
					.makeSystemNamedDefinition(
							GroupName.ENRICHMENT_RULE_SETS, RuleSet.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTestData(tsers, EnrichmentRuleSetTestDefinition.class);
		}
		// => test suite rule set tests
		{
			ConfigFileGroupDefinition tsrules = tsdef
					.makeSystemNamedDefinition(
							GroupName.TEST_SUITE_RULES_SET)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							com.zenvavio.transformer.dad.MessageDefinitionGroup.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addMessageDefinitionTestData(tsrules, RulesTestDefinition.class);
		}
		// => exposed service operation tests
		{
			// Here the EXPOSED_SERVICES folder is given ExposedService as its type, and each
			// service's operations are laid out by addExposedOperationTestData.
			ConfigFileGroupDefinition exsr = tsdef
					.makeSystemNamedDefinition(
							GroupName.EXPOSED_SERVICES, ExposedService.class)
					.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
					.makeUserNamedDefinition(
							ExposedService.class, false)
					.setSubFoldersOption(SubFolders.SYSTEM_NAMED_FOLDERS);
			addExposedOperationTestData(exsr);
		}
	}

	/**
	 * Adds one level below the tests layout. A test data path runs COMPONENTS, then a component,
	 * then a user-named testClass folder, then user-named files, and those files have no config
	 * type set.
	 */
	private static void addMessageDefinitionTestData(
			ConfigFileGroupDefinition parent,
			Class<? extends TestDefinition> testClass) {
		parent.makeSystemNamedDefinition(GroupName.COMPONENTS, DadNode.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(true)
				.makeUserNamedDefinition(NamedComponent.class, false)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(testClass, false)
				.setFilesOption(Files.USER_NAMED_FILES);
		parent.makeSystemNamedDefinition(GroupName.COMPONENT_TYPES, DadNode.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.setCaseSensitive(true)
				.makeUserNamedDefinition(NamedComponentType.class, false)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(testClass, false)
				.setFilesOption(Files.USER_NAMED_FILES);
		parent.makeSystemNamedDefinition(GroupName.MESSAGE_DEFINITIONS, DadNode.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(MessageDefinition.class, false)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(testClass, false)
				.setFilesOption(Files.USER_NAMED_FILES);
	}
	/**
	 * Mirrors addMappingDefinitionTests, but each test becomes a folder of untyped user-named data
	 * files instead of a file that loads as the test class.
	 */
	private static void addMappingDefinitionTestData(
			ConfigFileGroupDefinition parent) {
		parent.makeSystemNamedDefinition(GroupName.MAPPING_DEFINITIONS, NamedActionSet.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(MappingDefinition.class, false)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(MappingTestDefinition.class, false)
				.setFilesOption(Files.USER_NAMED_FILES);
		parent.makeSystemNamedDefinition(GroupName.NAMED_CONDITION_DEFINITIONS, NamedActionSet.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(NamedConditionDefinition.class, false)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(ConditionTestDefinition.class, false)
				.setFilesOption(Files.USER_NAMED_FILES);
		parent.makeSystemNamedDefinition(GroupName.ENRICHMENT_DEFINITIONS, NamedActionSet.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(NamedEnrichmentDefinition.class, false)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(EnrichmentTestDefinition.class, false)
				.setFilesOption(Files.USER_NAMED_FILES);
	}
	/**
	 * Gives each operation a user-named folder per ExposedServiceOperationTestDefinition holding
	 * data files. Unlike addExposedOperationTests, it sets no case sensitivity.
	 */
	private static void addExposedOperationTestData(
			ConfigFileGroupDefinition parent) {
		parent.makeSystemNamedDefinition(GroupName.EXPOSED_SERVICE_OPERATIONS, ExposedServiceOperation.class)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(ExposedServiceOperation.class, false)
				.setSubFoldersOption(SubFolders.USER_NAMED_FOLDERS)
				.makeUserNamedDefinition(ExposedServiceOperationTestDefinition.class, false)
				.setFilesOption(Files.USER_NAMED_FILES);
	}

}
