/*
 * Collects the XML namespaces reached from one message, keyed by namespace URI in the order they
 * are first seen. Each URI keeps a derived prefix, the child name that led to it and the message
 * definition groups found under it. addChildrenNamespacesUris opens the message's config file,
 * walks its component definition tree and records, through addMdg, the group behind each
 * namespaced child. The getters then read the map back by URI or by prefix.
 */
package com.ellaria.translator.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.GroupReference;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentType;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.TypeDefinition;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.util.NestedMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class NamespacesMap {
	
	private static final String REQUEST_PAYLOAD = "RequestPayload";

	/**
	 * Insertion-ordered, so iteration follows the order in which URIs were first added; this
	 * covers getPrefixMdg's search and the map returned by getMdgs().
	 */
	private final Map<String, NamespaceData> namespaces = new LinkedHashMap<>();

	/**
	 * Only the first call for a URI sets its prefix and message name; later calls for the same URI
	 * keep those values and only add the group to its set.
	 */
	public void addMdg(final String uri, final String prefix, final MessageDefinitionGroup mdg, final String messageName) {
		this.namespaces.computeIfAbsent(uri, v -> new NamespaceData(prefix, messageName));
		this.namespaces.get(uri).addMdg(mdg);
	}

	/**
	 * Looks the message up in the message definitions group, then in components, then in component
	 * types, and stops at the first lookup that finds and walks a matching object.
	 */
	public void addChildrenNamespacesUris(final MessageDefinitionGroup mdg, final String messageName) {
		final ConfigFileGroup cfGroup = ConfigFileGroup.configFileGroupForPropertiesObject(mdg);
		if (!addChildrenNamespacesUris(cfGroup, GroupName.MESSAGE_DEFINITIONS.toString(), messageName)) {
			if (!addChildrenNamespacesUris(cfGroup, GroupName.COMPONENTS.toString(), messageName)) {
				addChildrenNamespacesUris(cfGroup, GroupName.COMPONENT_TYPES.toString(), messageName);
			}
		}
	}

	/**
	 * Returns true only when a config file exists under the joined key and its object is a message
	 * definition with a component definition, a named component or a named component type; in
	 * every other case it returns false, so the caller tries the next group.
	 */
	private boolean addChildrenNamespacesUris(final ConfigFileGroup cfGroup, final String groupName, final String messageName) {
		final ConfigFile cf = (ConfigFile) cfGroup.get(NestedMap.joinKeys(groupName, messageName));
		if (cf != null) {
			cf.openWithoutListening(null);
			var co = cf.getObject();
			// Runs before the walk, which follows this object's references to other config files.
			co.instantiateAllReferences();
			if (co instanceof MessageDefinition) {
				final ComponentDefinition componentDefinition = ((MessageDefinition)co).dgetComponentDefinition();
				if (componentDefinition != null) {
					addChildNamespaceUris(componentDefinition);
					return true;
				}
			} else if (co instanceof NamedComponent) {
				addChildNamespaceUris((NamedComponent) co);
				return true;
			} else if (co instanceof NamedComponentType) {
				addChildNamespaceUris((NamedComponentType) co);
				return true;
			}
			cf.closeWithoutListening(null);
		}
		return false;
	}

	private void addChildNamespaceUris(final ComponentDefinition componentDefinition) {
		final TypeSpecification typeSpecification = componentDefinition.getTypeSpecification();
		if (typeSpecification != null) {
			// Inline complex content children are walked first; a missing type definition, complex
			// content or child list becomes an empty list instead of a null.
			Optional.ofNullable(typeSpecification.getTypeDefinition()).map(TypeDefinition::getComplexContent).map(ComplexContentType::getChildren)
					.orElse(Collections.emptyList()).forEach(this::addChildNamespaceUris);
			// A named type is followed to the object of its referenced config file, and that
			// object is walked only if it is a named component type.
			Optional<ConfigObject> configObject = Optional.ofNullable(typeSpecification.getNamedType()).map(NamedType::getTypeReference)
					.map(SmartReference::getConfigFile).map(ConfigFile::getObject).filter(NamedComponentType.class::isInstance);
			configObject.ifPresent(object -> addChildNamespaceUris((NamedComponentType) object));
		}
	}

	private void addChildNamespaceUris(final ChildType child) {
		final ComponentDefinition componentDefinition = child.dgetComponentDefinition();
		// Children named BusAppHeader or RequestPayload are not registered themselves; their
		// definitions are walked recursively, so the namespaces nested inside them are collected.
		if (componentDefinition != null && (child.getName().strequals("BusAppHeader") || child.getName().strequals(REQUEST_PAYLOAD))) {
			addChildNamespaceUris(componentDefinition);
		} else if (componentDefinition instanceof NamedComponent) {
			final NamedComponent namedComponent = (NamedComponent) componentDefinition;
			final String uri = namedComponent.getNamespaceURI();
			// A named component without a namespace URI is skipped. Otherwise the group its group
			// reference points to is added under that URI, with a prefix derived from the URI and
			// the child's local name as message name; such children are not descended into.
			if (uri != null) {
				final Optional<ConfigObject> configObject = Optional.ofNullable(namedComponent.getGroupReference()).map(GroupReference::getConfigFile)
						.map(ConfigFile::getObject).filter(MessageDefinitionGroup.class::isInstance);
				configObject.ifPresent(object -> addMdg(uri, getNamespacePrefix(uri), (MessageDefinitionGroup) object, child.getName().getLocalName()));
			}
		}
	}

	public String getMessageName(final String uri) {
		return this.namespaces.containsKey(uri) ? this.namespaces.get(uri).getMessageName() : null;
	}

	public Set<MessageDefinitionGroup> getMdgs(final String uri) {
		return this.namespaces.containsKey(uri) ? this.namespaces.get(uri).getMdgs() : null;
	}

	public String getPrefix(final String uri) {
		return this.namespaces.containsKey(uri) ? this.namespaces.get(uri).getPrefix() : null;
	}

	/**
	 * Returns the first group, in insertion order, of a namespace that has this prefix, or null if
	 * none has it. The set is never empty here, because NamespaceData is created only in addMdg,
	 * which adds a group straight away.
	 */
	public MessageDefinitionGroup getPrefixMdg(final String prefix) {
		return this.namespaces.values().stream()
				.filter( data -> data.hasPrefix(prefix))
				.findAny().map(data -> data.getMdgs().iterator().next()).orElse(null);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, NamespaceData> getMdgs() {
		return this.namespaces;
	}

	/**
	 * Per-URI entry: its prefix and message name are fixed at creation, and its group set keeps
	 * each group once, in first-added order.
	 */
	public static class NamespaceData {

		private final String prefix;
		private final String messageName;
		private final Set<MessageDefinitionGroup> mdgs = new LinkedHashSet<>();

		private NamespaceData(final String prefix, final String messageName) {
			this.prefix = prefix;
            this.messageName = messageName;
		}

		protected boolean hasPrefix(final String prefix) {
			// An entry whose prefix is null never matches, not even a null argument.
			return this.prefix != null && this.prefix.equals(prefix);
		}

		private void addMdg(final MessageDefinitionGroup mdg) {
			this.mdgs.add(mdg);
		}

		public String getPrefix() {
			return this.prefix;
		}

        public String getMessageName() {
            return messageName;
        }

		public Set<MessageDefinitionGroup> getMdgs() {
			return this.mdgs;
		}
	}

    /**
     * Takes the text after the last colon, or the whole URI when there is no colon or the colon is
     * the last character, then strips leading non-letters; for example, urn:a:12head gives 12head
     * and then head.
     */
    private static String getNamespacePrefix(String uri) {
        int i = uri.lastIndexOf(":");
        String prefix = (uri.length() > (i + 1)) ? uri.substring(i + 1) : uri;
        return validatePrefix(prefix);
    }

    private static String validatePrefix(String prefix) {
        // Drops the first character while more than one remains and it is not a letter, so a
        // prefix made only of non-letters ends as its last character; for example, 123 becomes 3.
        if (prefix.length() > 1) {
            return Character.isLetter(prefix.charAt(0)) ? prefix : validatePrefix(prefix.substring(1));
        }
        return prefix;
    }
}
