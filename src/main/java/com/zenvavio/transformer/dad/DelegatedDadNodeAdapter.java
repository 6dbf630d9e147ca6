package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;

/**
 *  A DadNode implementation that delegates to another DadNode
 * that may be changed with setDelegate () <br>
 * <p>
 *
 */
public class DelegatedDadNodeAdapter implements DadNode {

  /**
   * Never another DelegatedDadNodeAdapter, because setDelegate unwraps those; the stub is used
   * when there is no real node.
   */
  protected DadNode _delegate;

  /**
   * Protected constructor, so classes extending <code>DelegatedDadNodeAdapter</code>
   * can have an unspecified delegate. <b>Note</b> that new implementations
   * should invoke this constructor at some point.
   */
  protected DelegatedDadNodeAdapter() {
    // Starts with the stub so that calls made before a subclass sets its delegate do not hit a
    // null.
    this(DadNodeStub.getInstance());
  }

  public DelegatedDadNodeAdapter(DadNode delegate) {
    setDelegate(delegate);
  }

  /**
   * Remember to set the delegate in the constructor of a class
   * extending <code>DelegatedDadNodeAdapter</code> (otherwise "this" must be used to
   * represent the delegate, but then
   * the delegate has to be created before the rest of
   * the object is initialized).<br>
   * <b>Note</b> that <code>DelegatedDadNodeAdapter</code> may not be used
   * without an implementation to delegate to,
   * however a stub is supplied for this purpose in {@link DadNodeStub}
   *
   * @param delegate the DadNode to delegate to
   */
  protected final void setDelegate(DadNode delegate) {
    //Only allow one level of indirection, no more !
    while (delegate instanceof DelegatedDadNodeAdapter) {
      // Follows the chain to the first node that is not an adapter, so each call forwards only
      // once. A null delegate is stored as null.
      delegate = ((DelegatedDadNodeAdapter)delegate)._delegate;
    }
    this._delegate = delegate;
  }

  /**
   * After invocation of this method, the stub delegate takes over
   */
  protected void unsetDelegate() {
    // set delegate to stub
    _delegate = DadNodeStub.getInstance();
  }
  
  /**
   * Returns the DadNode being delegated to
   */
  public DadNode getDelegate() {
   // Never an adapter, since setDelegate unwraps them; may be the stub.
   return _delegate;
  }

  /** {@inheritDoc} */
  public Project getProject() {
    // This and every method below forward to the current delegate, so replacing it with
    // setDelegate changes all answers at once.
    return _delegate.getProject();
  }

  /** {@inheritDoc} */
  public Name getName() {
    return _delegate.getName();
  }

  /** {@inheritDoc} */
  public String getNameAndTag() {
    return _delegate.getNameAndTag();
  }

  /** {@inheritDoc} */
  public DadNode getParentDadNode() {
    return _delegate.getParentDadNode();
  }

  /** {@inheritDoc} */
  public Occurrence getMaxOccurs() {
    return _delegate.getMaxOccurs();
  }

  /** {@inheritDoc} */
  public Occurrence getMinOccurs() {
    return _delegate.getMinOccurs();
  }

  /** {@inheritDoc} */
  public boolean isEmptiable() {
    return _delegate.isEmptiable();
  }

  /** {@inheritDoc} */
  public ConfigObject getDefiningConfigObject() {
    return _delegate.getDefiningConfigObject();
  }

  /** {@inheritDoc} */
  public String getXMLName() {
    return _delegate.getXMLName();
  }

  /** {@inheritDoc} */
  public int getSchemaEquivalentAsInt() {
    return _delegate.getSchemaEquivalentAsInt();
  }

  /** {@inheritDoc} */
  public BusinessObjectType dgetBOT() {
    return _delegate.dgetBOT();
  }

  /** {@inheritDoc} */
  public String dgetDefinedBOTName() {
    return _delegate.dgetDefinedBOTName();
  }

  /** {@inheritDoc} */
  public String dgetEffectiveBOTName() {
    return _delegate.dgetEffectiveBOTName();
  }

  /** {@inheritDoc} */
  public boolean isNillable() {
    return _delegate.isNillable();
  }

  /** {@inheritDoc} */
  public Converter dgetConverter() {
    return  _delegate.dgetConverter();
  }

  /** {@inheritDoc} */
  public Parser dgetParser() {
    return  _delegate.dgetParser();
  }

  /** {@inheritDoc} */
  public ComplexContentInterface dgetComplexContent(short usage) {
    // The usage code is passed on unchanged.
    return  _delegate.dgetComplexContent(usage);
  }

  /** {@inheritDoc} */
  public FormatSpecifications dgetFormatSpecifications() {
    return  _delegate.dgetFormatSpecifications();
  }

  /** {@inheritDoc} */
  public NamedComponentType isVariantOf() {
    return  _delegate.isVariantOf();
  }

  /** {@inheritDoc} */
  public MessageDefinitionGroup getDefiningGroup() {
    return _delegate.getDefiningGroup();
  }

  /** {@inheritDoc} */
  public String getNamespaceURI() {
    return _delegate.getNamespaceURI();
  }


  /** {@inheritDoc} */
  public DefaultValue getDefaultValue() {
    return _delegate.getDefaultValue();
  }

  /** {@inheritDoc} */
  public TypeSpecification getDefinedTypeSpecification() {
    return _delegate.getDefinedTypeSpecification();
  }

  /** {@inheritDoc} */
  public TypeSpecification getEffectiveTypeSpecification() {
    return _delegate.getEffectiveTypeSpecification();
  }

  /** {@inheritDoc} */
  public ComponentDefinition dgetComponentDefinition() {
    return _delegate.dgetComponentDefinition();
  }

  /** {@inheritDoc} */
  public NamedComponent dgetDefiningNamedComponent() {
    return _delegate.dgetDefiningNamedComponent();
  }

 /** {@inheritDoc} */
  public NamedComponentType dgetDefiningNamedComponentType() {
    return _delegate.dgetDefiningNamedComponentType();
  }

  /** {@inheritDoc} */
  public String dgetDescriptionString() {
    return _delegate.dgetDescriptionString();
  }

  /*
   *****************************************************************
   * This section is the set of DOM-based XML wrapper interface methods (as opposed to object wrapper interface)
   *  It provides a way of accessing the schema information directly through the DOM wrappers  as an alternative
   *  to the ComplexContentInterface
   ******************************************************************
   */

  public Object getDomChildren(String transformerName) {
    // The DOM lookups below are forwarded as they are; what they return is whatever the delegate
    // gives.
    return  _delegate.getDomChildren(transformerName);
  }

  public Object getDomChildren(String namespaceURI, String localName, String parentsNamespaceURI) {
    return  _delegate.getDomChildren(namespaceURI, localName, parentsNamespaceURI);
  }
  public Object getDomAttribute(String transformerName) {
    return  _delegate.getDomAttribute(transformerName);
  }
  public Object getDomAttribute(String namespaceURI, String localName, String parentsNamespaceURI) {
    return  _delegate.getDomAttribute(namespaceURI, localName, parentsNamespaceURI);
  }
  public Object getDomInvisible(String transformerName) {
    return  _delegate.getDomInvisible(transformerName);
  }

  public Object getDefaultableDomAttributes() {
    return  _delegate.getDefaultableDomAttributes();
  }

  /**
   * Forwarded like the DOM lookups above.
   */
  public boolean useQualifiedXMLName() {
    return _delegate.useQualifiedXMLName();
  }
  /*
   * End of DOM access section
   ****************************************************************
   */


}
