/*
 * Describes one invocation of a publisher: a named, optionally described set of property values
 * linked to a PublisherInfo and a definition group through smart references. Each setter stores
 * the value and fires a change notification whose field name matches the XML descriptor.
 * Design-time building runs in two phases. Phase one clears any earlier publisher instance and
 * builds the property set from the PublisherInfo reference. Phase two, only when nothing is
 * already in error, opens the referenced info file, builds and validates a TBeanConfiguration to
 * obtain a Publisher, and then records or clears the content error.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.PublisherInfoReference;
import com.zenvavio.transformer.tbeans.publishers.Publisher;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PublisherInvocation extends PropertyValueSet implements DGRelated, HasDescription {    


  private Description _description;


  public Description getDescription() {
    return _description;
  }


  /**
   * Fires the notification under "Description", the same name as its descriptor, with the previous
   * value, so listeners can undo or diff.
   */
  public void setDescription(Description aValue, ConfigUpdater originator) {
    Description existing;

    existing = getDescription();
    _description = aValue;
    fireChangedNotification("Description",-1,existing,aValue,originator);
  }


  private Name _name;


  public Name getName() {
    return _name;
  }


  public void setName(Name aValue, ConfigUpdater originator) {
    Name existing;

    existing = getName();
    _name = aValue;
    fireChangedNotification("name",-1,existing,aValue,originator);
  }


  private PublisherInfoReference _publisherInfoReference;


  public PublisherInfoReference getPublisherInfoReference() {
    return _publisherInfoReference;
  }


  /**
   * The reference must already be owned by this object, which the String overload guarantees. The
   * previous reference is finished before being replaced.
   */
  public void setPublisherInfoReference(PublisherInfoReference aValue, ConfigUpdater originator) {
    assert aValue == null || aValue.getContainingObject() == this;
    PublisherInfoReference existing;

    existing = getPublisherInfoReference();
    if (existing != null) {
      existing.finished();
    }
    _publisherInfoReference = aValue;
    setReferenceState(aValue);
    fireChangedNotification("publisherInfo",-1,existing,aValue,originator);
  }


  /**
   * A null name clears the reference, because a null reference is passed through.
   */
  public void  setPublisherInfoReference(String aName, ConfigUpdater originator) {
    PublisherInfoReference ref = null;
    if (aName != null) { 
       ref = new PublisherInfoReference(this,aName); 
    } 
    setPublisherInfoReference(ref, originator);
  }


  private DefinitionGroupReference _groupReference;


  public DefinitionGroupReference getGroupReference() {
    return _groupReference;
  }


  /**
   * Same rules as the publisher-info reference: the owner must be this object, the old reference
   * is finished, and the reference state is refreshed.
   */
  public void setGroupReference(DefinitionGroupReference aValue, ConfigUpdater originator) {
    assert aValue == null || aValue.getContainingObject() == this;
    DefinitionGroupReference existing;

    existing = getGroupReference();
    if (existing != null) {
      existing.finished();
    }
    _groupReference = aValue;
    setReferenceState(aValue);
    fireChangedNotification("group",-1,existing,aValue,originator);
  }
 

  public void setGroupReference(String aName, ConfigUpdater originator) {
    DefinitionGroupReference ref = null;
    if (aName != null) { 
       ref = new DefinitionGroupReference(this,aName); 
    } 
    setGroupReference(ref, originator);
  }


  /**
   * Resets the four fields after the superclass state; the publishing-project flag and publisher
   * instance are left alone.
   */
  public void  init() {
    super.init();
    _description = null;
    _name = null;
    _publisherInfoReference = null;
    _groupReference = null;
  }


  protected void  endConstructionImpl(ConfigDecodableDecoder decodeContext, ConfigDecodable predecessor)
        throws ConfigFileStructureException {
    super.endConstructionImpl(decodeContext,predecessor);
    ConfigObject.endConstruction(PublisherInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                    PublisherInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                    false, this);
  }


  private static class PublisherInvocationDescriptorsHolder {

    final static private DescriptorsContainer DESCRIPTORS_CONTAINER
         =new DescriptorsContainer(PublisherInvocation.class,null,
                                   PublisherInvocation.makeActionStepDescriptors(),null);
  }


  /**
   * Description is an optional element, while name, publisherInfo and group are attributes. Their
   * names must match the strings passed to fireChangedNotification.
   */
  static private Collection<XMLFieldDescriptor> makeActionStepDescriptors() {
    List<XMLFieldDescriptor> l;
 
    l  = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("Description","tmd:Description",XMLFieldDescriptor.ELEMENT_REP,0,1));
    l.add(new XMLFieldDescriptor("name","tmd:Name",XMLFieldDescriptor.ATTRIBUTE_REP,1,1));
    l.add(new XMLFieldDescriptor("publisherInfo","tmd:PublisherInfoReference",XMLFieldDescriptor.ATTRIBUTE_REP,1,1));
    l.add(new XMLFieldDescriptor("group","tmd:DefinitionGroupReference",XMLFieldDescriptor.ATTRIBUTE_REP,1,1));
    return l;
  }


  protected static OrderedXMLFieldDescriptors getPublisherInvocationDescriptors() {
    return PublisherInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); 
  }


  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getPublisherInvocationDescriptors(); 
  }


  /**
   * Adds only the non-null references to the superclass list, then converts: the shared empty
   * array if there are none, the LazyList array if it is already typed, otherwise a copy.
   */
  protected SmartReference[] getFieldValuesOfTypeSmartReference() {
    Object list;
    list = super.getFieldValuesOfTypeSmartReference();
    if (_publisherInfoReference != null) {
      list = LazyList.add(list,_publisherInfoReference);
    }
    if (_groupReference != null) {
      list = LazyList.add(list,_groupReference);
    }

    int size;
    size = LazyList.size(list);
    if (size == 0) {
      return EMPTY_SMARTREF_ARRAY;
    }
    if (list instanceof SmartReference[]) {
      return (SmartReference[]) list;
    }
    SmartReference a[];
    a = new SmartReference[size];
    for (int i = 0; i < size; i++) {
      a[i] = (SmartReference) LazyList.get(list,i);
    }
    return a;
  }

  /**
   * Same merge as the reference method, for the description and name values.
   */
  protected ValidatedValue[] getFieldValuesOfTypeSimple() {
    Object list;
    list = super.getFieldValuesOfTypeSimple();
    if (_description != null) {
      list = LazyList.add(list,_description);
    }
    if (_name != null) {
      list = LazyList.add(list,_name);
    }

    int size;
    size = LazyList.size(list);
    if (size == 0) {
      return EMPTY_SIMPLE_ARRAY;
    }
    if (list instanceof ValidatedValue[]) {
      return (ValidatedValue[]) list;
    }
    ValidatedValue a[];
    a = new ValidatedValue[size]; 
    for (int i = 0; i < size; i++) {
      a[i] = (ValidatedValue) LazyList.get(list,i);
    }
    return a;
  }


  /**
   * Null until phase two succeeds; phase one clears it, so after a failed or skipped phase two
   * dgetPublisher returns null.
   */
  private Publisher d_publisherInstance;


  public Publisher dgetPublisher() {
    return d_publisherInstance;
  }


  protected void buildDesignTime1PostChildren() {
    super.buildDesignTime1PostChildren();
    d_publisherInstance = null;
    // The property set is built from the PublisherInfo reference before phase two validates it.
    makePropertySet(_publisherInfoReference);
  }


  protected void buildDesignTime2PostChildren() {
    super.buildDesignTime2PostChildren();
    boolean hasError;
    // Skips building a publisher if this object or a child is already flagged, so earlier errors
    // are not masked.
    hasError = isInError() || isChildInError();
    if (! hasError) {
      if (_publisherInfoReference != null) {
        ConfigFile cf = _publisherInfoReference.getConfigFile();
        // Opens the info file without registering this object as a listener, and only if it is not
        // already open.
        if (! cf.isOpen()) {
          cf.openWithoutListening(this);
        }
        PublisherInfo pi = (PublisherInfo) cf.getObject();
        if (pi != null) {
          TBeanConfiguration config;
          config = new TBeanConfiguration(_publisherInfoReference,this);
          config.validate();
          // An invalid configuration sets hasError, but the bean it returns is still stored.
          hasError = ! config.isValid();
          d_publisherInstance = (Publisher) config.getTBean();
          checkPrimitiveProblems();
        }
        // A missing PublisherInfo or a null bean also counts as an error. The flag is only updated
        // when a PublisherInfo reference exists.
        if ((! hasError) && (d_publisherInstance == null)) {
          hasError = true;
        }
        setHasNonPrimitiveContentError(hasError);
      }
    }
    // Runs even when validation was skipped, clearing the child error flags of every property and
    // then of this object.
    for (int i = getPropertyCount() - 1; i >= 0; i--) {
      Property p = getProperty(i);
      p.resetChildErrorFlags();
    }
    resetChildErrorFlags();
  }


  /**
   * Plain flag with no notification and no descriptor, so it is not part of the XML form.
   */
  private boolean _publishingProject;


  public void setPublishingProject(boolean pp) {
    _publishingProject = pp;
  }

  public boolean getPublishingProject() {
    return _publishingProject;
  }


  /**
   * Always throws, because these objects live inside other config objects, not in files of their
   * own.
   */
  public String getCanonicalConfigFileName() {
    throw new UnsupportedOperationException("PublisherInvocations are never stored in ConfigFiles");
  }


}
