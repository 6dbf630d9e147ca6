package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DefinedInConfigFile;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.w3c.xmlschema.components.AttributeDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.AttributeUseCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.ElementDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.util.StringUtils;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ChildRestrictionShadow1 interface, which manifests as an element or attribute
 * 'shadowing' a non-XSD inheritance from some base schema, whose type has been redefined, or
 * which is part of a complexContent restriction somewhere in the type hierarchy of a
 * complexType element.
 */
public class NonXsdShadow extends ChildRestrictionShadow
  implements HasDescription
{
  private static final Logger LOGGER = LoggerFactory.getLogger( NonXsdShadow.class);

  private BusinessObjectType _bot;
  private String _effectiveBotName;
  private ChildRestriction _restriction;
  private DadNode _base;
  private DomChildren _domChildren;
  private PlaceholderPropertySet _placeholderPropertySet = new MyPlaceholderPropertySet();


  /**
   * Construct a ChildRestrictionShadow1.
   * @param owningNamedType The complexType within which the ChildRestrictionShadow1 is defined.
   * @throws IllegalArgumentException if owningNamedType has no ComplexTypeRestriction
   */
  NonXsdShadow( NamedType owningNamedType)
  {
    super( owningNamedType);
    if (getComplexTypeRestriction() == null)
    {
      throw new IllegalArgumentException( "ChildRestrictionShadow1" +
        " must belong to NamedType with ComplexTypeRestriction");
    }
  }

  /**
   * Returns the defining group of a named component definition, otherwise that of the
   * owning NamedType's node.
   */
  @Override
  public MessageDefinitionGroup getDefiningGroup()
  {
    ComponentDefinition cd = dgetComponentDefinition();
    if (cd instanceof NamedComponent) return (cd.getDefiningGroup());
    DadNode parent = ComponentDefinition.getDadNode( _owningNamedType);
    return (parent == null) ? null : parent.getDefiningGroup();
  }

  @Override
  public String getNameAndTag()
  {
    DadNode dn = getUnderlyingDefinition();
    return ( dn != null) ? dn.getNameAndTag() : getName().toString();
  }

  /**
   * Returns either the base DadNode's name, or the name in restriction,
   * if set.
   */
  @Override
  public Name getName()
  {
    DadNode dn = getUnderlyingDefinition();
    // With no underlying definition, the restriction's child path serves as the name, and "null"
    // is used when there is no restriction either.
    return ( dn != null) ? dn.getName() :
      (_restriction != null) ? new Name( _restriction.getChildPath()) : new Name( "null");
  }

  /**
   * Returns true if the underlying DadNode has useQualifiedXMLName set to true
   */
  @Override
  public boolean useQualifiedXMLName()
  {
    DadNode dn = getUnderlyingDefinition();
    return ( dn != null && dn.useQualifiedXMLName());
  }

  /**
   * As the name of the element overrides the name of the type, the effective BOT
   * is the one assigned to the deepest definition.
   * @return the effective BusinessObjectType, which is the same as the defining BOT unless the
   * type of the child has been respecified
   */
  @Override
  public BusinessObjectType dgetBOT()
  {
    return _bot;
  }

  /**
   * Returns the effective BOT name of the base node.
   */
  @Override
  public String dgetDefinedBOTName()
  {
    DadNode dn = getBase();
    return (dn == null) ? null : dn.dgetEffectiveBOTName();
  }

  /**
   * As the BOT name of the element overrides the name of the type, the effective BOT name
   * is the one assigned to the deepest definition.
   * @return the effective BOT name, which is the same as the defining BOT unless the
   * type of the child has been respecified
   */
  @Override
  public String dgetEffectiveBOTName()
  {
    return _effectiveBotName;
  }

  /**
   * Returns the complexContent object for the requested case.
   */
  @Override
  public ComplexContentInterface dgetComplexContent( short usage)
  {
    // Usages 1 and 4 select the hiding-prohibited content model; every other value selects the
    // full one.
    return
      ( usage == DadNode.MAPPING_VIEW_TREE ||
        usage == DadNode.DEFINITION_TREE)
            ? _complexHidingProhibited : _complex;
  }

  @Override
  public ConfigObject getDefiningConfigObject()
  {
    // walk the shadow chain to find the first shadow with a restriction
    NonXsdShadow shadow = this;
    while (true)
    {
      // The first shadow in the chain that has its own restriction defines this node; if none
      // does, the question goes to the first non-shadow base.
      if (shadow._restriction != null) return shadow._restriction;
      if (shadow._base instanceof NonXsdShadow)
      {
        shadow = (NonXsdShadow) shadow._base;
      }
      else
      {
        break;
      }
    }
    return (shadow._base == null) ? null : shadow._base.getDefiningConfigObject();
  }

  @Override
  public FormatSpecifications dgetFormatSpecifications()
  {
    // A format specification in this restriction overrides the base one; with no restriction _base
    // must be set or this throws NullPointerException.
    return ((_restriction != null && _restriction.getFormatSpecifications() != null) ?
      _restriction.getFormatSpecifications() : _base.dgetFormatSpecifications());
  }

  /**
   * Delegates to the underlying definition; returns null if there is none.
   */
  @Override
  public NamedComponentType isVariantOf()
  {
    DadNode dn = getUnderlyingDefinition();
    return (dn == null) ? null : dn.isVariantOf();
  }

  /**
   * Returns the ComponentDefinition of the underlying definition.
   */
  @Override
  public ComponentDefinition dgetComponentDefinition()
  {
    DadNode u = getUnderlyingDefinition();
    return (u == null) ? null : u.dgetComponentDefinition();
  }

  @Override
  public NamedComponent dgetDefiningNamedComponent()
  {
    DadNode u = getUnderlyingDefinition();
    return (u == null) ? null : u.dgetDefiningNamedComponent();
  }

  @Override
  public boolean isEmptiable()
  {
    // Requires an underlying definition; a shadow whose base was never set throws
    // NullPointerException here and in the other methods that call getUnderlyingDefinition without
    // a null check.
    if ( getUnderlyingDefinition().isEmptiable())
    {
      return (DadNodeUtils.isEmptiable( this));
    }
    return false;
  }

  @Override
  public boolean isNillable()
  {
    DadNode u = getUnderlyingDefinition();
    return (u != null && u.isNillable());
  }

  @Override
  public String dgetDescriptionString()
  {
    if (_restriction != null && _restriction.getDescription() != null)
    {
      return _restriction.getDescription().toString();
    }
    else
    {
      return (getBase() == null) ? null : getBase().dgetDescriptionString();
    }
  }

  @Override
  public TypeSpecification getEffectiveTypeSpecification()
  {
    return getUnderlyingDefinition().getEffectiveTypeSpecification();
  }

  /**
   * Returns the type of object defining the child.
   */
  @Override
  public NamedComponentType dgetDefiningNamedComponentType()
  {
    return getUnderlyingDefinition().dgetDefiningNamedComponentType();
  }

  /**
   * Returns the type specification of the underlying definition.
   */
  @Override
  public TypeSpecification getDefinedTypeSpecification()
  {
    return getUnderlyingDefinition().getDefinedTypeSpecification();
  }

  /**
   * Delegates to base
   * @return schema equivalent as int
   */
  @Override
  public int getSchemaEquivalentAsInt()
  {
    DadNode u = getUnderlyingDefinition();
    return (u == null) ? SchemaEquivalent.ELEMENT : u.getSchemaEquivalentAsInt();
  }

  /**
   * @return the description element
   */
  @Override
  public Description getDescription()
  {
    String s = dgetDescriptionString();
    return (StringUtils.isBlank( s)) ? null : new Description( s);
  }

  /**
   * Sets the description for the child, or removes it if the description is null
   *
   * @param desc the value to set
   */
  @Override
  public void setDescription( Description desc, ConfigUpdater originator)
  {
    if (desc == null || StringUtils.isBlank( desc.toString()))
    {
      desc = null;
    }
    if (_restriction == null)
    {
      // Unlike the occurrence setters, the description path applies the ChildRestriction defaults
      // before setting the path.
      ChildRestriction cr = makeChildRestriction();
      cr.setDescription( desc, null);
      getComplexTypeRestriction().addChildRestriction( cr, originator);
    }
    else
    {
      _restriction.setDescription( desc, originator);
    }
  }

  /**
   * Returns true if amendments are possible to the namespace
   * and/or base elements of the FormatSpecifications.
   */
  @Override
  public boolean enableFormatSpecificationsAmendments()
  {
    NamedComponent nc = dgetDefiningNamedComponent();
    if ( nc != null)
    {
      if ( _owningNamedType.getComplexTypeRestriction().getVariant())
      {
        DadNode namespaceDeterminant = ComponentDefinition.getDadNode( _owningNamedType);
        String restrictedNamespace = (namespaceDeterminant == null) ? null :
          namespaceDeterminant.getNamespaceURI();
        String baseNamespace = nc.getNamespaceURI();

        int tse = nc.getSchemaEquivalentAsInt();
        // Namespace amendments are allowed for schema equivalents other than 0 and 1, or when the
        // base component has no namespace or shares the restricting type's namespace.
        return tse != SchemaEquivalent.ELEMENT && tse != SchemaEquivalent.ATTRIBUTE ||
          ( baseNamespace == null || baseNamespace.equals( restrictedNamespace));
      }
      else
      {
        return false;
      }
    }
    else
    {
      return true;
    }
  }

  @Override
  public boolean enableNameAmendments()
  {
    return false;
  }

  @Override
  public void setParserReference( String aName, ConfigUpdater originator)
  {
    FormatSpecifications fs = getOrCreateFormatSpecifications();
    fs.setParserReference( aName, originator);
    ensureFormatSpecificationsIsUpdated( fs, originator);
  }

  @Override
  public void setConverterReference( String aName, ConfigUpdater originator)
  {
    FormatSpecifications fs = getOrCreateFormatSpecifications();
    fs.setConverterReference( aName, originator);
    ensureFormatSpecificationsIsUpdated( fs, originator);
  }

  /**
   * A child may become a prohibition if it has minOccurs of 0,
   * or if its parent's compositor has the value 1.
   */
  @Override
  public boolean enableProhibitAction()
  {
    if (getMinOccurs().getValue() == 0)
    {
      return true;
    }
    else
    {
      Compositor compo = DadNodeUtils.dgetCompositor( getParentDadNode());
      if (compo != null && compo.asInt() == Compositor.CHOICE)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  @Override
  public DefinedInConfigFile doProhibitAction( ConfigUpdater originator)
  {
    setActualMax( new Occurrence( 0), originator);
    return this;
  }

  @Override
  public DefinedInConfigFile doAllowAction( ConfigUpdater originator)
  {
    setActualMax( null, originator);
    return this;
  }

  @Override
  public DefinedInConfigFile doDivergeAction( ConfigUpdater originator)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean enableConvergeAction()
  {
    // Convergence is offered when this node has a restriction that is needed or when any child
    // differs from its base.
    return _restriction != null && !_restriction.isUnnecessary() || childrenDifferFromBase();
  }

  @Override
  public DefinedInConfigFile doConvergeAction( ConfigUpdater originator)
  {
    // Converging removes this restriction and then converges each child shadow in one modal
    // update, opening the file for writing first and closing it afterwards only if it was not open
    // already.
    ConfigFile cf = getComplexTypeRestriction().getRootObject().getConfigFile();
    boolean requiresClose = false;
    if (cf != null)
    {
      if (!cf.isOpenForWrite())
      {
        cf.openWithoutListening( originator.getWriter());
        cf.openForWrite( originator.getWriter());
        requiresClose = true;
      }
      cf.beginModalUpdates();
    }
    if (_restriction != null)
    {
      getComplexTypeRestriction().removeChildRestriction( _restriction, originator);
    }
    // now check the children
    if (_complex != null)
    {
      for (int i = 0; i < _complex.dgetChildCount(); i++)
      {
        DadNode child = _complex.dgetChild( i);
        if (child instanceof ChildRestrictionShadow)
        {
          ChildRestrictionShadow crs = (ChildRestrictionShadow) child;
          // Children are only converged when they report a difference, so shadows that already
          // match their base are left alone.
          if (crs.enableConvergeAction())
          {
            crs.doConvergeAction( originator);
          }
        }
      }
    }
    if (cf != null)
    {
      cf.commitModalUpdates();
      if (requiresClose)
      {
        cf.revokeOpenForWrite( originator.getWriter());
        cf.closeWithoutListening( originator.getWriter());
      }
    }
    return this;
  }

  /**
   * Returns true if there are any differences with base.
   */
  @Override
  public boolean isDifferentFromBase()
  {
    return (_restriction != null && !_restriction.isUnnecessary());
  }

  @Override
  public boolean isProhibition()
  {
    return (getActualMax() != null && getActualMax().getValue() == 0);
  }

  @Override
  public PropertySet dgetPropertySet()
  {
    if (_restriction != null)
    {
      return _restriction.dgetPropertySet();
    }
    else
    {
      return _placeholderPropertySet;
    }
  }

  /**
   * Type respecification is never relevant for this shadow.
   */
  @Override
  public boolean typeRespecificationIsRelevant()
  {
    return false;
  }

  /**
   * Returns true If the type is respecified (value is meaningless if typeRespecificationIsRelevant() is false).
   */
  @Override
  public boolean typeIsRespecified()
  {
    return false;
  }

  /**
   * Sets the reSpecifyType flag.
   */
  @Override
  public void setRespecifyType( boolean value, ConfigUpdater originator)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean enableOccurrenceAmendments()
  {
    return true;
  }

  @Override
  public Occurrence getActualMax()
  {
    return (_restriction == null) ? null : _restriction.getMaxOccursRestriction();
  }

  @Override
  public void setActualMax( Occurrence max, ConfigUpdater originator)
  {
    if (_restriction == null)
    {
      ChildRestriction cr = new ChildRestriction();
      // A new restriction is created without an originator and registered once through
      // addChildRestriction, so only the addition is reported to the originator.
      cr.setChildPath( getPathString(), null);
      cr.setMaxOccursRestriction( max, null);
      getComplexTypeRestriction().addChildRestriction( cr, originator);
    }
    else
    {
      _restriction.setMaxOccursRestriction( max, originator);
    }
  }

  @Override
  public Occurrence getDefaultMax()
  {
    DadNode base = getBase();
    return (base == null) ? null : base.getMaxOccurs();
  }

  @Override
  public Occurrence getActualMin()
  {
    return (_restriction == null) ? null : _restriction.getMinOccursRestriction();
  }

  @Override
  public void setActualMin( Occurrence min, ConfigUpdater originator)
  {
    if (_restriction == null)
    {
      ChildRestriction cr = new ChildRestriction();
      cr.setChildPath( getPathString(), null);
      cr.setMinOccursRestriction( min, null);
      getComplexTypeRestriction().addChildRestriction( cr, originator);
    }
    else
    {
      _restriction.setMinOccursRestriction( min, originator);
    }
  }

  @Override
  public Occurrence getDefaultMin()
  {
    DadNode base = getBase();
    return (base == null) ? null : base.getMinOccurs();
  }

  @Override
  public DefaultValue getActualDefaultValue()
  {
    return (_restriction == null) ? null : _restriction.getDefaultValue();
  }

  @Override
  public void setActualDefaultValue( DefaultValue dv, ConfigUpdater originator)
  {
    if (_restriction == null)
    {
      ChildRestriction cr = new ChildRestriction();
      cr.setChildPath( getPathString(), null);
      cr.setDefaultValue( dv, null);
      getComplexTypeRestriction().addChildRestriction( cr, originator);
    }
    else
    {
      _restriction.setDefaultValue( dv, originator);
    }
  }

  @Override
  public DefaultValue getDefaultDefaultValue()
  {
    DadNode base = getBase();
    return (base == null) ? null : base.getDefaultValue();
  }

  @Override
  public boolean enableDefaultValueAmendments()
  {
    return true;
  }

  /**
   * Follows the chain of shadows down to the first base that is not a NonXsdShadow.
   */
  @Override
  public DadNode getUnderlyingDefinition()
  {
    NonXsdShadow shadow = this;
    while (shadow._base instanceof NonXsdShadow)
    {
      shadow = (NonXsdShadow) shadow._base;
    }
    return shadow._base;
  }

  @Override
  public Relevance getRelevance()
  {
    if (_restriction != null)
    {
      return (_restriction.isProhibition()) ?
        Relevance.BOTH_PROHIBITION : Relevance.BOTH_OVERRIDES;
    }
    else
    {
      return Relevance.BOTH_IMPLICIT;
    }
  }


  /**
   * Returns the child of the super class that this child shadows.
   */
  @Override
  public DadNode getBase()
  {
    return _base;
  }

  @Override
  DomChildren getDomStructures()
  {
    if (_domChildren == null)
    {
      buildDomChildren();
    }
    return _domChildren;
  }

  /**
   * A shadow is always structurally compatible with its base.
   */
  @Override
  boolean isStructurallyCompatible()
  {
    // as the declarations for a shadow are derived from the base declaration,
    // there can be no differences between the schema components.
    return true;
  }

  @Override
  public AttributeDeclarationComponent getAttributeDeclarationComponent()
  {
    return AttributeDeclarationCompImpl.getComponentForChild( this);
  }

  /**
   * Returns an element declaration component obtained from the underlying Dad definition
   * that allows declaration compatibility of an arbitrary Dad tree to be evaluated
   * with the W3C xmlSchema rules.
   *
   * @return an element declaration component, or null if the child is prohibited
   */
  @Override
  public ElementDeclarationComponent getElementDeclarationComponent()
  {
    // A prohibited child, with maxOccurs 0, has no element declaration component.
    return (getMaxOccurs().getValue() == 0) ? null : ElementDeclarationCompImpl.getComponentForChild( this);
  }

  @Override
  public AttributeUseComponent getAttributeUseComponent( boolean returnIfProhibited)
  {
    return AttributeUseCompImpl.getComponentForChild( this, returnIfProhibited);
  }

  //
  // Helper methods
  //


  /**
   * Sets the base node whose child is being shadowed.
   */
  void setBase( DadNode baseNode)
  {
    _base = baseNode;
    // The BOT values copied from the base hold until setChildRestriction recomputes them; dom
    // children are cleared so they are rebuilt lazily for the new base.
    _bot = _base.dgetBOT();
    _effectiveBotName = _base.dgetEffectiveBOTName();
    _domChildren = null;
  }

  void setChildRestriction( ChildRestriction restriction)
  {
    // Setting a restriction recomputes the effective BOT name: a name derived from its format
    // specification wins, otherwise the base's name is used; setBase must have run first.
    _restriction = restriction;
    // need to reset BOT because could have a FormatSpecification.
    _effectiveBotName = null;
    if ( _restriction != null && _restriction.getFormatSpecifications() != null)
    {
      _effectiveBotName = DadNodeUtils.getEffectiveBOTNameForSpec(
        _restriction.getFormatSpecifications());
    }
    if ( _effectiveBotName == null)
    {
      _effectiveBotName = _base.dgetEffectiveBOTName();
    }
    BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes( getProject());
    _bot = types.getBOTForName( _effectiveBotName);
  }

  /**
   * Returns the path to the child underlying this shadow, showing an element
   * hierarchy separated by slashes.
   */
  String getPathString()
  {
    StringBuilder sb = new StringBuilder( getName().toString());
    DadNode stop = ComponentDefinition.getDadNode( _owningNamedType);
    // Walks parents up to the owning type's node, adding each name at the front; e.g. a child
    // "qty" under "line" gives "line/qty". Every parent on the way must be a
    // ChildRestrictionShadow.
    for (DadNode dn = _dadParent; dn != stop; dn = ( (ChildRestrictionShadow) dn)._dadParent)
    {
      if (!(dn instanceof ChildRestrictionShadow))
      {
        throw new IllegalStateException( "DadNode not an instance of ChildRestrictionShadow: " + dn);
      }
      sb.insert( 0, '/');
      sb.insert( 0, dn.getName());
    }
    return sb.toString();
  }

  /**
   * Ensures that the dom children for this shadow are built
   */
  void ensureDomChildrenBuilt()
  {
    if ( _domChildren == null)
    {
      buildDomChildren();
    }
    // Now do children
    if ( _complex != null)
    {
      int count = _complex.dgetChildCount();
      for ( int i = 0; i<count; i++)
      {
        DadNode shadow = _complex.dgetChild( i);
        // The self check avoids endless recursion if this shadow appears among its own children.
        if ( shadow instanceof NonXsdShadow && shadow != this)
        {
          ( (NonXsdShadow) shadow).ensureDomChildrenBuilt();
        }
      }
    }
  }

  private void buildDomChildren()
  {
    if ( _complex == null)
    {
      // no complex content, so no dom children
      _domChildren = DomChildren.EMPTY;
    }
    else
    {
      _domChildren = new DomChildren();
      _domChildren.build( null, _complex);
    }
  }

  /**
   * Returns the ComplexTypeRestriction to which the restriction is parented
   */
  private ComplexTypeRestriction getComplexTypeRestriction()
  {
    return getNamedType().getComplexTypeRestriction();
  }

  private FormatSpecifications getOrCreateFormatSpecifications()
  {
    if (_restriction != null && _restriction.getFormatSpecifications() != null)
    {
      return _restriction.getFormatSpecifications();
    }
    // The new specification is detached until ensureFormatSpecificationsIsUpdated attaches it, so
    // changes to it are lost if that step is skipped.
    FormatSpecifications fs = new FormatSpecifications();
    fs.applyDefaults();
    return fs;
  }

  private void ensureFormatSpecificationsIsUpdated( FormatSpecifications fs,
    ConfigUpdater originator)
  {
    if (_restriction == null)
    {
      addChildRestriction( fs, originator);
    }
    else
    {
      FormatSpecifications existing = _restriction.getFormatSpecifications();
      if (existing == null)
      {
        _restriction.setFormatSpecifications( fs, originator);
      }
      else if (existing != fs)
      {
        // internal error
        throw new IllegalStateException();
      }
    }
  }

  private ChildRestriction makeChildRestriction()
  {
    ChildRestriction cr = new ChildRestriction();
    cr.applyDefaults();
    cr.setChildPath( getPathString(), null);
    return cr;
  }

  private void addChildRestriction( FormatSpecifications fs, ConfigUpdater originator)
  {
    ChildRestriction cr = makeChildRestriction();
    cr.setFormatSpecifications( fs, null);
    getComplexTypeRestriction().addChildRestriction( cr, originator);
  }

  //
  // Implementation of static method for cross referencing between base and shadow children
  //

  /**
   * Static method that builds complex content structures for a NamedType from a base
   * definition, and a map of ChildRestrictions keyed by child path.
   */
  static void walkTree( HashSet<DadNode> visitedNodes, NamedType nt, ComplexContentInterface baseCC,
    ComplexContentRestriction shadowCC, ComplexContentRestriction shadowCCHP, String pathString,
    Map<String, ChildRestriction> restrictionsForPathMap, boolean requiresRestriction)
  {
    ComplexTypeRestriction ctr = nt.getComplexTypeRestriction();
    if (ctr == null)
    {
      throw new IllegalArgumentException();
    }
    DadNode namespaceDeterminant = ComponentDefinition.getDadNode( nt);
    String namespaceURI = (namespaceDeterminant == null) ? null :
      namespaceDeterminant.getNamespaceURI();
    shadowCCHP.clear();
    int baseSize = baseCC.dgetChildCount();
    int shadowSize = shadowCC.dgetChildCount();
    // check whether parents all match, and if not throw the existing shadow content away
    // and rebuild it from scratch.
    for (int i = 0; i < shadowSize; i++)
    {
      // Every existing child is cast to NonXsdShadow, so shadowCC must only ever hold shadows; any
      // other node here fails with a ClassCastException.
      NonXsdShadow csr = (NonXsdShadow) shadowCC.getChild( i);
      // If any reused shadow belongs to a different parent, all existing shadows are dropped and
      // shadowSize is set to 0, so every base child then gets a freshly built shadow.
      if (csr.getParentDadNode() != shadowCC.getParentDadNode())
      {
        shadowSize = 0;
        shadowCC.clear();
        break;
      }
    }
    for (int i = 0; i < baseSize; i++)
    {
      DadNode baseNode = baseCC.dgetChild( i);
      // A base child that is already a shadow owned by this same NamedType is added as it is, with
      // no new restriction attached; it goes into the hiding-prohibited list only when its
      // maxOccurs is not 0.
      if (baseNode instanceof NonXsdShadow && ( (NonXsdShadow) baseNode)._owningNamedType == nt)
      {
        // It is already a shadow for the same type, so reuse it
        shadowCC.addShadow( (NonXsdShadow) baseNode);
        if (baseNode.getMaxOccurs().getValue() != 0)
        {
          shadowCCHP.addShadow( (NonXsdShadow) baseNode);
        }
      }
      else
      {
        NonXsdShadow csr;
        // Shadows are reused by position, so the shadow at index i is taken to mirror the base
        // child at index i.
        if (i < shadowSize)
        {
          csr = (NonXsdShadow) shadowCC.getChild( i);
        }
        else
        {
          csr = new NonXsdShadow( nt);
          shadowCC.addShadow( csr);
          csr.setDadParent( shadowCC.getParentDadNode());
        }
        if (LOGGER.isTraceEnabled())
        {
          ConfigObject co;
          if (baseNode instanceof NonXsdShadow)
          {
            co = ( (NonXsdShadow) baseNode).getNamedType();
          }
          else
          {
            co = baseNode.getDefiningConfigObject();
          }
          LOGGER.trace( "Setting base of shadow for " + baseNode.getName() + " to " + baseNode
            + " in " + co.getRootObject().getName());
        }
        csr.setBase( baseNode);

        // A base child with maxOccurs 0 gets no path or restriction and simply mirrors the base
        // content; a restriction found below can also turn a child into a prohibition, which keeps
        // it out of shadowCCHP.
        boolean prohibition = (baseNode.getMaxOccurs().getValue() == 0);
        String childPathString = null;
        if (!prohibition)
        {
          if (pathString == null)
          {
            childPathString = baseNode.getName().toString();
          }
          else
          {
            String ns = baseNode.getName().toString();
            // Paths are element names joined by '/', e.g. "order/line/qty"; they must match the
            // keys of restrictionsForPathMap and the format built by getPathString.
            childPathString = pathString + '/' + ns;
          }
          ChildRestriction cr = restrictionsForPathMap.get( childPathString);
          if (cr != null)
          {
            // restriction exists, so attach it to the shadow
            cr.setShadow( csr);
            csr.setChildRestriction( cr);
            prohibition = cr.isProhibition();
            // With requiresRestriction every non-prohibited child ends up with a restriction that
            // holds a FormatSpecifications, either the existing one or a new empty one attached
            // through the backdoor setters.
            if (requiresRestriction && cr.getFormatSpecifications() == null)
            {
              FormatSpecifications fs = new FormatSpecifications();
              cr.setFormatSpecificationsBackdoor( fs);
            }
          }
          else if (requiresRestriction)
          {
            // create an empty restriction for the child
            cr = new ChildRestriction();
            FormatSpecifications fs = new FormatSpecifications();
            cr.setFormatSpecifications( fs, null);
            cr.setChildPath( childPathString, null);
            ctr.addChildRestrictionBackdoor( cr);
            cr.setShadow( csr);
            csr.setChildRestriction( cr);
          }
          else
          {
            // no restriction for this child
            csr.setChildRestriction( null);
          }
        }
        if (!prohibition)
        {
          shadowCCHP.addShadow( csr);
          ComponentDefinition baseCD = baseNode.dgetComponentDefinition();
          // If the base type is not yet resolved, register as a waiter and defer the
          // walk of the model until resolution is complete.
          if (baseCD != null &&
            ( baseCD.d_typeIsInstantiated == ComponentDefinition.TYPE_INSTANTIATION_IN_PROGRESS ||
              baseCD.d_typeIsInstantiated == ComponentDefinition.TYPE_INSTANTIATION_WAITING_CALLBACK))
          {
            // Walking stops here for the whole remaining sibling list, not just this child; the
            // deferred resolution callback is expected to run the walk again once the base type is
            // resolved.
            baseCD.addWaiter( nt.getComplexTypeRestriction().getDeferredResolutionCallback());
            return;
          }
          else
          {
            // work out whether the child content can be restricted here
            boolean nonRestrictableRegion = false;
            // In a variant, only an untyped-name-free element whose type lives in another target
            // namespace cannot be restricted; otherwise any global component, or a named type
            // without a ComplexTypeRestriction, is left unrestricted.
            if (ctr.getVariant())
            {
              if (baseNode.getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT)
              {
                // evaluated from the type referenced by the element declaration
                SchemaComponentsDadNode scdn = (SchemaComponentsDadNode) baseNode;
                ElementDeclarationComponent edc = scdn.getElementDeclarationComponent();
                if (edc != null)
                {
                  TypeDefinitionComponent tdc = edc.getTypeDefinition();
                  NamedComponentType nct = baseNode.dgetDefiningNamedComponentType();
                  boolean isUntyped = (nct != null && nct.isUntyped());
                  nonRestrictableRegion = !isUntyped && tdc != null
                    && tdc.getTargetNamespace() != null &&
                    !tdc.getTargetNamespace().equals( namespaceURI);
                }
              }
            }
            else
            {
              nonRestrictableRegion =
                baseNode.dgetDefiningNamedComponent() != null || // global component
                baseNode.getDefinedTypeSpecification() != null &&
                baseNode.getDefinedTypeSpecification().getNamedType() != null &&
                baseNode.getDefinedTypeSpecification().getNamedType().getComplexTypeRestriction()
                == null;
            }
            // recursive inclusion is not restricted again
            nonRestrictableRegion |= (visitedNodes.contains( baseNode));
            // if the base complex content is an instance of concrete model, treat it likewise
            nonRestrictableRegion |= (baseCC instanceof ConcreteModel);
            // Unrestrictable content is shared directly with the base: usage 1 goes to the
            // hiding-prohibited slot and usage 2 to the normal slot.
            if (nonRestrictableRegion)
            {
              // map child content directly to the base content
              csr.setComplex( baseNode.dgetComplexContent( DadNode.MAPPING_VIEW_TREE), true);
              csr.setComplex( baseNode.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE), false);
            }
            else if (baseNode.dgetComplexContent( DadNode.MAPPING_VIEW_TREE) == null)
            {
              // no complex content in the base
              csr.setComplex( null, false);
              csr.setComplex( null, true);
            }
            else
            {
              // restrictable region: reuse restriction models already owned by this type,
              // otherwise create new ones, then recurse into the base content.
              ComplexContentInterface cci =
                csr.dgetComplexContent( DadNode.RUNTIME_TREE);
              ComplexContentRestriction childCC;
              // Content models are reused only when this NamedType already owns them, so a model
              // inherited from another type is never changed by this walk.
              if (cci instanceof ComplexContentRestriction &&
                ( (ComplexContentRestriction) cci)._ultimateOwner == nt)
              {
                childCC = (ComplexContentRestriction) cci;
                LOGGER.trace( "Using existing complex for " + childPathString + " (" + csr.hashCode() + ")"
                  + " in file " + nt.getRootObject().getName() + "(" + childCC + ")");
              }
              else
              {
                childCC = new ComplexContentRestriction( nt, csr);
                csr.setComplex( childCC, false);
                LOGGER.trace( "Creating new complex for " + childPathString + " (" + csr.hashCode() + ")"
                  + " in file " + nt.getRootObject().getName() + "(" + childCC + ")");
              }
              cci = csr.dgetComplexContent( DadNode.MAPPING_VIEW_TREE);
              ComplexContentRestriction childCCHP;
              if (cci instanceof ComplexContentRestriction &&
                ( (ComplexContentRestriction) cci)._ultimateOwner == nt)
              {
                childCCHP = (ComplexContentRestriction) cci;
                LOGGER.trace( "Using existing complexHP for " + childPathString + " (" + csr.hashCode() + ")"
                  + " in file " + nt.getRootObject().getName() + "(" + childCCHP + ")");
              }
              else
              {
                childCCHP = new ComplexContentRestriction( nt, csr);
                csr.setComplex( childCCHP, true);
                LOGGER.trace( "Creating new complexHP for " + childPathString + " (" + csr.hashCode() + ")"
                  + " in file " + nt.getRootObject().getName() + "(" + childCCHP + ")");
              }
              // The non-prohibited child model wraps the base's usage-2 content and the
              // hiding-prohibited model wraps usage 1, matching how dgetComplexContent picks
              // _complexHidingProhibited for usages 1 and 4 and _complex otherwise.
              childCC.setUnderlying( baseNode.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE));
              childCCHP.setUnderlying( baseNode.dgetComplexContent( DadNode.MAPPING_VIEW_TREE));
              // the following recurses
              visitedNodes.add( baseNode);
              walkTree( visitedNodes, nt, baseNode.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE),
                childCC, childCCHP, childPathString, restrictionsForPathMap, requiresRestriction);
              visitedNodes.remove( baseNode);
            }
          }
        }
        else
        {
          // mirror the base complex content
          csr.setComplex( baseNode.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE), false);
          csr.setComplex( baseNode.dgetComplexContent( DadNode.MAPPING_VIEW_TREE), true);
        }
        csr.updateDifferencesFlags();
      }
    }
    // remove shadow children left over beyond the base size
    while (shadowCC.dgetChildCount() > baseSize)
    {
      shadowCC.removeShadow( baseSize);
    }
  }

  /**
   * Inner class to allow us to be a FormatSpecifications container
   */
  private class MyPlaceholderPropertySet extends PlaceholderPropertySet
  {

    @Override
    PropertySet getBasePropertySet()
    {
      // The placeholder uses the base shadow's property set when the base is a shadow, otherwise
      // the base's format specification properties, and an empty set if neither exists.
      if (_base instanceof ChildRestrictionShadow)
      {
        return ( (ChildRestrictionShadow) _base).dgetPropertySet();
      }
      else if (_base != null && _base.dgetFormatSpecifications() != null)
      {
        return _base.dgetFormatSpecifications().dgetPropertySet();
      }
      else
      {
        return EMPTY_SET;
      }
    }

    @Override
    FormatSpecifications getOrCreateFormatSpecifications()
    {
      return NonXsdShadow.this.getOrCreateFormatSpecifications();
    }

    @Override
    void ensureFormatSpecificationsIsUpdated( FormatSpecifications fs, ConfigUpdater originator)
    {
      NonXsdShadow.this.ensureFormatSpecificationsIsUpdated( fs, originator);
    }
  }

}
