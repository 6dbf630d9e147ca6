package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.CompoundConditionOperator;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of conditions combined by a single operator.
 * 
 */
public class CompoundCondition
    extends ConfigObject
    implements ICompoundCondition<Condition>
{
    // ------------------------------------------------------------
    // Instance data
    // ------------------------------------------------------------

    /**
     * A boolean expression
     * 
     */
    private List<Condition> _condition;

    /**
     *  The compound conditions combining operator
     * 
     */
    private CompoundConditionOperator _operator;

    // ------------------------------------------------------------
    // Accessors for Condition
    // ------------------------------------------------------------

     /**
     * Get the specified Condition.
     *
     * @param aListIndex The index of the value to return
     */
    public Condition getCondition( int aListIndex )
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
        return _condition.get( aListIndex );
    }

    /**
     * Get the total number of Condition objects.
     * 
     *
     */
    public int getConditionCount() { return _condition.size(); }

    /**
     * Get the index of a specific Condition.
     * 
     * 
     * @param  aValue The value whose index is required
     * @return         The index of <code>aValue</code> or -1 if not found
     */
    public int indexOfCondition( Condition aValue )
    {
        return _condition.indexOf(aValue);
    }

    /**
     * Adds an instance of Condition to the collection.
     * 
     * @param  aValue The value to add
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void addCondition( Condition aValue, ConfigUpdater originator )
    {
        // Nulls are rejected because every element is given this object as its container.
        if (aValue == null) throw new IllegalArgumentException("Cannot add a null value to a list");
        _condition.add( aValue );
        aValue.setContainingObject( this, "Condition" );
        setChildState(aValue);
        // The index reported is the new last position, for example 3 after adding to a list of 3.
        fireInsertedNotification( "Condition", getConditionCount() - 1, aValue, originator );
    }

    /**
     * Inserts an instance of Condition to the collection at the specified index.
     * 
     * @param  aListIndex The list index to insert this value into 
     * @param  aValue The value to add
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void addCondition( int aListIndex, Condition aValue, ConfigUpdater originator )
    {
        if (aValue == null) throw new IllegalArgumentException("Cannot add a null value to a list");
        _condition.add(aListIndex, aValue);
        aValue.setContainingObject( this, "Condition" );
        setChildState(aValue);
        fireInsertedNotification( "Condition", aListIndex, aValue, originator );
    }

    /**
     * Remove an instance of Condition from the collection at the specified index.
     * This method will cause the object at the specified index to be finished
     * as objects can not outlive their containers.        
     */
    public void removeCondition( int aListIndex, ConfigUpdater originator )
    {
        // An out-of-range index throws here, before anything is finished or removed.
        Object existing = getCondition( aListIndex );

        Condition  existingCondition = (Condition) existing;

        if (existingCondition != null) existingCondition.finished();

        // Remove the value from the list.  This should be done after the finished method is called
        // but before the notification methods are called.
        _condition.remove(aListIndex );
        
        // The removed object is passed so listeners can see what was deleted even though it is
        // already finished.
        if (existing != null) fireDeletedNotification( "Condition", aListIndex, existing, originator );
    }

    /**
     * Remove an instance of Condition from the collection.
     * This method will cause the object to be finished as objects can not outlive their containers.        
     */
    public void removeCondition( Condition  target, ConfigUpdater originator )
    {
        int index = _condition.indexOf(target);
        // indexOf uses equals, so the first matching element is removed.
        if( index == -1 ) throw new IllegalArgumentException("target object not present");
        removeCondition( index, originator );
    }

    /**
     * Set the value of Condition.
     *
     * 
     * @param aListIndex The index of the value to set
     * @param  aValue The new value for the specified index
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     */
    public void setCondition( int aListIndex, Condition aValue, ConfigUpdater originator )
    {
        if (aValue == null) throw new IllegalArgumentException("Cannot set a null value in a list");
        Object existing = getCondition( aListIndex );

        Condition existingCondition = (Condition) existing;

        // The replaced condition is finished before the new one takes its slot; setting the same
        // object finishes it too.
        if (existingCondition != null) existingCondition.finished();

        // Put the new value into the correct location in the list
        _condition.set(aListIndex, aValue);
        
        aValue.setContainingObject( this, "Condition" );
        setChildState(aValue);
        fireChangedNotification( "Condition", aListIndex, existing, aValue, originator );
    }

    /**
     * Replace an instance of Condition in the collection with another one.
     * This method causes the object to be finished as objects can not outlive
     * their containers. This object will be the new container for the passed in value.    
     */
     public void replaceCondition( Condition  oldValue, Condition  aValue, ConfigUpdater originator )
    {
        if (aValue == null) throw new IllegalArgumentException("Cannot replace a value in a list with null");
        // Only the first occurrence of oldValue is replaced.
        int index = _condition.indexOf(oldValue);
        if( index == -1 ) throw new IllegalArgumentException("target object not present");
        setCondition( index, aValue, originator );
    }

    /**
     * Reorder the items in the list.
     * 
     * 
     * @param  oldIndex The position in the list of the object to move
     *               (prior to the move operation being performed).
     * @param  newIndex The desired position in the list of the object
     *                (after to the move operation has completed).
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required)
     * 
     * Using array semantics this method will move the object in index position oldIndex to index position newIndex.
     * For example, resequenceCondition(2,0, originator) will move the object currently stored in index position 2
     * to index position 0.
     * 
     * Note that no objects are finished or replaced by this operation.  Only
     * the relative order of the objects is changed.
     */
    public void resequenceCondition( int  oldIndex, int  newIndex, ConfigUpdater originator )
    {
       // Removing first shifts later items down, so newIndex refers to the list without the moved
       // item; for example moving 0 to 2 in [a,b,c] gives [b,c,a].
       Condition oldValue = _condition.remove(oldIndex);
       _condition.add(newIndex, oldValue);
       // The same object is passed as old and new value since only its position changed.
       fireResequencedNotification("Condition", oldIndex, oldValue, newIndex, oldValue, originator );
    }

    // ------------------------------------------------------------
    // Accessors for operator
    // ------------------------------------------------------------

    /**
     * Get the current operator.
     * 
     * 
     * @see CompoundCondition#_operator
     */
    public CompoundConditionOperator getOperator() { return _operator; }

    /**
     * Set the operator to a new value and issue a changed notification.
     * 
     * @param aValue The new value for the _operator attribute
     * @param originator Identifies the source of the update (allows the update
     * to be filtered out if required
     * @see CompoundCondition#getOperator()
     * @see CompoundCondition#_operator
     */

    public void setOperator( CompoundConditionOperator aValue, ConfigUpdater originator )
    {
        CompoundConditionOperator  existing = getOperator();
        _operator = aValue;
        fireChangedNotification( "operator", -1, existing, aValue, originator );
    }

     // ------------------------------------------------------------
     // Initialisation and finalisation
     // ------------------------------------------------------------

      /**
      * Initializes the receiver part.
      */
    public void init()
    {

        // The list is never null after init, so count and iteration need no null check.
        _condition = new ArrayList<Condition>();
        _operator = null;

    }

    protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent)
        throws ConfigFileStructureException
    {
        super.endConstructionImpl( decoder, parent );
        ConfigObject.endConstruction(CompoundConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), 
                CompoundConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this );
    }


    private static class CompoundConditionDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER;
        static
        {
            DESCRIPTORS_CONTAINER = 
                new DescriptorsContainer(CompoundCondition.class, null, makeCompoundConditionDescriptors(), null);
        }
    }


    private static Collection<XMLFieldDescriptor> makeCompoundConditionDescriptors()
    {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // Minimum 1 and maximum -1 mean at least one condition with no upper limit.
        l.add(new XMLFieldDescriptor("Condition", "tmd:Condition", XMLFieldDescriptor.ELEMENT_REP, 1, -1));
        l.add(new XMLFieldDescriptor("operator", "tmd:CompoundConditionOperator", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }


    protected static OrderedXMLFieldDescriptors getCompoundConditionDescriptors()
    {
        return CompoundConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }


    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getCompoundConditionDescriptors();
    }


    // ------------------------------------------------------------
    // Abstract method implementations
    // ------------------------------------------------------------

    /**
     * Return a fixed size array of all the nested objects contained in this
     * object.
     * 
     * @see ConfigObject#getFieldValuesOfTypeNested
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list = super.getFieldValuesOfTypeNested();
        // The whole list is added as one argument; LazyList is relied on to take its elements.
        if(_condition.size() > 0) list = LazyList.add(list, _condition);

        int size = LazyList.size(list);
        if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
        if (list instanceof ConfigObject[]) return (ConfigObject[]) list;
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i++)
        {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }


     /**
     * Return a fixed size array of all the ValidatedValueObject objects contained in
     * this object.
     *
     * @see ConfigObject#getFieldValuesOfTypeSimple
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        Object list = super.getFieldValuesOfTypeSimple();
        if(_operator != null) list = LazyList.add(list, _operator);
        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[]) return (ValidatedValue[]) list;
        ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++)
        {
            a[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return a;
    }

     /**
     * Returns a truncatable object used to display a simple text version of this 
     * object.
     * 
     * 
     */
    public Truncatable getTruncatable()
    {
        // The operator must be set here, since it is dereferenced without a null check.
        List<Truncatable> al = new ArrayList<Truncatable>();
        
        // The operator
        String operatorString = getOperator().toString();
                
        al.add(new NonTruncatableLiteralString("("));
        for(int i = 0; i < _condition.size(); ++i)
        {
            al.add(_condition.get(i).getTruncatable());
            // Operators go only between conditions, so three conditions give "(a op b op c)"; a
            // single condition gives "(a op)".
            if(i < (_condition.size() - 1) ) al.add(new NonTruncatableLiteralString(" " + operatorString + " "));
            else if(_condition.size() == 1) al.add(new NonTruncatableLiteralString(" " + operatorString));
        }
        al.add(new NonTruncatableLiteralString(")"));                
        return  new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
    }

    // Find the appropriate evaluation algorithm
    Condition.ConditionEvaluation getConditionEvaluation()
    {
        Condition.ConditionEvaluation evaluation = null;
        // The operator must be set; an operator type not listed here gives a null evaluation.
        switch(_operator.getType())
        {
            case AND:
            {
                evaluation = new MyAndEvaluation();
                break;
            }

            case OR:
            {
                evaluation = new MyOrEvaluation();
                break;
            }

            case XOR:
            {
                evaluation = new MyXorEvaluation();
                break;
            }

            case IFF:
            {
                evaluation = new MyIffEvaluation();
                break;
            }

            default:
                break;
        }

        return(evaluation);
    }


    // And evaluation algorithm
    private class MyAndEvaluation
        implements Condition.ConditionEvaluation
    {
        public boolean evaluate( ActionRuntime runtime  )
            throws ActionException, SkipAction, ActionRuntime.BreakpointBreak
        {
            int i;
            int conditionCount = getConditionCount();
            // Stops at the first false condition, so later conditions are not evaluated; an empty
            // list is true.
            for(i = 0; i < conditionCount; ++i)
            {
                Condition c = getCondition(i);
                if(!c.rEvaluate(runtime))
                {
                    return(false);
                }
            }
            return(true);
        }
    }


        // Or evaluation algorithm
    private class MyOrEvaluation
        implements Condition.ConditionEvaluation
    {
        public boolean evaluate( ActionRuntime runtime  )
            throws ActionException, SkipAction, ActionRuntime.BreakpointBreak
        {
            int i;
            int conditionCount = getConditionCount();
            // Stops at the first true condition; an empty list is false.
            for(i = 0; i < conditionCount; ++i)
            {
                Condition c = getCondition(i);
                if(c.rEvaluate(runtime))
                {
                    return(true);
                }
            }
            return(false);
        }
    }


    // Exclusive Or evaluation algorithm
    private class MyXorEvaluation
        implements Condition.ConditionEvaluation
    {
        public boolean evaluate( ActionRuntime runtime  )
            throws ActionException, SkipAction, ActionRuntime.BreakpointBreak
        {
            int i;
            int conditionCount = getConditionCount();
            boolean xorIsTrue = false;
            for(i = 0; i < conditionCount; ++i)
            {
                Condition c = getCondition(i);
                // Once one condition is true, any second true makes the result false and ends the
                // loop early.
                if(xorIsTrue)  // we are looking for a second TRUE
                {
                    if(c.rEvaluate(runtime)) return(false);
                }
                else  // no TRUE yet so try anything
                {
                    // Conditions before the first true one are all evaluated.
                    xorIsTrue = c.rEvaluate(runtime);
                }
            }
            return(xorIsTrue);
        }
    }


    // IFF (if and only if) evaluation algorithm!!
    private class MyIffEvaluation
        implements Condition.ConditionEvaluation
    {
        public boolean evaluate( ActionRuntime runtime  )
            throws ActionException, SkipAction, ActionRuntime.BreakpointBreak
        {
            int i;
            int conditionCount = getConditionCount();

            // If there are less than 2 conditions, return true
            if(conditionCount > 1)
            {
                Condition c = getCondition(0);
                // Get the value of the first condition
                boolean initialValue = c.rEvaluate(runtime);

                for(i = 1; i < conditionCount; ++i)
                {
                    c = getCondition(i);
                    // Every condition must match the first one's value, so all true or all false
                    // gives true.
                    if(c.rEvaluate(runtime) != initialValue) return(false);
                }
            }
            return(true);
        }
    }

}
