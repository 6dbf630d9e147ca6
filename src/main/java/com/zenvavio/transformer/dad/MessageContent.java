/*
 * Holds the body logic of a message as one of three alternatives: a named component reference, a
 * nested component definition or a type-wrapper message. Each setter finishes the value it
 * replaces, and when a new value arrives outside construction while a different alternative is
 * active, it finishes and clears that one too. It then fires a plain change notification or a
 * choice-replaced notification naming the displaced field. getCurrentChoice and
 * getXmlConfigNameOfCurrentChoice check the fields in the same order. The reference is reported as
 * a smart reference, and the other two are reported as nested objects.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * MessageContent declares the logic which will operate on the body of a
 * message, as exactly one of a named component reference, a local component
 * or a type wrapper message.
 **/

public class MessageContent extends ConfigObject {
  private NamedComponentReference _namedComponentReference;
  private ComponentDefinition _localComponent;
  private TypeWrapperMessage _typeWrapperMessage;

  /**
   * A NamedComponentReference refers to a previously defined
   * metadata component.
   * 
   * @see NamedComponentReference
   */
  public NamedComponentReference getNamedComponentReference() {
    return _namedComponentReference;
  }

  /**
   * A NamedComponentReference refers to a previously defined
   * metadata component.
   * 
   * @see NamedComponentReference
   */
  public void setNamedComponentReference(NamedComponentReference aValue, ConfigUpdater originator) {
    // make sure not reparenting
    assert ((aValue == null) || aValue.getContainingObject() == this);

    // Captured before any clearing so it can be finished and reported as the old value in the
    // notification.
    final NamedComponentReference existing = getNamedComponentReference(); // might be null
    // Stays "NamedComponent" unless another alternative is displaced, and that decides which
    // notification fires at the end.
    String oldFieldName = "NamedComponent";
    Object f = null;
    // Only a change from unset to set, outside construction, displaces another alternative.
    // Replacing one reference with another, or passing null, leaves the other fields untouched.
    if (aValue != null && existing == null && !isUnderConstruction()) {
      // Because existing is null here, any non-null current choice belongs to a different field,
      // such as a local component.
      if ((f = getCurrentChoice()) != null) {
        oldFieldName = getXmlConfigNameOfCurrentChoice();
        if (f instanceof Finishable) {
          ((Finishable) f).finished();
        }
        // Nulls all three fields, this one included (already null), so after the assignment below
        // only the new reference is set.
        clearAllChoices();
      }
    }

    if (existing != null) {
      existing.finished();
    }
    _namedComponentReference = aValue;
    // Unlike the other two setters, the reference is registered with setReferenceState and is not
    // given a containing object here, since the assert expects it was created with this object as
    // its container.
    setReferenceState(aValue);

    // For example, if a TypeWrapperMessage was active, oldFieldName is "TypeWrapperMessage", so a
    // choice-replaced notification carries that wrapper as the old value; otherwise the change
    // notification carries existing.
    if ("NamedComponent".equals(oldFieldName)) {
      fireChangedNotification("NamedComponent", -1, existing, aValue, originator);
    } else {
      fireChoiceReplacedNotification(oldFieldName, "NamedComponent", f, aValue, originator);
    }
  }

  /**
   * A null name gives a null reference, which clears only this alternative.
   */
  public void setNamedComponentReference(String aName, ConfigUpdater originator) {
    NamedComponentReference ref = null;
    if (aName != null) {
      ref = new NamedComponentReference(this, aName);
    }
    setNamedComponentReference(ref, originator);
  }

  /**
   * A component defined within this MessageContent object.
   */
  public ComponentDefinition getLocalComponent() {
    return _localComponent;
  }

  /**
   * A component defined within this MessageContent object.
   */
  public void setLocalComponent(ComponentDefinition aValue, ConfigUpdater originator) {
    final ComponentDefinition existing = getLocalComponent(); // might be null
    String oldFieldName = "LocalComponent";
    Object f = null;
    // Same displacement rule as for the named reference: only an unset-to-set change outside
    // construction clears another alternative.
    if (aValue != null && existing == null && !isUnderConstruction()) {
      if ((f = getCurrentChoice()) != null) {
        oldFieldName = getXmlConfigNameOfCurrentChoice();
        if (f instanceof Finishable) {
          ((Finishable) f).finished();
        }
        clearAllChoices();
      }
    }

    if (existing != null) {
      existing.finished();
    }
    _localComponent = aValue;

    if (aValue != null) {
      // A nested component is attached under its field name and registered as a child, rather than
      // as a reference.
      aValue.setContainingObject(this, "LocalComponent");
      setChildState(aValue);
    }

    if ("LocalComponent".equals(oldFieldName)) {
      fireChangedNotification("LocalComponent", -1, existing, aValue, originator);
    } else {
      fireChoiceReplacedNotification(oldFieldName, "LocalComponent", f, aValue, originator);
    }
  }

  /**
   * The type wrapper message choice.
   * 
   * @see TypeWrapperMessage
   */
  public TypeWrapperMessage getTypeWrapperMessage() {
    return _typeWrapperMessage;
  }

  /**
   * The type wrapper message choice.
   * 
   * @see TypeWrapperMessage
   */
  public void setTypeWrapperMessage(TypeWrapperMessage aValue, ConfigUpdater originator) {
    final TypeWrapperMessage existing = getTypeWrapperMessage(); // might be null
    String oldFieldName = "TypeWrapperMessage";
    Object f = null;
    if (aValue != null && existing == null && !isUnderConstruction()) {
      if ((f = getCurrentChoice()) != null) {
        oldFieldName = getXmlConfigNameOfCurrentChoice();
        if (f instanceof Finishable) {
          ((Finishable) f).finished();
        }
        clearAllChoices();
      }
    }

    if (existing != null) {
      existing.finished();
    }
    _typeWrapperMessage = aValue;

    if (aValue != null) {
      // Attached and registered as a child in the same way as a local component.
      aValue.setContainingObject(this, "TypeWrapperMessage");
      setChildState(aValue);
    }

    if ("TypeWrapperMessage".equals(oldFieldName)) {
      fireChangedNotification("TypeWrapperMessage", -1, existing, aValue, originator);
    } else {
      fireChoiceReplacedNotification(oldFieldName, "TypeWrapperMessage", f, aValue, originator);
    }
  }

  /**
   * Returns the choice field that is currently active, or null.
   */
  public Object getCurrentChoice() {
    // If more than one field is set, for example while fields are filled during construction
    // without clearing, the named reference wins, then the local component, then the type wrapper.
    if (getNamedComponentReference() != null) {
      return getNamedComponentReference();
    }
    if (getLocalComponent() != null) {
      return getLocalComponent();
    }
    if (getTypeWrapperMessage() != null) {
      return getTypeWrapperMessage();
    }

    return null; // no active xml config choices
  }

  /**
   * Uses the same order as getCurrentChoice, so the name returned always matches the object
   * returned there.
   */
  public String getXmlConfigNameOfCurrentChoice() {
    if (getNamedComponentReference() != null) {
      return "NamedComponent";
    }
    if (getLocalComponent() != null) {
      return "LocalComponent";
    }
    if (getTypeWrapperMessage() != null) {
      return "TypeWrapperMessage";
    }

    return null;
    // no active "choice" xml config fields
  }

  /**
   * Clears all the choice fields.
   */
  private void clearAllChoices() {
    // Neither finishes the cleared values nor notifies; the setters do both around this call.
    _namedComponentReference = null;
    _localComponent = null;
    _typeWrapperMessage = null;

  }

  /**
   * Resets the three fields directly, with no finishing and no notifications.
   */
  public void init() {
    _namedComponentReference = null;
    _localComponent = null;
    _typeWrapperMessage = null;

  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
    super.endConstructionImpl(decoder, parent);
    // The superclass's fields are completed first, then this class's local descriptors, starting
    // at their offset, from the holder.
    ConfigObject.endConstruction(MessageContentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), MessageContentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true, this);
  }

  /**
   * The container is built when the holder class is first initialised, and it has no parent
   * descriptors.
   */
  private static class MessageContentDescriptorsHolder { //lazy holder
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(MessageContent.class, null, MessageContent.makeMessageContentDescriptors(), null);
  }

  private static Collection<XMLFieldDescriptor> makeMessageContentDescriptors() {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

    // These field names are the same strings the setters pass to the notifications and
    // getXmlConfigNameOfCurrentChoice returns.
    l.add(new XMLFieldDescriptor("NamedComponent", "tmd:NamedComponentReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("LocalComponent", "tmd:ComponentDefinition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("TypeWrapperMessage", "tmd:TypeWrapperMessage", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getMessageContentDescriptors() {
    return MessageContentDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getMessageContentDescriptors();
  }

  protected ConfigObject[] getFieldValuesOfTypeNested() {
    // Starts from the superclass's nested objects and adds only the two ConfigObject alternatives;
    // the named reference is reported as a smart reference instead.
    Object list = (Object) super.getFieldValuesOfTypeNested();
    if (_localComponent != null) {
      list = LazyList.add(list, _localComponent);
    }

    if (_typeWrapperMessage != null) {
      list = LazyList.add(list, _typeWrapperMessage);
    }

    final int size = LazyList.size(list);
    // Returns the shared empty array instead of allocating one.
    if (size == 0) {
      return EMPTY_NESTEDOBJ_ARRAY;
    }
    // If the accumulated value is already a ConfigObject array it is returned as is; otherwise
    // each element is copied out through LazyList.get.
    if (list instanceof ConfigObject[]) {
      return (ConfigObject[]) list;
    }

    ConfigObject a[] = new ConfigObject[size];
    for (int i = 0; i < size; i++) {
      a[i] = (ConfigObject) LazyList.get(list, i);
    }

    return a;
  }

  protected SmartReference[] getFieldValuesOfTypeSmartReference() {
    Object list = (Object) super.getFieldValuesOfTypeSmartReference();
    // The named reference is the only smart reference this class adds to the superclass's list.
    if (_namedComponentReference != null) {
      list = LazyList.add(list, _namedComponentReference);
    }

    final int size = LazyList.size(list);
    if (size == 0) {
      return EMPTY_SMARTREF_ARRAY;
    }
    if (list instanceof SmartReference[]) {
      return (SmartReference[]) list;
    }

    SmartReference a[] = new SmartReference[size];
    for (int i = 0; i < size; i++) {
      a[i] = (SmartReference) LazyList.get(list, i);
    }

    return a;
  }

}
