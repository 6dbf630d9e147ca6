/*
 * Holds one exception rule: a scenario, an action, and a flag for whether the default value is
 * used. Each setter reads the old value, stores the new one, and fires a change notification that
 * carries the field name, both values, -1 as the index, and the originator it was given. The three
 * fields are declared as XML elements in the order Scenario, UseDefaultValue, Action. Only the
 * non-null scenario and action are reported as simple values. ActionExceptionSet builds these
 * rules itself and places them in tables indexed by their scenario's int value.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

/**
 * Element type "ActionExceptionRule".
 * <p>
 * This class represents XML elements of type <code>ActionExceptionRule</code>.
 * <p>
 */
public class ActionExceptionRule extends ConfigObject
{
  // Instance variables

  private com.zenvavio.transformer.dad.simpletypes.AER_Scenario _scenario;
  /**
   * This is a primitive boolean, so getFieldValuesOfTypeSimple never includes it among the
   * ValidatedValue results.
   */
  private boolean _useDefaultValue;
  private com.zenvavio.transformer.dad.simpletypes.AER_Action _action;

  // Methods

  /**
   * Returns the value of the _scenario member variable.
   */
  public com.zenvavio.transformer.dad.simpletypes.AER_Scenario getScenario()
  {
    return _scenario;
  }

  /**
   * Sets the value of the _scenario member variable.
   */  
  public void setScenario(
    com.zenvavio.transformer.dad.simpletypes.AER_Scenario aValue, ConfigUpdater originator)
  {
    // The old value is read before the assignment so that the notification can report both the
    // value before and the value after.
    com.zenvavio.transformer.dad.simpletypes.AER_Scenario
    existing = getScenario();
    _scenario = aValue;
    fireChangedNotification("Scenario", -1, existing, aValue, originator);
  }

  /**
   * Returns the value of the _useDefaultValue member variable.
   */
  public boolean getUseDefaultValue()
  {
    return _useDefaultValue;
  }

  /**
   * Sets the value of the _useDefaultValue member variable.
   */  
  public void setUseDefaultValue(
    boolean aValue, ConfigUpdater originator)
  {
    // The notification follows the same order as setScenario: read the old value, assign, then
    // notify.
    boolean
    existing = getUseDefaultValue();
    _useDefaultValue = aValue;
    fireChangedNotification("UseDefaultValue", -1, existing, aValue, originator);
  }

  /**
   * Returns the value of the _action member variable.
   */
  public com.zenvavio.transformer.dad.simpletypes.AER_Action getAction()
  {
    return _action;
  }

  /**
   * Sets the value of the _action member variable.
   */  
  public void setAction(
    com.zenvavio.transformer.dad.simpletypes.AER_Action aValue, ConfigUpdater originator)
  {
    com.zenvavio.transformer.dad.simpletypes.AER_Action
    existing = getAction();
    // ActionExceptionSet calls this setter with a null originator, both when it builds its shared
    // sets and when it marks scenarios NOT_APPLICABLE.
    _action = aValue;
    fireChangedNotification("Action", -1, existing, aValue, originator);
  }

  /**
   * Resets all three fields: the scenario and action become null and the flag becomes false.
   */
  public void init()
  {
    _scenario = null;
    _useDefaultValue = false;
    _action = null;
  }

  /**
   * The superclass is finished first, and then the three locally declared descriptors are finished
   * at this class's offset.
   */
  protected void endConstructionImpl(
      ConfigDecodableDecoder decoder,
      ConfigDecodable parent)
      throws com.zenvavio.transformer.configfiles.ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    ConfigObject.endConstruction(
      ActionExceptionRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
      ActionExceptionRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
      false,
      this);
  }

  /**
   * The holder is loaded on first use, so the descriptor list is built once, only when it is first
   * needed.
   */
  private static class ActionExceptionRuleDescriptorsHolder
  {
    private static final DescriptorsContainer
    DESCRIPTORS_CONTAINER =
        new DescriptorsContainer(
            ActionExceptionRule.class,
            null,
            ActionExceptionRule.makeActionExceptionRuleDescriptors(),
            null);
  }

  private static java.util.Collection<XMLFieldDescriptor> makeActionExceptionRuleDescriptors()
  {
    java.util.List<XMLFieldDescriptor> descriptors = new java.util.ArrayList<XMLFieldDescriptor>();
    // The elements are added in this order, and getDescriptors hands them out as an ordered
    // collection.
    descriptors.add(new XMLFieldDescriptor("Scenario", "tmd:AER_Scenario", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    descriptors.add(new XMLFieldDescriptor("UseDefaultValue", "xs:boolean", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    descriptors.add(new XMLFieldDescriptor("Action", "tmd:AER_Action", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    return descriptors;
  }

  protected static OrderedXMLFieldDescriptors getActionExceptionRuleDescriptors()
  {
    return ActionExceptionRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors() {return getActionExceptionRuleDescriptors();}

  /**
   * Simple fields are returned in a virtual array.
   */
  @Override
  protected ValidatedValue[] getFieldValuesOfTypeSimple()
  {
    // The superclass's values come first, followed by the scenario and then the action, each added
    // only when it is non-null. For example, with no superclass values and only the scenario set,
    // size is 1 and the result is a one-element array holding the scenario.
    Object
    list = super.getFieldValuesOfTypeSimple();
    if (_scenario != null)
      list = LazyList.add(list, _scenario);
    if (_action != null)
      list = LazyList.add(list, _action);

    int size = LazyList.size(list);
    // When nothing was collected, the shared EMPTY_SIMPLE_ARRAY is returned instead of a new
    // array.
    if (size == 0)
      return (EMPTY_SIMPLE_ARRAY);
    else if (list instanceof ValidatedValue [])
      return ((ValidatedValue [])list);
    else
    {
      // In this branch the list is not already a ValidatedValue array, so its entries are copied
      // one by one into a new array.
      ValidatedValue
      result[] = new ValidatedValue[size];
      for (int i=0; i<size; i++)
        result[i] = (ValidatedValue)LazyList.get(list,i);
      return (result);
    }
  }
}
