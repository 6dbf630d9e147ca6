package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.dad.smartreferences.MDGRelatedReference;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;
import com.zenvavio.w3c.xmlschema.ComponentScope;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Represents a type override node.  That is, it acts like the element declaration
 * that this node was overridden from but uses a different (derived) complex type
 * definition than the declared base type as declared or inherited.
 */
public class TypeOverriddenDadNode extends OverriddenDadNode implements SchemaComponentsDadNode
{
	/**
	 * Resolves a type name, optionally written as prefix:localName, to the named complex type and
	 * wraps baseNode in an override of that type. A prefix is looked up among the namespace
	 * references of the group that defines the root node; an unknown prefix throws
	 * ReferenceResolutionException.
	 */
	static final public TypeOverriddenDadNode getTODN( DadNode baseNode, String transformerTypeName )
		throws ReferenceResolutionException
	{
		// get the namespace name for the typeName, if any,
		// from the scope of the MessageDefinitionGroup that defines the root node.
		NamedComponentType baseNct = baseNode.dgetDefiningNamedComponentType();
		if ( baseNct == null )
			throw new ReferenceResolutionException( "Type override cannot be used unless node uses a named type" );

		// The root is the defining named component when there is one, so a nested descendant node
		// resolves names in the scope of its top-level declaration, not its own.
		NamedComponent baseNc = baseNode.dgetDefiningNamedComponent();
		DadNode nodeForRoot = (baseNc != null)  ?  (DadNode)baseNc  :  baseNode;
		MessageDefinitionGroup rootGroup = nodeForRoot.getDefiningGroup();
		Name overrideName = new Name( transformerTypeName );
		MessageDefinitionGroup mdgOfOverride;
		String overrideLocalName;
		// With no prefix, the type is looked up in the root's own group and the whole string is
		// used as the local name.
		if ( overrideName.getNamespaceName() == null ) {
			mdgOfOverride = rootGroup;
			overrideLocalName = transformerTypeName;
		} else {
			mdgOfOverride = rootGroup.dgetMdgForNSPrefix( overrideName.getNamespaceName() );
			if ( mdgOfOverride == null ) {
				throw new ReferenceResolutionException( "MessageDefinitionGroup " + rootGroup.getName()
				                                      + " has no namespace reference with prefix  " + overrideName.getNamespaceName() );
			}
			overrideLocalName = overrideName.getLocalName();
		}

		return getTODN( baseNode, overrideLocalName, mdgOfOverride, nodeForRoot );
	}


	/**
	 * Finds or creates the override of baseNode's named type by the type called overrideLocalName
	 * in mdgOfOverride. rootNode supplies the scope for ad hoc resolution when no cached override
	 * exists.
	 */
	static final public TypeOverriddenDadNode getTODN
		( DadNode baseNode, String overrideLocalName, MessageDefinitionGroup mdgOfOverride, DadNode rootNode )
			throws ReferenceResolutionException
	{
		NamedComponentType baseNct = baseNode.dgetDefiningNamedComponentType();
		if ( baseNct == null )
			throw new ReferenceResolutionException( "Type override cannot be used unless node uses a named type" );

		// A group that is not backed by a config file group cannot hold component types, so it is
		// rejected outright instead of failing later.
		ConfigFileGroup cfg = ConfigFileGroup.configFileGroupForPropertiesObject( mdgOfOverride );
		if ( cfg == null )
			throw new IllegalArgumentException( "Invalid MDG " + mdgOfOverride );
		cfg = (ConfigFileGroup)cfg.get( GroupName.COMPONENT_TYPES );
		ConfigFile cf = cfg.configFileForName( overrideLocalName );

		// Reuses an override already cached on the base type for this config file; null means none
		// has been made yet.
		NamedComponentType override = (NamedComponentType)baseNct.dgetNodeForOverride( cf );
		if ( override == null ) {
			// since there was no override already in the cache,
			// need an ad hoc manager to look for the new one.
			// To create or retrieve an AdHocReferencesManager on an ad hoc MessageDefinitionGroup,
			// use the root node that was directly specified
			// by the transformer node,
			// not baseNode which might be a descendant.
			try {
				AdHocReferencesManager adhrm = DadNodeUtils.getAdHocReferencesManager( rootNode );
				MessageDefinitionGroup rootMDG = rootNode.getDefiningGroup();
				String nameFromRootPerspective;
				// The name handed to the ad hoc manager must be written as seen from the root's
				// group: bare when the groups match, otherwise qualified with the root's prefix
				// for mdgOfOverride, for example "ns1:Address".
				if ( rootMDG == mdgOfOverride ) {
					// just use the local name.
					nameFromRootPerspective = overrideLocalName;
				} else {
					// get the prefix for the mdg from the root's scope.
					String prefix = rootMDG.dgetNSPrefix( mdgOfOverride );
					if ( prefix == null ) {
						throw new ReferenceResolutionException
							( "MessageDefinitionGroup " + rootMDG.getName()
							+ " has no namespace reference to MessageDefinitionGroup " + mdgOfOverride.getName() );
					}
					nameFromRootPerspective = prefix + ':' + overrideLocalName;
				}

				override = adhrm.resolveComponentTypeName( nameFromRootPerspective );
			} catch ( ReferenceResolutionException ex ) {
				throw new ReferenceResolutionException( "Can't resolve " + overrideLocalName + " - " + ex.getMessage() );
			}
		}

		return new TypeOverriddenDadNode( baseNode, override );
	}


	/**
	 * Basic constructor method.  If the baseNode is itself a TypeOverriddenDadNode,
	 * its own base node is used instead.
	 * The overridingType must derive from the effective type of the baseNode;
	 * otherwise a validity failure is recorded.
	 * @param baseNode element declaration node to which type override is being applied
	 * @param overridingType named complex type that derives from baseNode's effective type
	 */
	public TypeOverriddenDadNode( DadNode baseNode, NamedComponentType overridingType )
		throws IllegalBaseNodeException
	{
		// Overrides are never nested: an override of an override keeps the innermost declared node
		// as its base, so equals and hashCode compare against the same base.
		super( overridingType );
		if ( baseNode instanceof TypeOverriddenDadNode )
			_baseNode = ((TypeOverriddenDadNode)baseNode).getBaseNode();
		else
			_baseNode = baseNode;
		_overridingType = overridingType;
		assert( _baseNode != null );
		assert( overridingType != null );
		// Only schema-equivalent values 0 and 11 are accepted as element-like; anything else
		// throws IllegalBaseNodeException before any derivation checks run.
		int tse = _baseNode.getSchemaEquivalentAsInt();
		// the base node must be element-like
		if ( tse != SchemaEquivalent.ELEMENT  &&  tse != SchemaEquivalent.TYPE )
			throw new IllegalBaseNodeException
				( "baseNode " + _baseNode.getName() + " is not an ELEMENT" );

		// Derivation problems do not throw. The first problem found is kept as a cvc-elt validity
		// failure, and the node is still built.
		String errorMessage = null;
		ComponentDefinition cd = _baseNode.dgetComponentDefinition();
		XmlBlock disallowedSubstitutions = ( cd != null )  ?  cd.getEffectiveXmlBlock()  :  XmlBlock.NONE;
		TypeDefinitionComponent tdc = overridingType.getTypeDefinitionComponent();
		ComponentDerivation derivation = tdc.getDerivationMethod();
		// The element's own block value is checked first; when it blocks the derivation method,
		// the type checks below are skipped.
		if ( disallowedSubstitutions.contains(derivation) ) {
			errorMessage = derivation + " is disallowed by block value of " + _baseNode.getName();
		} else {
			// get type spec from declared value, *not* override
			TypeSpecification baseTS = _baseNode.getEffectiveTypeSpecification();
			DadNode baseTSDad = ComponentDefinition.getDadNode( baseTS );
			// An anonymous declared type has no name to derive from, so no override of it is
			// allowed.
			if ( ! ( baseTSDad instanceof NamedComponentType ) ) {
				errorMessage = overridingType.getName() + " cannot override an anonymous type ";
			} else {
				NamedComponentType baseNct = (NamedComponentType)baseTSDad;
				if ( baseNct == overridingType ) {
					errorMessage = "Overriding type is the same as the base type";
				} else if ( baseNct.dgetComplexContent( DadNode.RUNTIME_TREE ) != null ) {
					XmlBlock prohibitedSubstitutions = baseNct.getEffectiveXmlBlock();
					if ( prohibitedSubstitutions.contains(derivation) ) {
						errorMessage = derivation + " is prohibited by block value of " + baseNct.getName();
					}
				}
				// Runs only when no earlier error was recorded, so the message kept is always the
				// first failure found.
				if ( errorMessage == null  &&  ! overridingType.getTypeSpecification().isDerivedFrom(baseTS) ) {
					errorMessage = overridingType.getName() + " is not derived from " + baseNct.getName();
				}
			}
		}

		if ( errorMessage != null ) {
			String paragraph = SchemaValidityFailure.getDefaultParagraph("cvc-elt") + ", paragraph 4";
			_validityFailure = new SchemaValidityFailure( "cvc-elt", errorMessage, paragraph );
		}
	}


	/**
	 * Name of the overriding type as written from the base node's group, which may include a
	 * namespace prefix.
	 */
	public String getOverrideName()
	{
		return MDGRelatedReference.getNameStringForReferee( _baseNode.getDefiningGroup(), _overridingType );
	}


	public NamedComponentDefinition getOverridingDefinition()
	{
		return getOverridingType();
	}


	public SchemaValidityFailure getValidityFailure()
	{
		return _validityFailure;
	}


	public NamedComponentType getOverridingType()
	{
		return _overridingType;
	}


	/**
	 * Two overrides are equal when both the base node and the overriding type match.
	 */
	public boolean equals( Object o )
	{
		if ( o instanceof TypeOverriddenDadNode ) {
			TypeOverriddenDadNode other = (TypeOverriddenDadNode)o;
			return other.getBaseNode().equals( this.getBaseNode() )  &&
			       other.getOverridingType().equals( this.getOverridingType() );
		} else
			return false;
	}


	/**
	 * Hashes only the base node, so this stays consistent with equals, which also requires the
	 * base nodes to match.
	 */
	public int hashCode()
	{
		return getBaseNode().hashCode();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 * @return name
	 */
	public String getNameAndTag()
	{
		return _baseNode.getNameAndTag();
	}


	public ConfigObject getDefiningConfigObject()
	{
		return _baseNode.getDefiningConfigObject();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 * @return xml name
	 */
	public String getXMLName()
	{
		return _baseNode.getXMLName();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 * @return schemaequivalent
	 */
	public int getSchemaEquivalentAsInt()
	{
		return _baseNode.getSchemaEquivalentAsInt();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 * @return nillable or not
	 */
	public boolean isNillable()
	{
		return _baseNode.isNillable();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 * @return MessageDefinitionGroup
	 */
	public MessageDefinitionGroup getDefiningGroup()
	{
		return _baseNode.getDefiningGroup();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 * @return namespacename
	 */
	public String getNamespaceURI()
	{
		return _baseNode.getNamespaceURI();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 * @return defaultvalue
	 */
	public DefaultValue getDefaultValue()
	{
		return _baseNode.getDefaultValue();
	}


	public ComponentDefinition dgetComponentDefinition()
	{
		return _baseNode.dgetComponentDefinition();
	}


	public NamedComponent dgetDefiningNamedComponent()
	{
		return _baseNode.dgetDefiningNamedComponent();
	}


	public String dgetDescriptionString()
	{
		return _baseNode.dgetDescriptionString();
	}


	/**
	 * Returns result of calling same method on declared node (base node), with no
	 * adjustment for the override.
	 */
	public boolean useQualifiedXMLName()
	{
		return _baseNode.useQualifiedXMLName();
	}


	////////////////////////////////////////////////////////////////////////////////
	// Implementation of SchemaComponentsDadNode:
	//
	public AttributeDeclarationComponent getAttributeDeclarationComponent()
	{
		throw new UnsupportedOperationException();
	}


	/**
	 * Returns ElementDeclaration component only if associated with a SchemaComponentsDadNode.
	 * @return the component or null
	 */
	public ElementDeclarationComponent getElementDeclarationComponent()
	{
		// The wrapper reads the base declaration in its constructor, so it is built only when the
		// base node can supply one; otherwise null is returned.
		if ( _baseNode instanceof SchemaComponentsDadNode )
			return new MyElementDeclarationComponent();
		else
			return null;
	}


	/**
	 * Not supported for a type override node.
	 */
	public AttributeUseComponent getAttributeUseComponent( boolean returnIfProhibited )
	{
		throw new UnsupportedOperationException();
	}


	/**
	 * Returns attributes defined in the overriding type, plus those defined
	 * in any TypeSpecification from which it derives.
	 */
	public Object getAttributeNodes()
	{
		return _overridingType.getAttributeNodes();
	}


	/**
	 * Returns the defaultable attributes of the overriding type.
	 */
	public Object getDefaultableDomAttributes()
	{
		return _overridingType.getDefaultableDomAttributes();
	}


	/**
	 * Returns whether the overriding type has an attribute wildcard.
	 */
	public boolean hasAttributeWildcard()
	{
		return _overridingType.hasAttributeWildcard();
	}


	/**
	 * Returns true if there are any text nodes allowed.
	 */
	public boolean hasText()
	{
		return _overridingType.hasText();
	}


	/**
	 * Returns true if there are any child element nodes allowed
	 * by the overriding type.
	 */
	public boolean hasChildElements()
	{
		return _overridingType.hasChildElements();
	}


	/**
	 * Like an xsi:type override, this class provides a fully-implemented
	 * ElementDeclarationComponent overridden basically only by the
	 * TypeDefinitionComponent.
	 */
	private class MyElementDeclarationComponent implements ElementDeclarationComponent
	{
		/**
		 * Takes the base declaration once, when it is built; every member except the type
		 * definition is delegated to it.
		 */
		MyElementDeclarationComponent()
		{
			_base = ((SchemaComponentsDadNode)_baseNode).getElementDeclarationComponent();
		}


		public ComponentBlockValues getDisallowedSubstitutions()
		{
			return _base.getDisallowedSubstitutions();
		}


		public String getName()
		{
			return _base.getName();
		}


		public ComponentScope getScope()
		{
			return _base.getScope();
		}


		public ElementDeclarationComponent getSubstitutionGroupAffiliation()
		{
			return _base.getSubstitutionGroupAffiliation();
		}


		public ComponentBlockValues getSubstitutionGroupExclusions()
		{
			return _base.getSubstitutionGroupExclusions();
		}


		public String getTargetNamespace()
		{
			return _base.getTargetNamespace();
		}


		/**
		 * The one member that differs from the declared element: the type comes from the override.
		 */
		public TypeDefinitionComponent getTypeDefinition()
		{
			return _overridingType.getTypeDefinitionComponent();
		}


		public ComponentValueConstraint getValueConstraint()
		{
			return _base.getValueConstraint();
		}


		public boolean isAbstract()
		{
			return _base.isAbstract();
		}


		public boolean isNillable()
		{
			return _base.isNillable();
		}


		public void serialize( ExportSerializer sz )
		{
			serialize( sz, null );
		}


		/**
		 * Serialization is not supported, and the one-argument form above also ends up here.
		 */
		public void serialize( ExportSerializer sz, AttributesImpl atts )
		{
			throw new UnsupportedOperationException();
		}

		ElementDeclarationComponent _base;
	}


	private NamedComponentType _overridingType;

	private SchemaValidityFailure _validityFailure;
}
