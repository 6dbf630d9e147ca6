/*
 * Represents a type definition that holds one of two alternatives, a business object type
 * reference or nested complex content. Setting one of them when it was empty, outside
 * construction, finishes and clears the current other choice. The setter then fires a
 * choice-replaced notification instead of a plain change. The descriptors name both alternatives
 * as elements, and the field-value getters report the reference among smart references and the
 * complex content among nested objects.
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
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TypeDefinition extends ConfigObject {
  private BusinessObjectTypeReference _businessObjectTypeReference;
  private ComplexContentType _complexContent;

  public BusinessObjectTypeReference getBusinessObjectTypeReference() {
    return _businessObjectTypeReference;
  }

  public void setBusinessObjectTypeReference(BusinessObjectTypeReference aValue, ConfigUpdater changer) {
    // The reference passed in must already belong to this object.
    assert aValue == null || aValue.getContainingObject() == this;
    BusinessObjectTypeReference oldValue = getBusinessObjectTypeReference();
    String oldKey = "BusinessObjectType";
    Object oldChoice = null;
    // The alternative is cleared only when a value newly replaces an empty field, and not while
    // the object is being decoded. During construction both fields can therefore be assigned
    // without interference.
    if (aValue != null && oldValue == null && !isUnderConstruction()) {
      // Finish with the old choice (if any) and then clear all
      oldChoice = getCurrentChoice();
      if (oldChoice != null) {
        // oldKey becomes the XML name of the choice being replaced. If complex content was set, it
        // is "ComplexContent", and the notification below reports a replacement from
        // ComplexContent to BusinessObjectType.
        oldKey = getXmlConfigNameOfCurrentChoice();
        if (oldChoice instanceof Finishable)
          ((Finishable) oldChoice).finished();
        clearAllChoices();
      }
    }
    // The reference being replaced is finished before the new one is stored, including when the
    // new value is null.
    if (oldValue != null)
      oldValue.finished();
    _businessObjectTypeReference = aValue;
    // Called for null as well, so clearing the reference updates the reference state too.
    setReferenceState(aValue);
    if ( "BusinessObjectType".equals(oldKey)) {
      fireChangedNotification("BusinessObjectType", -1, oldValue, aValue, changer);
    } else {
      fireChoiceReplacedNotification(oldKey, "BusinessObjectType", oldChoice, aValue, changer);
    }
  }

  /**
   * A null name clears the reference; otherwise a new reference owned by this object is created.
   */
  public void setBusinessObjectTypeReference(String aName, ConfigUpdater changer) {
    BusinessObjectTypeReference bor = null;
    if (aName != null) {
      bor = new BusinessObjectTypeReference(this, aName);
    }
    setBusinessObjectTypeReference(bor, changer);
  }

  public ComplexContentType getComplexContent() {
    return _complexContent;
  }

  public void setComplexContent(ComplexContentType aValue, ConfigUpdater changer) {
    ComplexContentType oldValue = getComplexContent();
    String oldKey = "ComplexContent";
    Object oldChoice = null;
    if (aValue != null && oldValue == null && !isUnderConstruction()) {
      // Finish with the old choice (if any) and then clear all
      oldChoice = getCurrentChoice();
      if (oldChoice != null) {
        oldKey = getXmlConfigNameOfCurrentChoice();
        if (oldChoice instanceof Finishable)
          ((Finishable) oldChoice).finished();
        clearAllChoices();
      }
    }
    if (oldValue != null)
      oldValue.finished();
    _complexContent = aValue;
    // Only a non-null child is attached to this object under the "ComplexContent" field name and
    // marked as a child.
    if (aValue != null) {
      aValue.setContainingObject(this, "ComplexContent");
      setChildState(aValue);
    }
    // A plain change is fired when no other choice was replaced, for example when replacing one
    // complex content with another or clearing it.
    if ( "ComplexContent".equals(oldKey)) {
      fireChangedNotification("ComplexContent", -1, oldValue, aValue, changer);
    } else {
      fireChoiceReplacedNotification(oldKey, "ComplexContent", oldChoice, aValue, changer);
    }
  }

  /**
   * If both fields are set, the business object type reference wins.
   * getXmlConfigNameOfCurrentChoice uses the same order.
   */
  public Object getCurrentChoice() {
    if (getBusinessObjectTypeReference() != null)
      return getBusinessObjectTypeReference();
    if (getComplexContent() != null)
      return getComplexContent();
    return null;
  }

  public String getXmlConfigNameOfCurrentChoice() {
    if (getBusinessObjectTypeReference() != null)
      return "BusinessObjectType";
    if (getComplexContent() != null)
      return "ComplexContent";
    return null;
  }

  /**
   * Nulls both fields without finishing them or firing notifications. The setters finish the old
   * choice before calling this.
   */
  private void clearAllChoices() {
    _businessObjectTypeReference = null;
    _complexContent = null;
  }

  /**
   * init
   */
  public void init() {
    _businessObjectTypeReference = null;
    _complexContent = null;
  }

  /**
   * endConstructionImpl
   * @param d ConfigDecodableDecoder
   * @param parent ConfigDecodable
   * @throws ConfigFileStructureException
   */
  protected void endConstructionImpl(ConfigDecodableDecoder d,
                                     ConfigDecodable parent) throws
      ConfigFileStructureException {
    super.endConstructionImpl(d, parent);
    ConfigObject.endConstruction(TypeDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                                 getLocalDescriptors(),
                                 TypeDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.
                                 getLocalDescriptorsOffset(), true, this);
  }


  /**
   * Nested holder that builds the descriptors container lazily on first use, with no parent
   * descriptors passed in.
   */
  private static class TypeDefinitionDescriptorsHolder {

    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new
        DescriptorsContainer(TypeDefinition.class, null,
                             makeTypeDefinitionDescriptors(), null);

  }

  private static Collection<XMLFieldDescriptor> makeTypeDefinitionDescriptors() {
    List<XMLFieldDescriptor> list = new ArrayList<>();
    list.add(new XMLFieldDescriptor("BusinessObjectType",
                                    "tmd:BusinessObjectTypeReference", XMLFieldDescriptor.ELEMENT_REP, 1,
                                    1));
    list.add(new XMLFieldDescriptor("ComplexContent",
                                    "tmd:ComplexContentType", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    return list;
  }

  protected static OrderedXMLFieldDescriptors getTypeDefinitionDescriptors() {
    return TypeDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  /**
   * getDescriptors
   * @return OrderedXMLFieldDescriptors
   */
  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getTypeDefinitionDescriptors();
  }

  /**
   * getFieldValuesOfTypeNested
   * @return ConfigObject[]
   */
  protected ConfigObject[] getFieldValuesOfTypeNested() {
    // Only the complex content is reported as a nested object. The business object type reference
    // is reported by getFieldValuesOfTypeSmartReference instead.
    Object result = super.getFieldValuesOfTypeNested();
    if (_complexContent != null)
        result = LazyList.add(result, _complexContent);
    int size = LazyList.size(result);
    // An empty result returns the shared EMPTY_NESTEDOBJ_ARRAY. A result LazyList already holds as
    // a ConfigObject[] is returned as is, and otherwise the entries are copied into a new array.
    if (size == 0) {
      return EMPTY_NESTEDOBJ_ARRAY;
    }
    else if (result instanceof ConfigObject[]) {
      return (ConfigObject[]) result;
    }
    else {
      ConfigObject l[] = new ConfigObject[size];
      for (int i = 0; i < size; i++) {
        l[i] = (ConfigObject) LazyList.get(result, i);
      }
      return l;
    }
  }

  /**
   * getFieldValuesOfTypeSmartReference
   * @return SmartReference[]
   */
  protected SmartReference[] getFieldValuesOfTypeSmartReference() {
    Object result = super.getFieldValuesOfTypeSmartReference();
    // With no references from the parent and the business object type set, size is 1 and a
    // one-element array is returned, unless LazyList already holds a SmartReference[].
    if (_businessObjectTypeReference != null)
        result = LazyList.add(result, _businessObjectTypeReference);
    int size = LazyList.size(result);
    if (size == 0) {
      return EMPTY_SMARTREF_ARRAY;
    }
    else if (result instanceof SmartReference[]) {
      return (SmartReference[]) result;
    }
    else {
      SmartReference l[] = new SmartReference[size];
      for (int i = 0; i < size; i++) {
        l[i] = (SmartReference) LazyList.get(result, i);
      }
      return l;
    }
  }
}
