package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeScope;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeScope;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.NamedConditionDefinition;
import com.zenvavio.transformer.dad.NamedEnrichmentDefinition;
import com.zenvavio.transformer.dad.ProjectProperties;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.util.ClassName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines a document type or object type that can be the content of, or
 * confined to, a config file. Each type is identified by its Java class
 * and carries the name of the root element used in the config file.
 */
public class ConfigType
{
  public static final String   CONFIG_FILE_EXTENSION = ".tra";
  public static final String   METADATA_FILE_EXTENSION = ".xtra";
  public static final String   PROJECT_FILE_EXTENSION = ".tpj";
  /**
   * Listed in addition to the three named extensions, so stripSuffix also removes ".bot"; a name
   * with any other suffix keeps it.
   */
  public static final String[] KNOWN_FILE_EXTENSIONS = 
    new String[]{ CONFIG_FILE_EXTENSION, METADATA_FILE_EXTENSION, PROJECT_FILE_EXTENSION, ".bot" };

  /**
   * Keyed by Java class, so one class maps to at most one type. Writes go through the synchronized
   * registerType, but getType and getConfigTypes read without locking.
   */
  private static final Map<Class, ConfigType> TYPES = new HashMap<Class, ConfigType>();

  private String             _rootElementName;
  private Class              _class;
  private UpgradeScope       _upgradeScope;
  private UpgradeDesigntimeScope  _upgradeDesigntimeScope;

  /**
   * Gets the registered <tt>ConfigType</tt> for the given class, or
   * <tt>null</tt> if none is registered.
   */
  public static ConfigType getType(Class dadClass)
  {
    return TYPES.get(dadClass);
  }

  /**
   * Gets an immutable list of all registered  <tt>ConfigType</tt>s.
   */
  public static Collection<ConfigType> getConfigTypes()
  {
    // A read-only view that shares the live map, not a copy; a later registerType shows through
    // it, and iterating while another thread registers is not guarded.
    return Collections.unmodifiableCollection(TYPES.values());
  }

  /**
   * Project properties get ".tpj", other ConfigObjects get ".tra", and anything else keeps the
   * logical name as is. For example "Foo" becomes "Foo.tra". A null object throws
   * NullPointerException.
   */
  public static String whatName(Object o, String logicalName)
  {
    // This check must stay before the ConfigObject one, so a ProjectProperties that is also a
    // ConfigObject gets the project extension.
    if (ProjectProperties.class.isAssignableFrom(o.getClass()))
      return logicalName + PROJECT_FILE_EXTENSION;
    if (ConfigObject.class.isAssignableFrom(o.getClass()))
      return logicalName + CONFIG_FILE_EXTENSION;
    else
      return logicalName;
  }

  /**
   * Strips the suffix of a file or folder name if it is one of the
   * known file extensions (compared case-insensitively). Names without
   * such a suffix are returned unchanged. The name must not be <tt>null</tt>.
   */
  public static String stripSuffix(String name)
  {
    int dot   = name.lastIndexOf('.');
    int slash = name.lastIndexOf('/');
    // Only a dot after the last slash marks a suffix, so "a.b/c" is left alone; with neither
    // character both indexes are -1 and nothing is stripped.
    if (dot > slash)
    {
      String suffy = name.substring(dot);
      for (int i = KNOWN_FILE_EXTENSIONS.length - 1; i >= 0; --i)
        if (suffy.equalsIgnoreCase(KNOWN_FILE_EXTENSIONS[i]))
          return name.substring(0, dot);
    }
    return name;
  }
  
  /**
   * Constructs the representation of the type of a <tt>ConfigObject</tt>.
   * The root element name will be the unqualified class name of its Java class.
   * The Java class is not required to be a <tt>ConfigObject</tt>, but that's
   * what it most often will be.
   *
   * @throws IllegalArgumentException if <tt>clazz</tt> is <tt>null</tt>
   */
  public ConfigType(Class clazz, UpgradeScope upgradeScope, UpgradeDesigntimeScope upgradeDesigntimeScope)
  {
    this(clazz, ClassName.getUnqualifiedClassName(clazz), upgradeScope, upgradeDesigntimeScope);
  }

  /**
   * Constructs the representation of the type of a <tt>ConfigObject</tt>.
   *
   * @param clazz the Java class for the type represented by this
   *   <tt>ConfigType</tt>. This is the value returned by
   *   <tt>getConfigClass()</tt>. Cannot be <tt>null</tt>.
   * @param rootElementName the tag identifying the root element in the
   *   config file. This is the value returned by <tt>getRootElementName()</tt>.
   * @param upgradeScope the specifier for where version upgrades should be done,
   *   or <tt>null</tt> if no upgrades should be done
   * @param upgradeDesigntimeScope the design time version upgrade specifier
   * 
   * @throws IllegalArgumentException if <tt>clazz</tt> is <tt>null</tt>
   */
  public ConfigType(Class clazz, String rootElementName, UpgradeScope upgradeScope,
      UpgradeDesigntimeScope upgradeDesigntimeScope)
  {
    if (clazz == null)
      throw new IllegalArgumentException("clazz cannot be null");

    _class = clazz;
    _rootElementName = rootElementName;
    _upgradeScope = upgradeScope;
    _upgradeDesigntimeScope = upgradeDesigntimeScope;
  }

  /**
   * Determines whether this type can be associated with any kind of test.
   * (Even if it's not set up that way.)
   */
  public boolean isTestable()
  {
    if (    TestDefinition.class.isAssignableFrom(_class)
         || DadNode.class.isAssignableFrom(_class))
      return true;

    if (    _class == MappingDefinition.class
         || _class == NamedConditionDefinition.class
         || _class == NamedEnrichmentDefinition.class
         || _class == ExposedServiceOperation.class)
      return true;

    return false;
  }

  /**
   * Determines whether this type's Java class derives from <tt>ConfigObject</tt>
   */
  public boolean isTypeClassAConfigObject()
  {
    Class clazz = getConfigClass();
    return ConfigObject.class.isAssignableFrom(clazz);
  }

  /**
   * Returns the tag used in the config (XML) file to identify the root
   * element
   */
  public String getRootElementName()
  {
    return _rootElementName;
  }


  /**
   * Gets the Java class corresponding to the type represented by
   * this <tt>ConfigType</tt>.
   */
  public Class getConfigClass()
  {
    return _class;
  }

  /**
   * Gets the version upgrade specifier for this type.
   * May be <tt>null</tt>.
   */
  public UpgradeScope getUpgradeScope()
  {
    return _upgradeScope;
  }

  /**
   * Gets the design time version upgrade specifier for this type.
   * May be <tt>null</tt>.
   */
  public UpgradeDesigntimeScope getUpgradeDesigntimeScope() {
    return _upgradeDesigntimeScope;
  }

  public boolean equals(Object other)
  {
    if (other instanceof ConfigType)
    {
      ConfigType otherct = (ConfigType) other;

      // Null classes are not possible, because the constructor rejects them. Root element names
      // are compared null-safely, so two null names count as equal.
      if (!otherct._class.equals(_class))
        return false;

      if (otherct._rootElementName != null)
      {
        if (!otherct._rootElementName.equals(_rootElementName))
          return false;
      }
      else
      {
        if (_rootElementName != null)
          return false;
      }
    }
    else
    {
      return false;
    }

    return true;
  }
  
  public int hashCode()
  {
    // Hashes only the class, which stays consistent with equals: equal types always share a class.
    return _class.hashCode();
  }
  
  /**
   * Adds a <tt>ConfigType</tt> to the registry.<p>
   *
   * Note that if a config type with the same <tt>ConfigClass</tt> already
   * exists, it will get replaced with this one! This is not considered
   * an error.
   */
  public static synchronized void registerType(ConfigType type)
  {
    // A later call for the same class silently replaces the earlier type. A null type throws
    // NullPointerException.
    TYPES.put(type.getConfigClass(), type);
  }
}
