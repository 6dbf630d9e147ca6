/*
 * Represents a logical NOT in a condition configuration. It holds one child Condition, decoded
 * from a single "Condition" element, and at run time returns the inverse of that child's result.
 * setCondition attaches the child to this object and raises a change notification, and
 * getFieldValuesOfTypeNested exposes the child to tree traversal. getTruncatable renders the
 * object as NOT(...) around the child's own rendering. Evaluation goes through
 * getConditionEvaluation, whose inner class reads _condition each time it runs, so replacing the
 * child changes later results.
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
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NOT_Condition
  extends ConfigObject
  implements  INotCondition<Condition>
{

  /**
   * The single negated child. It is null until decoded or set, and once set it is attached to this
   * object as its container.
   */
  private Condition _condition;
  
  @Override
  public Condition getCondition()
  {
    return _condition;
  }
  
  @Override
  public void setCondition(Condition aValue,
                           ConfigUpdater originator)
  {
    // The outgoing child is told it is finished before it is replaced. It is still passed to the
    // change notification as the old value.
    Condition existing = getCondition();
    if (existing != null)
    {
      existing.finished();
    }
    _condition = aValue;
    if (aValue != null)
    {
      // The field name given here matches the "Condition" descriptor below and the name used in
      // the notification.
      aValue.setContainingObject(this, "Condition");
      setChildState(aValue);
    }
    fireChangedNotification("Condition", -1, existing, aValue, originator);
  }
  
  @Override
  public void init()
  {
    // Only clears the field. Unlike setCondition, it neither finishes a previous child nor fires a
    // notification.
    _condition = null;
  }
  
  protected void endConstructionImpl(ConfigDecodableDecoder decoder,
    ConfigDecodable parent)
    throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    // The superclass finishes first. Then the local descriptors, which hold only the "Condition"
    // element, are applied at this class's offset.
    ConfigObject.endConstruction(NOT_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                        NOT_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                        false, this);
  }
  
  private static class NOT_ConditionDescriptorsHolder
  {
     /**
      * Because this container sits in a nested holder class, it is built the first time the holder
      * is touched, not when NOT_Condition itself loads.
      */
     private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(NOT_Condition.class, null,
     makeNOT_ConditionDescriptors(), null);
  }
  
  private static Collection<XMLFieldDescriptor> makeNOT_ConditionDescriptors()
  {
     List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
      l.add(new XMLFieldDescriptor("Condition",
                                    "tmd:Condition",
                                    XMLFieldDescriptor.ELEMENT_REP,
                                    1,
                                    1));
    return l;
  }
  
  protected static OrderedXMLFieldDescriptors getNOT_ConditionDescriptors()
  {
    return NOT_ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getNOT_ConditionDescriptors();
  }
  
  /**
   * External access for the NOT Tag.
   */ 
  public static final String NOT    = "NOT";
  
  protected ConfigObject[] getFieldValuesOfTypeNested()
  {
    // Starts from the nested objects the superclass reports and appends the child. With a child
    // and nothing inherited, the result is a one-element array.
    Object list = super.getFieldValuesOfTypeNested();
    if (_condition != null)
    {
      list = LazyList.add(list, _condition);
    }
    int size = LazyList.size(list);
    if (size == 0)
    {
      return EMPTY_NESTEDOBJ_ARRAY;
    }
    // If the lazy list is already a ConfigObject array it is returned as is; otherwise its items
    // are copied into a new array of the counted size.
    if (list instanceof ConfigObject [])
    {
         return (ConfigObject[])list;
    }
    ConfigObject [] a = new ConfigObject[size];
    for (int i = 0; i < size; i++)
    {
      a[i] = (ConfigObject)LazyList.get(list, i);
    }
    return a;
  }
  
  public Truncatable getTruncatable()
  {
    List<Truncatable> al = new ArrayList<>();
    // The child's rendering is wrapped in two literal pieces marked non-truncatable.
    al.add(new NonTruncatableLiteralString("NOT("));
    al.add(getCondition().getTruncatable());
    al.add(new NonTruncatableLiteralString(")"));

    return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
  }

  Condition.ConditionEvaluation getConditionEvaluation()
  {
    // A new evaluator is returned on each call. It keeps no state of its own and reads _condition
    // when it is evaluated.
    return new MyConditionEvaluation();
  }
  
  private class MyConditionEvaluation
    implements Condition.ConditionEvaluation
  {

    /**
     * A child that evaluates to true makes this return false. Exceptions from the child pass
     * through unchanged.
     */
    public boolean evaluate(ActionRuntime runtime)
      throws ActionException, SkipAction, ActionRuntime.BreakpointBreak
    {
      // notice the negation...
      return !_condition.rEvaluate(runtime);
    }
  }
  
}
