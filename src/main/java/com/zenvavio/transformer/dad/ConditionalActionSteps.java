package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This type contains a Condition tree followed by ActionSteps. When
 * the Condition of this ConditionalActionSteps evaluates to true, the action
 * steps will get executed
 */
public class ConditionalActionSteps extends ActionSteps 
                                           implements UserSelectableConfigObject, HasCondition<Condition> {
  
  /**
   * Gets the Condition which must hold for this ConditionalActionSteps's ActionSteps
   * to be executed
   */
  public  Condition getCondition()  { return _condition; }
  /** 
   *  Sets the attribute accessed through mutator getCondition().<br/>
   */
  public  void setCondition(Condition aValue, ConfigUpdater originator) 
  {
    Condition oldChild = getCondition();
    if (oldChild != null) 
    {
      // The previous condition is finished before the new one is attached, so two trees never
      // share this parent.
      oldChild.finished();
    }
    _condition = aValue;
    if (aValue != null)
    {
      // The new condition is given this object as parent under the field name "Condition",
      // matching its descriptor.
      aValue.setContainingObject(this, "Condition");
      setChildState(aValue);
    }
    // Notification is sent even when the condition is cleared, with a null new value.
    fireChangedNotification("Condition", -1, oldChild, aValue, originator);
  }
  
  /** Field _condition.*/
  private Condition _condition;
  
  /** 
   *  Resets all attributes and subobjects of the receiver
   *  to their initial state (same as new)
   */
  public void init()
  {
    super.init();
    // Cleared directly, so the previous condition is not finished and no listeners are told.
    _condition = null;
  }
  
  
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    ConfigObject.endConstruction(ConditionalActionStepsDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ConditionalActionStepsDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }
  
  
  /**
   *  Private class used to defer the building of our static list of XMLFieldDescriptors 
   *  until it is actually needed by ConfigDecodableDecoder
   */
  private static class ConditionalActionStepsDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
      new DescriptorsContainer(
        ConditionalActionSteps.class,
        ActionSteps.getActionStepsDescriptors(),
        makeConditionalActionStepsDescriptors(),
        null);
  }
  
  
  private static Collection<XMLFieldDescriptor> makeConditionalActionStepsDescriptors()
  {
    List<XMLFieldDescriptor> descriptors = new ArrayList<>();
    // The one local field: a required Condition that occurs exactly once.
    descriptors.add(new XMLFieldDescriptor("Condition", "tmd:Condition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    return descriptors;
  }
  
  
  /** Return the full set of XMLFieldDescriptors for this type's XML fields */
  protected static OrderedXMLFieldDescriptors getConditionalActionStepsDescriptors()
  {
    return ConditionalActionStepsDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  
  /** Return the descriptor of our concrete class */
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getConditionalActionStepsDescriptors();
  }
  
  
  
  /** Return an array containing all of the children of type ConfigObject */
  protected ConfigObject[] getFieldValuesOfTypeNested()
  {
    Object list = super.getFieldValuesOfTypeNested();
    // The condition is added after the inherited children, so it comes last in the nested array.
    if (_condition != null) list = LazyList.add(list, _condition);
    int size = LazyList.size(list);
    
    if (size == 0)
      return(EMPTY_NESTEDOBJ_ARRAY);
    
    if (list instanceof ConfigObject[])
      return (ConfigObject[])list;
    
    ConfigObject[] configObjects = new ConfigObject[size];
    for (int i = 0; i < size; i++)
      configObjects[i] = (ConfigObject)LazyList.get(list, i);
    
    return (configObjects);
  }
  
   
   /**
    * Gets the details for this element usage to determine the order of truncation strategy.
    */
   public Truncatable getDetailsTruncatable() {
     // Throws NullPointerException when no condition is set.
     return getCondition().getTruncatable();
   }
   
    /**
     * Gets the Truncatable for this element usage.
     */
    public Truncatable getTruncatable(){
      Truncatable[] truncatables = new Truncatable[2];
      // Shown as "<conditional text>: " followed by the condition, so truncation can shorten the
      // condition while keeping the label.
      truncatables[0] = new TruncatableLiteralString(dgetConditionalString() + ": ");  //$NON-NLS-1$
      truncatables[1] = getDetailsTruncatable();
      return new TruncatableCollection(truncatables);
    }

    /** @See ComponentDefinition.isThisOrSpecificChildInError() */
    public boolean isThisOrSpecificChildInError()
    {
      // Assumes a condition is present; a null condition throws here instead of reporting an
      // error.
      return(isInError() || _condition.isInError() || _condition.isChildInError());
    }
    
    protected void buildRunTime()
    {
      super.buildRunTime();
      // The condition's action exception settings are pushed down only after the superclass has
      // built its runtime.
      _condition.pushdownAER();
    }
    
    
    @Override
    public List<SearchableString> getSearchableStrings()
    {
      // Only the condition's strings are searchable here; strings from the inherited steps are not
      // added.
      return _condition.getSearchableStrings();
    }
}
