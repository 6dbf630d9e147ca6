/*
 * Describes a tree of config file group definitions: each definition is a NestedMap whose entries
 * are its child definitions, keyed by group name. The make*Definition methods create a child,
 * store it under a name and return it, so callers build the tree top-down and configure each child
 * through the chainable setters. Subclasses fix how a level is named, which Role it carries and
 * what definition applies below it when sub-folders recurse. Unknown and Opaque levels fall back
 * to shared definitions that return themselves for any depth.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.util.NestedMap;

/**
 * A ConfigFileGroupDefinition describes a {@link ConfigFile} group in the configuration hierarchical tree.
 */
public abstract class ConfigFileGroupDefinition extends NestedMap implements Cloneable
{
	/**
	 * Fixed key under which makeUserNamedDefinition stores its child, so a level whose real name
	 * is chosen by the user is found through this one key.
	 */
	public static final String USER_DEFINED_NAME = "USER_DEFINED_NAME";

	public static enum InheritanceLevel { GLOBAL, TEMPLATE, CONCRETE }

	public static enum SubFolders
	{ NONE, USER_NAMED_FOLDERS, RECURSIVE_DEFINITION, SYSTEM_NAMED_FOLDERS }

	/**
	 * allowsPropertiesFile is true only for PROPERTIES_FILE and PROPERTIES_AND_USER_NAMED.
	 */
	public static enum Files
	{
		NONE(false),
		USER_NAMED_FILES(false),
		PROPERTIES_FILE(true),
		PROPERTIES_AND_USER_NAMED(true);

		private boolean _allowsPropertiesFile;

		Files(boolean allowsPropertiesFile)
		{
			_allowsPropertiesFile = allowsPropertiesFile;
		}

		public boolean allowsPropertiesFile()
		{
			return _allowsPropertiesFile;
		}
	}
	public static enum RoleType
	{ DEFINITION_NAME, DEFINITION_TYPE, SYSTEM_PARTITION, USER_PARTITION }

	/**
	 * Static fields initialize in textual order, so these two instances are built before
	 * USER_PARTION_ROLE and SYSTEM_PARTITION_ROLE are assigned; their constructors must not read
	 * those roles, which getRole only reads at call time.
	 */
	public static final ConfigFileGroupDefinition UNKNOWN_CONFIGFILEGROUP = new Unknown();
	public static final ConfigFileGroupDefinition OPAQUE_CONFIGFILEGROUP = new Opaque();

	public static final String OPAQUE_GROUP_PREFIX = "__";

	private SubFolders _subFoldersOption = SubFolders.NONE;
	private Files _filesOption = Files.NONE;
	private boolean _caseSensitive;
	private boolean _alwaysShow;	// show even if it is empty
	private ConfigType _configTypeForUserFiles;
	private ConfigType _configTypeForPropertiesFile;
	private InheritanceLevel _inheritFrom = InheritanceLevel.GLOBAL;	// by default, inherits from the global level
	private InheritanceLevel _inheritanceProvision = InheritanceLevel.CONCRETE; // by default, also a concrete level
	private Class<? extends ConfigFileGroup> _configFileGroupClass;

	protected ConfigFileGroupDefinition()
	{
		super(false);
	}

	public SubFolders getSubFoldersOption()
	{
		return _subFoldersOption;
	}

	public Files getFilesOption()
	{
		return _filesOption;
	}

	public ConfigType getConfigTypeForUserFiles()
	{
		return _configTypeForUserFiles;
	}

	public ConfigType getConfigTypeForPropertiesFile()
	{
		return _configTypeForPropertiesFile;
	}

	public boolean isCaseSensitive()
	{
		return _caseSensitive;
	}

	public boolean alwaysShow()
	{
		return _alwaysShow;
	}

	public InheritanceLevel getInheritFromLevel()
	{
		return _inheritFrom;
	}

	public InheritanceLevel getInheritanceProvisionLevel()
	{
		return _inheritanceProvision;
	}

	public Class<? extends ConfigFileGroup> getConfigFileGroupClass()
	{
		return _configFileGroupClass;
	}

	/**
	 * Contents are sorted for every sub-folder option except SYSTEM_NAMED_FOLDERS.
	 */
	public boolean areContentsSorted()
	{
		return _subFoldersOption != SubFolders.SYSTEM_NAMED_FOLDERS;
	}

	public abstract boolean isUserNamed();

// If there's more than one named element than one of them must be the master,
// the "dot" one. Otherwise it doesn't really matter
	public abstract boolean isPrimaryNamer();

	public abstract Role getRole();

	public abstract ConfigFileGroupDefinition getRecursiveDefinition();

	@Deprecated
	public ConfigFileGroupDefinition makeSystemNamedDefinition(String name, Class generalDadClass)
	{
		ConfigFileGroupDefinition child = new SystemNamed(generalDadClass);
		put(name, child);
		return child;
	}

	/**
	 * The child gets an InfoTypeRole for generalDadClass, or SYSTEM_PARTITION_ROLE when that class
	 * is null, and is stored under name.toString(). The child is returned so the caller can chain
	 * its setters.
	 */
	public ConfigFileGroupDefinition makeSystemNamedDefinition(GroupName name, Class generalDadClass)
	{
		ConfigFileGroupDefinition child = new SystemNamed(generalDadClass);
		put(name.toString(), child);
		return child;
	}

	public ConfigFileGroupDefinition makeSystemNamedDefinition(GroupName name)
	{
		ConfigFileGroupDefinition child = new SystemNamed();
		put(name.toString(), child);
		return child;
	}

	@Deprecated
	public ConfigFileGroupDefinition makeSystemNamedDefinition(String name)
	{
		ConfigFileGroupDefinition child = new SystemNamed();
		put(name, child);
		return child;
	}



	/**
	 * The child is stored under USER_DEFINED_NAME and forced to always show. A null dadClass makes
	 * the InfoInstanceDefinition constructor throw IllegalArgumentException before anything is
	 * stored.
	 */
	public ConfigFileGroupDefinition makeUserNamedDefinition(Class dadClass, boolean isPrimaryName)
	{
		ConfigFileGroupDefinition child = new UserNamed(dadClass, isPrimaryName);
		put(USER_DEFINED_NAME, child);

		child.setAlwaysShow(true);
		return child;
	}

	/**
	 * Each setter returns this so calls chain, e.g.
	 * makeSystemNamedDefinition(name).setFilesOption(Files.PROPERTIES_FILE).setCaseSensitive(true).
	 */
	public ConfigFileGroupDefinition setSubFoldersOption(SubFolders option)
	{
		_subFoldersOption = option;
		return this;
	}

	public ConfigFileGroupDefinition setFilesOption(Files option)
	{
		_filesOption = option;
		return this;
	}

	public ConfigFileGroupDefinition setCaseSensitive(boolean caseSensitive)
	{
		_caseSensitive = caseSensitive;
		return this;
	}

	public ConfigFileGroupDefinition setAlwaysShow(boolean alwaysShow)
	{
		_alwaysShow = alwaysShow;
		return this;
	}

	public ConfigFileGroupDefinition setInheritFromLevel(InheritanceLevel inheritanceLevel)
	{
		_inheritFrom = inheritanceLevel;
		return this;
	}

	public ConfigFileGroupDefinition setInheritanceProvisionLevel(InheritanceLevel inheritanceLevel)
	{
		_inheritanceProvision = inheritanceLevel;
		return this;
	}

	public ConfigFileGroupDefinition setConfigTypeForUserFiles(ConfigType configType)
	{
		_configTypeForUserFiles = configType;
		return this;
	}

	/**
	 * The Class overload converts through ConfigType.getType; the properties-file type can only be
	 * set this way.
	 */
	public ConfigFileGroupDefinition setConfigTypeForUserFiles(Class configClass)
	{
		_configTypeForUserFiles = ConfigType.getType(configClass);
		return this;
	}

	public ConfigFileGroupDefinition setConfigTypeForPropertiesFile(Class configClass)
	{
		_configTypeForPropertiesFile = ConfigType.getType(configClass);
		return this;
	}

	public ConfigFileGroupDefinition setConfigFileGroupClass(Class<? extends ConfigFileGroup> clazz)
	{
		_configFileGroupClass = clazz;
		return this;
	}

	public static class SystemNamed extends ConfigFileGroupDefinition
	{
		private Role _role;

		public SystemNamed()
		{
			this(null);
		}

		/**
		 * A null generalDadClass, as passed by the no-argument constructor, selects the shared
		 * system partition role instead of a class-bound one.
		 */
		SystemNamed(Class generalDadClass)
		{
			if (generalDadClass != null)
				_role = new InfoTypeRole(generalDadClass);
			else
				_role = SYSTEM_PARTITION_ROLE;
		}

		public boolean isUserNamed()
		{
			return false;
		}


		public Role getRole()
		{
			return _role;
		}

		public boolean isPrimaryNamer()
		{
			return false;
		}

		/**
		 * Builds a new Recursive on each call, copying only this definition's user-file config
		 * type; every other option comes from the Unknown constructor.
		 */
		public ConfigFileGroupDefinition getRecursiveDefinition()
		{
			return new Recursive(this);
		}
	}

	public static abstract class InfoInstanceDefinition extends ConfigFileGroupDefinition
	{
		private Role _role;
		private boolean _isPrimaryNamer;

		/**
		 * Superclass field initializers have already run here, so the Files option set for a
		 * primary namer is not reset to NONE. A non-primary namer keeps Files.NONE and no
		 * properties type.
		 */
		InfoInstanceDefinition(Class dadClass, boolean isPrimaryNamer)
		{
			if (dadClass == null)
	    		 throw new IllegalArgumentException("A class must be specified");
			_role = new InfoNameRole(dadClass);
			_isPrimaryNamer = isPrimaryNamer;
			if (_isPrimaryNamer)
			{
// If it is the primary name, manage a properties file by default
				setConfigTypeForPropertiesFile(dadClass);
				setFilesOption(Files.PROPERTIES_FILE);
			}
		}

		public Role getRole()
		{
			return _role;
		}

		public boolean isPrimaryNamer()
		{
			return _isPrimaryNamer;
		}

		/**
		 * Both user-named and reserved-named levels reject recursion, so
		 * SubFolders.RECURSIVE_DEFINITION must not be paired with them.
		 */
		public ConfigFileGroupDefinition getRecursiveDefinition()
		{
			throw new UnsupportedOperationException("Cannot have recursive user-named folders");
		}
	}


	public static class UserNamed extends InfoInstanceDefinition
	{

		UserNamed(Class dadClass, boolean isPrimaryNamer)
		{
			super(dadClass, isPrimaryNamer);
		}

		public boolean isUserNamed()
		{
			return true;
		}
	}


	public static class ReservedNamed extends InfoInstanceDefinition
	{

		ReservedNamed(Class dadClass, boolean isPrimaryNamer)
		{
			super(dadClass, isPrimaryNamer);
		}

		public boolean isUserNamed()
		{
			return false;
		}
	}



	/** The unknown/unbalanced levels
	 *
	 */
	public static class Unknown extends ConfigFileGroupDefinition
	{
		/**
		 * Unknown levels take user-named files and recursive sub-folders, and
		 * getRecursiveDefinition returns this, so one instance covers any depth of nested unknown
		 * folders.
		 */
		Unknown()
		{
			setFilesOption(Files.USER_NAMED_FILES);
			setSubFoldersOption(SubFolders.RECURSIVE_DEFINITION);
		}

		public boolean isCaseSensitive()
		{
			return true;
		}

		public boolean isUserNamed()
		{
			return true;
		}

		public Role getRole()
		{
			return USER_PARTION_ROLE;
		}

		public boolean isPrimaryNamer()
		{
			return true;
		}

		public ConfigFileGroupDefinition getRecursiveDefinition()
		{
			return this;
		}
	}


	public static class Recursive extends Unknown
	{
		/**
		 * Unknown() runs first and sets the file and sub-folder options; this body then copies
		 * only the parent's user-file type.
		 */
		Recursive(ConfigFileGroupDefinition parent)
		{
			setConfigTypeForUserFiles(parent.getConfigTypeForUserFiles());
		}
	}


	/** The Opaque/unbalanced levels
	 *
	 */
	public static class Opaque extends ConfigFileGroupDefinition
	{
		/**
		 * Same behaviour as Unknown, except that user files are typed through
		 * ConfigType.getType(Object.class).
		 */
		Opaque()
		{
			setFilesOption(Files.USER_NAMED_FILES);
			setSubFoldersOption(SubFolders.RECURSIVE_DEFINITION);
			setConfigTypeForUserFiles(Object.class);
		}

		public boolean isCaseSensitive()
		{
			return true;
		}

		public boolean isUserNamed()
		{
			return true;
		}

		public Role getRole()
		{
			return USER_PARTION_ROLE;
		}

		public boolean isPrimaryNamer()
		{
			return true;
		}

		public ConfigFileGroupDefinition getRecursiveDefinition()
		{
			return this;
		}
	}


	public interface Role
	{
		RoleType getRoleType();
		Class getDefinitionClass();
		boolean isSemanticallySignificant();
	}


	/**
	 * Equality and hash use only the wrapped class, so two roles for the same class are equal.
	 * hashCode needs a non-null class; SystemNamed creates this role only when its class is not
	 * null.
	 */
	public static class InfoTypeRole implements Role
	{
		private Class _clazz;

		InfoTypeRole(Class generalDadClass)
		{
			_clazz = generalDadClass;
		}

		public boolean equals(Object other)
		{
			return other instanceof InfoTypeRole && ((InfoTypeRole)other)._clazz.equals(_clazz);
		}

		public int hashCode()
		{
			return _clazz.hashCode();
		}

		public RoleType getRoleType()
		{
			return RoleType.DEFINITION_TYPE;
		}

		public Class getDefinitionClass()
		{
			return _clazz;
		}

		public boolean isSemanticallySignificant()
		{
			return true;
		}
	}


	/**
	 * The wrapped class is never null here because InfoInstanceDefinition rejects a null class
	 * before building this role.
	 */
	public static class InfoNameRole implements Role
	{
		private Class _clazz;

		InfoNameRole(Class dadClass)
		{
			_clazz = dadClass;
		}

		public boolean equals(Object other)
		{
			return other instanceof InfoNameRole && ((InfoNameRole)other)._clazz.equals(_clazz);
		}

		public int hashCode()
		{
			return _clazz.hashCode();
		}

		public RoleType getRoleType()
		{
			return RoleType.DEFINITION_NAME;
		}

		public Class getDefinitionClass()
		{
			return _clazz;
		}

		public boolean isSemanticallySignificant()
		{
			return true;
		}
	}



	/**
	 * The two partition roles are anonymous singletons with identity equality, no definition
	 * class, and they are not semantically significant.
	 */
	private static final Role USER_PARTION_ROLE = new Role()
	{
		public RoleType getRoleType()
		{
			return RoleType.USER_PARTITION;
		}

		public Class getDefinitionClass()
		{
			return null;
		}

		public boolean isSemanticallySignificant()
		{
			return false;
		}
	};

	private static final Role SYSTEM_PARTITION_ROLE = new Role()
	{
		public RoleType getRoleType()
		{
			return RoleType.SYSTEM_PARTITION;
		}

		public Class getDefinitionClass()
		{
			return null;
		}

		public boolean isSemanticallySignificant()
		{
			return false;
		}
	};

}
