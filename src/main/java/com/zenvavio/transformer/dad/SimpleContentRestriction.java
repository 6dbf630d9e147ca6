/*
 * Models a simple-content restriction that can re-specify the content type through a type
 * specification and carries format specifications. Both are persistent child objects, marshalled
 * in a fixed element order. buildRestriction finds the base node's "#value" child, or failing that
 * its "#text" child. From that base or from the re-specified type it derives the format property
 * set, the effective business object type name and the BusinessObjectType itself. When a
 * referred-to named type can't be resolved yet, a deferred callback later reruns the instantiation
 * and the problem check. As a DadNode it answers most structural queries with fixed values or by
 * delegating to its parent or to the base content node.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleContentRestriction extends ConfigObject implements DadNode
{

  // persistent properties
  private TypeSpecification _typeSpecification;
  private FormatSpecifications _formatSpecifications;

  /** TypeSpecification.
    * @return the type specification, or <tt>null</tt> if absent.
    */
  public TypeSpecification getTypeSpecification()
  {
     return _typeSpecification;
  }

  /** TypeSpecification.
    * @param aValue the new value, or <tt>null</tt> if absent.
    * @param originator the caller responsible for this update; passed on with
    * the change notification.
    */
  public void setTypeSpecification(TypeSpecification aValue, ConfigUpdater originator)
  {
     TypeSpecification __oldValue = getTypeSpecification();
     // The old child is finished before it is replaced, and the new one is attached to this object
     // under the property name. The notification then carries both the old and new values, with -1
     // for a property that has no index.
     if (__oldValue != null) { __oldValue.finished(); }
     _typeSpecification = aValue;
     if (aValue != null) { aValue.setContainingObject(this, "TypeSpecification"); setChildState(aValue); }
     fireChangedNotification("TypeSpecification", -1, __oldValue, aValue, originator);
  }

  /** FormatSpecifications.
    * Specifies the formatting properties.
    * @return the formatSpecifications
    */
  public FormatSpecifications getFormatSpecifications()
  {
     return _formatSpecifications;
  }

  /** FormatSpecifications.
    * Specifies the formatting properties.
    * @param aValue the new formatSpecifications
    * @param originator the caller responsible for this update; passed on with
    * the change notification.
    */
  public void setFormatSpecifications(FormatSpecifications aValue, ConfigUpdater originator)
  {
     FormatSpecifications __oldValue = getFormatSpecifications();
     // Same replace sequence as setTypeSpecification: finish the old child, attach and register
     // the new one, then notify.
     if (__oldValue != null) { __oldValue.finished(); }
     _formatSpecifications = aValue;
     if (aValue != null) { aValue.setContainingObject(this, "FormatSpecifications"); setChildState(aValue); }
     fireChangedNotification("FormatSpecifications", -1, __oldValue, aValue, originator);
  }

  // Zeroes out state.
  public void init()
  {
     // Resets only the two persistent children; the design-time fields further down are cleared
     // separately by unbuildDesignTime.
     _typeSpecification = null;
     _formatSpecifications = null;
  }

  // Completes unmarshalling.
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
     super.endConstructionImpl(decoder, parent);
     // After the superclass has finished, this class's local descriptors and their offset within
     // the full descriptor set are handed to ConfigObject.endConstruction for this object.
     ConfigObject.endConstruction( SimpleContentRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), SimpleContentRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  /**
   * The container lives in a nested holder class, so it is built only when the holder is first
   * used, by ordinary class initialisation.
   */
  private static class SimpleContentRestrictionDescriptorsHolder
  {
    /**
     * No parent descriptor set is passed, so the container holds only the descriptors made below.
     */
    private static final DescriptorsContainer  DESCRIPTORS_CONTAINER = new DescriptorsContainer(SimpleContentRestriction.class, null, makeSimpleContentRestrictionDescriptors(), null);
  }

  // register fields in correct sequence
  private static Collection<XMLFieldDescriptor>  makeSimpleContentRestrictionDescriptors()
  {
      java.util.List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
      // List order fixes the field sequence, so TypeSpecification always precedes
      // FormatSpecifications.
      l.add(new XMLFieldDescriptor("TypeSpecification", "tmd:TypeSpecification", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
      l.add(new XMLFieldDescriptor("FormatSpecifications", "tmd:FormatSpecifications", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
      return l;
  }

  // descriptor accessor
  protected static OrderedXMLFieldDescriptors getSimpleContentRestrictionDescriptors() {
       return SimpleContentRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  /**
   * Instance override, so generic ConfigObject code gets this class's descriptor set.
   */
  protected OrderedXMLFieldDescriptors getDescriptors() {
       return getSimpleContentRestrictionDescriptors();
  }

  protected ConfigObject[] getFieldValuesOfTypeNested()
  {
     // Starts from the superclass's nested children and appends each non-null child. If LazyList
     // already holds a ConfigObject[], that array is returned as is; otherwise the elements are
     // copied into a new array. With no children at all, the shared empty array is returned.
     Object list = super.getFieldValuesOfTypeNested();
     if (_typeSpecification != null) list = LazyList.add(list, _typeSpecification);
     if (_formatSpecifications != null) list = LazyList.add(list, _formatSpecifications);
     int size = LazyList.size(list);
     if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
     if (list instanceof ConfigObject[]) return (ConfigObject[])(list);
     ConfigObject a[] = new ConfigObject[size];
     for (int i = 0; i < size; i++) a[i] = (ConfigObject)(LazyList.get(list, i));
     return a;
  }


  /**
   * One shared name, returned by getName for every instance.
   */
  private final static Name RESPECIFIED_CONTENT_NAME = Name.createSimpleContentName();

  /**
   * Design-time state: set by buildRestriction and cleared by unbuildDesignTime.
   */
  private BusinessObjectType d_bot;
  private String d_effectiveBotName;
  private DadNode d_simpleContentInBase;
  /**
   * Set when resolution of the named type was deferred; cleared at the start of each
   * buildRestriction.
   */
  boolean d_waitingResolution;

  protected void unbuildDesignTime()
  {
    d_bot = null;
    d_effectiveBotName = null;
    d_simpleContentInBase = null;
    d_waitingResolution = false;
  }

  public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
  {
    // There are two error cases: no usable base content at all, or mixed ("#text") base content
    // with no re-specified type. A "#value" base without a type specification passes.
    if (d_simpleContentInBase == null)
        recursion.appendErrorMessage("SimpleContentRestriction is only applicable if base type is ComplexType with SimpleContent or mixed content");
    else if (d_simpleContentInBase.getName().strequals("#text"))
    {
      if (_typeSpecification == null)
        recursion.appendErrorMessage("SimpleContentRestriction applied to mixed content must re-specify content type");
    }
  }

  void buildRestriction(DadNode referee)
  {
    // Clears the error flag and the pending state first, so a rebuild starts fresh; each failing
    // case below sets the flag again.
    setHasNonPrimitiveContentError(false);
    d_waitingResolution = false;
    // Base content is looked up as "#value" first, and as "#text" only when that yields no
    // non-prohibited node.
    Object o = referee.getDomChildren("#value");
    d_simpleContentInBase = DadNodeUtils.getNonProhibited(o);
    if (d_simpleContentInBase == null)
    {
        o = referee.getDomChildren("#text");
        d_simpleContentInBase = DadNodeUtils.getNonProhibited(o);
    }
    if (d_simpleContentInBase == null)
        setHasNonPrimitiveContentError(true);

    // Without a re-specified type, the property set comes from the base content's format
    // specifications, and a "#text" base is flagged. In the else branch, a null type specification
    // can only mean that no base content was found either, and that case throws.
    if ((_typeSpecification == null) && (d_simpleContentInBase != null))
    {
      _formatSpecifications.makePropertySet(d_simpleContentInBase.dgetFormatSpecifications());
      if (d_simpleContentInBase.getName().strequals("#text"))
        setHasNonPrimitiveContentError(true);
    }
    else
    {
      if (_typeSpecification == null)
          throw new IllegalStateException("No Type Specification");
      NamedComponentTypeReference nctRef = _typeSpecification.getNamedTypeReference();
      TypeDefinition td = _typeSpecification.getTypeDefinition();
      // An inline definition must be simple: complex content gets its compositor marked unusable,
      // otherwise the property set is built from the type specification. Without an inline
      // definition, a named type reference is required and is instantiated.
      if (td != null)
      {
        if (td.getComplexContent() != null)
          td.getComplexContent().getCompositor().setUnusable("Type must be simple");
        else
          DadNodeUtils.makePropertySet(_formatSpecifications, _typeSpecification);
      }
      else
      {
        if (nctRef == null)
          throw new IllegalStateException("No TD or NT");
        instantiateReferredToType();
      }
    }
    // The effective name comes from the format specifications if they yield one; otherwise it is
    // the defined name. That name is then used to look up the BOT among the project's business
    // object types.
    d_effectiveBotName = DadNodeUtils.getEffectiveBOTNameForSpec(_formatSpecifications);
    if (d_effectiveBotName == null)
        d_effectiveBotName = dgetDefinedBOTName();
    BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(this.getProject());
    d_bot = types.getBOTForName(d_effectiveBotName);
  }

  public boolean isThisOrSpecificChildInError()
  {
    // True if this node or any of its children is in error.
    return isInError() || isChildInError();
  }

  public DadNode dgetSimpleContentInBase()
  {
    return d_simpleContentInBase;
  }

  public BusinessObjectType dgetBOT()
  {
    return d_bot;
  }

  public String dgetDefinedBOTName()
  {
    // Order of preference: the re-specified type's defined BOT name, then the base content's
    // effective name, else null.
    return (_typeSpecification != null) ? _typeSpecification.dgetDefinedBOTName() :
           (d_simpleContentInBase != null) ? d_simpleContentInBase.dgetEffectiveBOTName() : null;
  }

  public String dgetEffectiveBOTName()
  {
    return d_effectiveBotName;
  }

  public ComplexContentInterface dgetComplexContent(short usage)
  {
    return null;
  }

  public ComponentDefinition dgetComponentDefinition()
  {
    return null;
  }

  public NamedComponent dgetDefiningNamedComponent()
  {
    return null;
  }

  public Converter dgetConverter()
  {
    // Delegates to the format specifications, and returns null when there are none; dgetParser
    // works the same way.
    return (_formatSpecifications == null) ? null : _formatSpecifications.dgetConverter();
  }

  public Parser dgetParser()
  {
    return (_formatSpecifications == null) ? null : _formatSpecifications.dgetParser();
  }

  public String dgetDescriptionString()
  {
    // For example, a named reference whose local name is Amount gives "Content of type Amount";
    // inline or absent types give just "Content".
    if ((_typeSpecification != null) && (_typeSpecification.getNamedTypeReference() != null))
      return "Content of type " + _typeSpecification.getNamedTypeReference().getLocalName();
    return "Content";
  }

  public FormatSpecifications dgetFormatSpecifications()
  {
    return _formatSpecifications;
  }

  public NamedComponentType isVariantOf()
  {
    return null;
  }


  // The default value is taken from the parent node
  public DefaultValue getDefaultValue()
  {
    DadNode parent = getParentDadNode();
    return (parent == null) ? null : parent.getDefaultValue();
  }

  public ConfigObject getDefiningConfigObject()
  {
    return this;
  }

  public MessageDefinitionGroup getDefiningGroup()
  {
    // The group is found only through a root object that is MDGRelated, by resolving its group
    // reference; otherwise the result is null.
    ConfigObject root = getRootObject();
    if (root instanceof MDGRelated)
    {
      SmartReference groupRef = ((MDGRelated) root).getGroupReference();
      return (MessageDefinitionGroup) groupRef.getObject();
    }
    return null;
  }

  public Object getDomAttribute(String namespaceURI, String localName, String parentsNamespaceURI)
  {
    return null;
  }

  public Object getDomAttribute(String transformerName)
  {
    return null;
  }

  public Object getDomChildren(String namespaceURI, String localName, String parentsNamespaceURI)
  {
    return null;
  }

  public Object getDomChildren(String transformerName)
  {
    return null;
  }

  public Object getDomInvisible(String transformerName)
  {
    return null;
  }

  public Object getDefaultableDomAttributes()
  {
    return null;
  }

  public Occurrence getMaxOccurs()
  {
    return Occurrence.OCCURS_ONCE;
  }

  public Occurrence getMinOccurs()
  {
    return Occurrence.OCCURS_ONCE;
  }

  public Name getName()
  {
    return RESPECIFIED_CONTENT_NAME;
  }

  public String getNameAndTag()
  {
    // The tag and the XML name are both the fixed "#value", the same key buildRestriction uses to
    // find base simple content.
    return "#value";
  }

  public String getNamespaceURI()
  {
    return getDefiningGroup().getTargetNamespace();
  }

  public DadNode getParentDadNode()
  {
    // The parent node is derived by ComponentDefinition from the object this one is contained in.
    return ComponentDefinition.getDadNode(getContainingObject());
  }

  public int getSchemaEquivalentAsInt()
  {
    return SchemaEquivalent.SIMPLE_CONTENT;
  }

  public String getXMLName()
  {
    return "#value";
  }

  public boolean isEmptiable()
  {
    return DadNodeUtils.isEmptiable(this);
  }

  public boolean isNillable()
  {
    DadNode parent = getParentDadNode();
    // With no parent the content counts as nillable; otherwise the parent's answer applies.
    return (parent == null) || parent.isNillable();
  }

  public boolean useQualifiedXMLName()
  {
    return false;
  }

  public TypeSpecification getDefinedTypeSpecification()
  {
    return _typeSpecification;
  }

  public TypeSpecification getEffectiveTypeSpecification()
  {
    // A re-specified type wins. Without one, the base content's effective type specification is
    // used, or null when there is no base.
    return (_typeSpecification == null) ? ((d_simpleContentInBase == null) ? null : d_simpleContentInBase.getEffectiveTypeSpecification()) :
                                          _typeSpecification;
  }

  public NamedComponentType dgetDefiningNamedComponentType()
  {
     // Only an inherited type yields a defining named component type, taken from the base content;
     // a re-specified type or a missing base gives null.
     return ((_typeSpecification == null) && (d_simpleContentInBase != null)) ? d_simpleContentInBase.dgetDefiningNamedComponentType() : null;
  }

  NamedType.DeferredResolutionCallback getDeferredResolutionCallback()
  {
    // Each call returns a new callback bound to this instance.
    return new MyDeferredResolutionCallback();
  }

  private void instantiateReferredToType()
  {
    NamedComponentTypeReference namedTypeReference = _typeSpecification.getNamedTypeReference();
    if (namedTypeReference == null)
      throw new NullPointerException("Unable to get the named type reference");

    // The reference is first marked usable; only a resolved base type without an effective BOT
    // name marks it unusable again below.
    namedTypeReference.setUsable();
    List<ConfigObject> dependents = new ArrayList<ConfigObject>();
    dependents.add(this);
    // This object is in the dependents list only for the duration of this call. A deferred result
    // sets d_waitingResolution so that the callback can rerun this method later, and a circular
    // result skips the rest.
    short retVal = _typeSpecification.instantiateReferredToType(dependents);
    dependents.remove(this);
    // 1: resolution pending, 2: cyclic reference pending
    if (retVal == NamedType.REFERENCE_DEFERRED)
      d_waitingResolution = true;
    else if (retVal != NamedType.REFERENCE_CIRCULAR)
    {
      // Reached only on successful resolution. A base named type with no effective BOT name is not
      // simple, so the reference is flagged unusable, but the property set is still built.
      NamedComponentType baseNct = _typeSpecification.dgetBaseNamedComponentType();
      if ((baseNct != null) && (baseNct.dgetEffectiveBOTName() == null))
        namedTypeReference.setUnusable("Type must be simple");
      DadNodeUtils.makePropertySet(_formatSpecifications, _typeSpecification);
    }
  }

  /**
   * Runs once a deferred named type is resolved: it repeats the instantiation, then rechecks
   * problems; the passed definition is not used.
   */
  private class MyDeferredResolutionCallback implements NamedType.DeferredResolutionCallback
  {
    public void callback(ComponentDefinition cd)
    {
      instantiateReferredToType();
      checkProblems();
    }
  }

}
