/*
 * Registers a ConfigType in the ConfigType registry for each class named in buildConfigTypes, so
 * ConfigType.getType returns a type for those classes only after buildConfigTypes has run. Every
 * type is built with the constructor that takes its root element name from
 * ClassName.getUnqualifiedClassName. All of them share one UpgradeScope and one
 * UpgradeDesigntimeScope instance, both created when this class loads. The class holds no state
 * beyond those two scopes and cannot be instantiated.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.dad.Metadata;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeScope;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeScope;
import com.zenvavio.transformer.dad.ActionInfo;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ClassImporterInfo;
import com.zenvavio.transformer.dad.ComponentTypeNamerInfo;
import com.zenvavio.transformer.dad.ConditionTestDefinition;
import com.zenvavio.transformer.dad.ConverterInfo;
import com.zenvavio.transformer.dad.DeciderInfo;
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
import com.zenvavio.transformer.dad.MappingDefinitionGroup;
import com.zenvavio.transformer.dad.MappingTestDefinition;
import com.zenvavio.transformer.dad.MappingTesterInfo;
import com.zenvavio.transformer.dad.MessageContentFactoryInfo;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.MessageImporterInfo;
import com.zenvavio.transformer.dad.MessageTestDefinition;
import com.zenvavio.transformer.dad.MessageTesterInfo;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedConditionDefinition;
import com.zenvavio.transformer.dad.NamedEnrichmentDefinition;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.ProjectProperties;
import com.zenvavio.transformer.dad.PublisherInfo;
import com.zenvavio.transformer.dad.PublisherInvocation;
import com.zenvavio.transformer.dad.RootObjectFactoryInfo;
import com.zenvavio.transformer.dad.RulesTestDefinition;
import com.zenvavio.transformer.dad.ServiceBuilderInfo;
import com.zenvavio.transformer.dad.ServicePerformerInfo;
import com.zenvavio.transformer.dad.SimpleObjectConverterInfo;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.ValidationRule;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.dad.ValidationRuleSetTestDefinition;
import com.zenvavio.transformer.dad.ValueGeneratorInfo;
import com.zenvavio.transformer.upgrade.release_2_4.Release_2_4_DesigntimeScope;
import com.zenvavio.transformer.upgrade.release_2_4.Release_2_4_Scope;

public class ConfigTypeBuilder
{
  /**
   * Created once per class load and passed to every registered type, so each type's
   * getUpgradeScope returns this same object.
   */
  private static final UpgradeScope DEFAULT_TRANSFORMER_UPGRADE_SCOPE = 
                                              new Release_2_4_Scope();
  /**
   * Likewise shared by every registered type as its design time upgrade specifier.
   */
  private static final UpgradeDesigntimeScope DEFAULT_TRANSFORMER_UPGRADE_DT_SCOPE = 
                                              new Release_2_4_DesigntimeScope();

  /**
   * Throwing here, not just being private, also stops instantiation through reflection.
   */
  private ConfigTypeBuilder() 
  {
    throw new IllegalStateException("Non-instantiable class");
  }
  
  /**
   * Calling this again builds fresh ConfigType objects and replaces each earlier entry, since
   * registerType keys the registry by class and treats a replacement as normal. The call order
   * does not matter: every class listed here is distinct, and getConfigTypes reads a HashMap,
   * which keeps no registration order.
   */
  public static void buildConfigTypes()
  {
    makeType(ActionInfo.class);
    makeType(BusinessObjectType.class);
    // Class itself is registered, so its type reports isTypeClassAConfigObject as false, because
    // the final class Class cannot extend ConfigObject.
    makeType(Class.class);
    makeType(ComponentTypeNamerInfo.class);
    makeType(ConditionTestDefinition.class);
    makeType(ConverterInfo.class);
    makeType(DeciderInfo.class);
    makeType(EnrichmentRule.class);
    makeType(EnrichmentRuleSet.class);
    makeType(EnrichmentRuleSetTestDefinition.class);
    makeType(EnrichmentTestDefinition.class);
    makeType(ExposedService.class);
    makeType(ExposedServiceOperation.class);
    makeType(ExposedServiceOperationTestDefinition.class);
    makeType(ExposedServiceOperationTesterInfo.class);
    makeType(ExternalObjectManagerDefinition.class);
    makeType(FieldDiscovererInfo.class);
    makeType(RootObjectFactoryInfo.class);
    makeType(ClassImporterInfo.class);
    makeType(GroupNamerInfo.class);
    makeType(LookupProviderInfo.class);
    makeType(MappingDefinition.class);
    makeType(MappingDefinitionGroup.class);
    makeType(MappingTestDefinition.class);
    makeType(MappingTesterInfo.class);
    makeType(Metadata.class);
    makeType(MessageDefinition.class);
    makeType(MessageDefinitionGroup.class);
    makeType(MessageImporterInfo.class);
    makeType(MessageTestDefinition.class);
    makeType(MessageTesterInfo.class);
    makeType(MTIInfo.class);
    makeType(MessageContentFactoryInfo.class);
    makeType(NamedComponent.class);
    makeType(NamedComponentType.class);
    makeType(NamedConditionDefinition.class);
    makeType(NamedEnrichmentDefinition.class);
    makeType(NamedLookupTable.class);
    // Registration keys on the exact class, so getType(Object.class) finds this entry, but getType
    // on a subclass with no entry of its own still returns null.
    makeType(Object.class);
    makeType(ParserInfo.class);
    makeType(ProjectProperties.class);
    makeType(PublisherInfo.class);
    makeType(PublisherInvocation.class);
    makeType(RulesTestDefinition.class);
    makeType(ServiceBuilderInfo.class);
    makeType(ServicePerformerInfo.class); 
    makeType(SimpleObjectConverterInfo.class);
    makeType(SqlQueryDefinition.class);
    makeType(ValidationRule.class);
    makeType(ValidationRuleSet.class);
    makeType(ValidationRuleSetTestDefinition.class);
    makeType(ValueGeneratorInfo.class); 
  }
  
  /**
   * Every type is built here, so a change to the shared scopes or to how the root element name is
   * chosen applies to all registered classes at once.
   */
  private static void makeType(Class clazz)
  {
    // The constructor throws IllegalArgumentException for a null class; every class passed from
    // buildConfigTypes is a class literal, so none is null.
    ConfigType.registerType(
                new ConfigType(clazz,DEFAULT_TRANSFORMER_UPGRADE_SCOPE,
                                     DEFAULT_TRANSFORMER_UPGRADE_DT_SCOPE));
  }
}
