/*
 * Holds an ordered, mutable list of PropertyDefinition children within the config object tree and
 * keeps each addition, removal, replacement and reorder in step with the parent links and change
 * notifications of ConfigObject. Edits go through the index-based methods, and the name-based
 * helpers resolve a name to an index or instance first and then delegate to them. init must run
 * before any other member, because the backing list is created only there. XML mapping for the
 * list comes from a lazily built descriptor container.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PropertyDefinitionSet extends ConfigObject {


  /**
   * Backing list, null until init runs; the add and set methods reject null, so it holds no null
   * entries.
   */
  private List<com.zenvavio.transformer.dad.PropertyDefinition> _propertyDefinition;


  public PropertyDefinition getPropertyDefinition(int index) {
    return _propertyDefinition.get(index);
  }


  public int getPropertyDefinitionCount() {
    return _propertyDefinition.size();
  }


  public int indexOfPropertyDefinition(PropertyDefinition aValue) {
    return _propertyDefinition.indexOf(aValue);
  }


  /**
   * Appends the definition, makes this set its container under the field name
   * "PropertyDefinition", then fires the insert notification at the new last index (size minus one
   * after the add).
   */
  public void addPropertyDefinition(
                   com.zenvavio.transformer.dad.PropertyDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _propertyDefinition.add(aValue);
    aValue.setContainingObject(this,"PropertyDefinition");
    setChildState(aValue);
    fireInsertedNotification("PropertyDefinition", getPropertyDefinitionCount()-1, aValue, originator);
  }


  /**
   * An index outside 0..size makes ArrayList throw before the value is attached or any
   * notification fires.
   */
  public void addPropertyDefinition(int index, 
                   com.zenvavio.transformer.dad.PropertyDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _propertyDefinition.add(index,aValue);
    aValue.setContainingObject(this,"PropertyDefinition");
    setChildState(aValue);
    fireInsertedNotification("PropertyDefinition", index, aValue, originator);
  }


  /**
   * Calls finished() on the outgoing definition before dropping it, and the deletion notification
   * carries the index it held before removal.
   */
  public void removePropertyDefinition(int index, ConfigUpdater originator) {
    PropertyDefinition existing;
    existing = getPropertyDefinition(index);
    if (existing != null) {
      existing.finished();
    }
    _propertyDefinition.remove(index);
    if (existing != null) {
      fireDeletedNotification("PropertyDefinition", index, existing, originator);
    }
  }


  /**
   * The position is found with List.indexOf, so matching follows PropertyDefinition's equals; an
   * absent target throws instead of doing nothing.
   */
  public void removePropertyDefinition(com.zenvavio.transformer.dad.PropertyDefinition target, ConfigUpdater originator) {
    int index;
    index = _propertyDefinition.indexOf(target);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    removePropertyDefinition(index, originator);
  }


  /**
   * The displaced definition is finished before the new one takes its slot, and both go into a
   * single change notification for that index.
   */
  public void setPropertyDefinition(int index, 
                   com.zenvavio.transformer.dad.PropertyDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot set a null value in a list");
    }
    PropertyDefinition existing;
    existing = getPropertyDefinition(index);
    if (existing != null) {
      existing.finished();
    }
    _propertyDefinition.set(index,aValue);
    aValue.setContainingObject(this,"PropertyDefinition");
    setChildState(aValue);
    fireChangedNotification("PropertyDefinition", index, existing, aValue, originator);
  }


  /**
   * Rejects a null replacement before the lookup, so a failed call leaves the list unchanged.
   */
  public void replacePropertyDefinition(PropertyDefinition oldValue, PropertyDefinition newValue,
                  ConfigUpdater originator) {
    if (newValue == null) {
      throw new IllegalArgumentException("Cannot replace a value in a list with null");
    }
    int index;
    index = _propertyDefinition.indexOf(oldValue);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    setPropertyDefinition(index, newValue, originator); 
  }


  /**
   * newIndex counts positions after the removal: for [A,B,C], moving 0 to 2 removes A to give
   * [B,C], then inserts at 2 to give [B,C,A]. Both old and new values in the notification are the
   * moved instance.
   */
  public void resequencePropertyDefinition(int oldIndex, int newIndex, ConfigUpdater originator) {
    PropertyDefinition oldValue;
    oldValue = _propertyDefinition.remove(oldIndex);
    _propertyDefinition.add(newIndex,oldValue);
    fireResequencedNotification("PropertyDefinition", oldIndex, oldValue, newIndex, oldValue, originator);
  }


  /**
   * Replaces any existing list, so calling it again discards the current definitions without
   * finishing them.
   */
  public  void init() {
    _propertyDefinition = new ArrayList<com.zenvavio.transformer.dad.PropertyDefinition>();
  }


  /**
   * Superclass fields are completed first, then only this class's local descriptors at their
   * offset.
   */
  protected void  endConstructionImpl(ConfigDecodableDecoder decodeContext, ConfigDecodable predecessor)
         throws ConfigFileStructureException {
    super.endConstructionImpl(decodeContext,predecessor);
    endConstruction(PropertyDefinitionSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                    PropertyDefinitionSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                    false, this);
  }


  /**
   * Nested holder, so the descriptor container is built only when first used, under the JVM's
   * class-initialisation guarantee; its parent descriptors are null.
   */
  private static class PropertyDefinitionSetDescriptorsHolder {

    static final private DescriptorsContainer DESCRIPTORS_CONTAINER
         = new DescriptorsContainer(PropertyDefinitionSet.class,null,
                          PropertyDefinitionSet.makePropertyDefinitionSetDescriptors(),null);

  }


  /**
   * The single descriptor ties the field name used in notifications to the tmd:PropertyDefinition
   * element.
   */
  static private Collection<XMLFieldDescriptor> makePropertyDefinitionSetDescriptors() {
    List<XMLFieldDescriptor> l;
 
    l  = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("PropertyDefinition","tmd:PropertyDefinition",XMLFieldDescriptor.ELEMENT_REP,0,-1));
    return l;
  }


  protected static OrderedXMLFieldDescriptors getPropertyDefinitionSetDescriptors() {
    return PropertyDefinitionSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); 
  }


  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getPropertyDefinitionSetDescriptors();
  }


  /**
   * Merges the superclass's nested objects with this list through LazyList. It returns the shared
   * empty array when nothing is present, the LazyList array directly when it is already a
   * ConfigObject[], and otherwise a fresh copy built element by element.
   */
  protected ConfigObject[] getFieldValuesOfTypeNested() {
    Object list;
    list = super.getFieldValuesOfTypeNested();
    if (_propertyDefinition.size() > 0) {
      list = LazyList.add(list,_propertyDefinition);
    }

    int size;
    size = LazyList.size(list);
    if (size == 0) {
      return EMPTY_NESTEDOBJ_ARRAY;
    }
    if (list instanceof ConfigObject[]) {
      return (ConfigObject[]) list;
    }
    ConfigObject a[];
    a = new ConfigObject[size];
    for (int i = 0; i < size; i++) {
      a[i] = (ConfigObject) LazyList.get(list,i);
    }
    return a;
  }


  /**
   * Scans from the end, so when two definitions share a name the later one wins; returns null if
   * none matches.
   */
  public PropertyDefinition getPropertyDefinition(String name) {
    for (int i = getPropertyDefinitionCount() - 1; i >= 0; i--) {
      if (getPropertyDefinition(i).getName().strequals(name)) {
        return getPropertyDefinition(i);
      }
    }
    return null;
  }


  /**
   * Looks up by the name's string form and replaces in place, which keeps the existing position,
   * or appends when the name is new.
   */
  public void addOrReplacePropertyDefinition(PropertyDefinition pd, ConfigUpdater updater) {
    PropertyDefinition existing;

    existing = getPropertyDefinition(pd.getName().toString());
    if (existing == null) {
      addPropertyDefinition(pd,updater);
    } else {
      replacePropertyDefinition(existing,pd,updater);
    }
  }


  /**
   * An unknown name is ignored rather than treated as an error.
   */
  public void removePropertyDefinitionByName(String name, ConfigUpdater updater) {
    PropertyDefinition pd;

    pd = getPropertyDefinition(name);
    if (pd != null) {
      removePropertyDefinition(pd, updater);
    }
  }


  /**
   * Returns null rather than an empty array, so callers must check for null.
   */
  protected PropertyDefinition[] getAdditionalMetaPropertyDefinitions() {
    return null;
  }

}
