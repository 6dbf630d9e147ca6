package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.dad.DefinitionGroup;

/**
 * A <code>SmartReference</code> which takes a namespace prefix into account
 * when resolving the file reference.
 */
public abstract class NamespaceRelatedReference extends SmartReference {

	protected NamespaceRelatedReference(ConfigObject owner, String nameString) {
		super(owner, nameString);
	}


	/**
	 * @return the name of the folder within the group where the
	 * definitions are to be found.
	 */
	public abstract String getFolderName();

	@Override
	public ConfigFile configFileForName() {
		String folder = getFolderName();
		ConfigObject co = getContainingObject();
		// An object outside any DefinitionGroup cannot resolve a reference, so this gives null.
		DefinitionGroup dg = DefinitionGroup.getGroupForObject(co);
		if (dg == null) {
			return null;
		}
		return configFileForName(dg, dg, folder, getNamespaceName(), getLocalName());
	}

	/**
	 * @param dadGroup - the group used both for namespaces and for unqualified names
	 * @param folderName
	 * @param namespacePrefix
	 * @param localName
	 * @return the matching <code>ConfigFile</code>, or <code>null</code> if not found.
	 */
	public static ConfigFile configFileForName(GroupPropertiesObject dadGroup, String folderName
			, String namespacePrefix, String localName) {
		return configFileForName(dadGroup, dadGroup, folderName, namespacePrefix, localName);
	}
	
	/**
	 * @param groupForNamespaces - the group whose namespace prefixes are used
	 * @param groupForUnqualified - the group used when there is no prefix
	 * @param folderName - the category of interest
	 * @param namespacePrefix
	 * @param localName
	 * @return the matching <code>ConfigFile</code>, or <code>null</code> if not found.
	 */
	public static ConfigFile configFileForName(GroupPropertiesObject groupForNamespaces
			, GroupPropertiesObject groupForUnqualified
			, String folderName
			, String namespacePrefix, String localName) {
		if (groupForNamespaces == null) {
			return null;
		}
		GroupPropertiesObject dadGroup;
		if (namespacePrefix != null) {
			// A prefix the group does not declare gives null, not a fallback to the unqualified
			// group.
			dadGroup = groupForNamespaces.getGroupForPrefix(namespacePrefix);
			if (dadGroup == null) {
				return null;
			}
		}
		else {
			// No prefix: resolve in the group for unqualified names
			dadGroup = groupForUnqualified;
		}
		// The cast requires the group to be a ConfigObject.
		ConfigFileGroup cfgGroup = ConfigFileGroup.configFileGroupForPropertiesObject((ConfigObject) dadGroup);
		if (cfgGroup == null) {
			return null;
		}
		// Any null along the way means not found; callers must handle null, not an exception.
		ConfigFileGroup types = (ConfigFileGroup) cfgGroup.getBranch(folderName);
		if (types == null) {
			return null; // no such folder in the group
		}
		return types.configFileForName(localName);
	}

	/**
	 * Return the string used to name the reference to the supplied `referee`
	 * from the `owner` object, taking into account namespaces.
	 * @param owner - the object referring to the `referee`
	 * @param referee - the file being referred to.
	 * @return the name of the referee, qualified with a namespace prefix if needed.
	 * @throws IllegalArgumentException if either the referee or the owner has no
	 * related DefinitionGroup.
	 * @throws UnreferenceableConfigFileException if there is no relationship
	 * from the `owner` to the `referee`.
	 */
	public static String getNameStringForFile(ConfigObject owner, ConfigFile referee) {
		ConfigFileGroup refereesCfg =
			ConfigFileGroup.getAncestorWithPropertiesClass(referee, DefinitionGroup.class);
		if (refereesCfg == null) {
			throw new IllegalArgumentException("Cannot create NamespaceRelatedReference for ConfigFile which "
					+ "does not belong to DG");
		}
		DefinitionGroup ownersDadDg = DefinitionGroup.getGroupForObject(owner);
		if (ownersDadDg == null) {
			throw new IllegalArgumentException("Cannot create NamespaceRelatedReference - containing object "
					+ "has no related DG");
		}
		ConfigFileGroup parent = (ConfigFileGroup) referee.getParent();
		ConfigFileGroupDefinition.InheritanceLevel inheritFrom = 
			parent.getDefinition().getInheritFromLevel();
		return qualifyName(referee.getRelativeName(), refereesCfg, ownersDadDg, inheritFrom);
	}

	/**
	 * Find a name which permits the referee passed to be found from the ownersDadDg.
	 * @param unqualifiedName - the unqualified name of the referee.
	 * @param refereesCfg - the <code>ConfigFileGroup</code> of the intended referee.
	 * @param ownersDadDg
	 * @param inheritFrom - the visibility level.
	 * @return the name, unqualified if the referee's group is reachable directly,
	 * otherwise prefixed with a namespace prefix.
	 * @throws UnreferenceableConfigFileException if no such name can be found.
	 */
	protected static String qualifyName(
			String unqualifiedName, ConfigFileGroup refereesCfg,
			DefinitionGroup ownersDadDg,
			ConfigFileGroupDefinition.InheritanceLevel inheritFrom) {
		String name = null;
		// A directly reachable group wins over any prefix, so the shortest name is used.
		if (isGroupAncestor(ownersDadDg, refereesCfg, inheritFrom)) {
			name = unqualifiedName;
		}
		else {
			int namespaceCount = ownersDadDg.getEffectiveNamespaceReferenceCount();
			// Namespaces are tried in order and the first reaching the referee supplies the
			// prefix, e.g. prefix "ns" and name "a" give "ns:a".
			for (int i = 0; i < namespaceCount; i++) {
				DefinitionGroup nGroup = (DefinitionGroup) 
					ownersDadDg.getEffectiveNamespaceReference(i).getGroupReference().getObject();
				if (isGroupAncestor(nGroup, refereesCfg, inheritFrom)) {
					name =
						ownersDadDg.getEffectiveNamespaceReference(i).getNamespacePrefix() + ":" + unqualifiedName;
					break;
				}
			}
		}
		if (name == null) {
			throw new UnreferenceableConfigFileException("Cannot create NamespaceRelatedReference "
					+ "- there is no relationship from DG '" + ownersDadDg.getName() + 
					"' to '" + refereesCfg.getRelativeName() + "'");
		}
		return name;
	}

	/**
	 * @param group1Properties - properties of a DG or NS which purports to
	 * be an ancestor.
	 * @param group2 - the group which might actually be the ancestor.
	 * @param inheritFrom - the visibility level.
	 * @return `true` if `group2` is globally visible, or is the group for
	 * `group1Properties` or reachable along its base-group chain.
	 */
	private static boolean isGroupAncestor(
			ConfigObject group1Properties, ConfigFileGroup group2, ConfigFileGroupDefinition.InheritanceLevel inheritFrom) {
		// A globally provided group is reachable from anywhere, provided its level meets
		// inheritFrom.
		if (group2.getDefinition().getInheritanceProvisionLevel() == 
			ConfigFileGroupDefinition.InheritanceLevel.GLOBAL && isSignificantAncestor(group2, inheritFrom)) {
			return true;
		}
		ConfigFileGroup candidate = ConfigFileGroup.configFileGroupForPropertiesObject(
				group1Properties);
		if (candidate == group2) {
			return true;
		}
		else if (candidate == null) {
			return false;
		}
		// Walk the base groups while they provide sufficient visibility
		for (candidate = candidate.getBaseGroup();
			candidate != null && isSignificantAncestor(candidate, inheritFrom);
			candidate = candidate.getBaseGroup()) {
				if (candidate == group2) {
					return true;
				}
		}
		return false;
	}

	/** 
	 * @param cfg - a GroupDefinition in an inheritance chain
	 * @param inheritFrom - visibility level at or beyond which inheritance
	 * can occur.
	 * @return `true` if level at which `cfg` provides visibility is
	 * at or beyond the level specified by `inheritFrom`.
	 */
	private static boolean isSignificantAncestor(
			ConfigFileGroup cfg, ConfigFileGroupDefinition.InheritanceLevel inheritFrom) {
		// Depends on the declaration order of InheritanceLevel: later constants mean wider
		// visibility.
		return cfg.getDefinition().getInheritanceProvisionLevel().ordinal() >=
		inheritFrom.ordinal();
	}

	/**
	 * An Exception thrown when a name cannot be found to reference a
	 * file from another.
	 *
	 */
	public static class UnreferenceableConfigFileException extends ForeseenRuntimeException {

		public UnreferenceableConfigFileException(String message) {
			super(message);
		}

	}

}
