/*
 * Holds a two-term comparison in a configuration tree: two NodeSpec terms and a
 * ComparisonConditionOperator, each set through a setter that fires a change notification with the
 * old and new values. Field descriptors list the three values in order for decoding, and the
 * nested and simple field accessors hand the terms and operator to the ConfigObject base. At
 * design time each term is validated against the other. At run time getConditionEvaluation builds
 * an evaluator that chooses a comparison strategy once, from the operator and the terms' business
 * object types, and applies it on each evaluate call.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.dad.simpletypes.ComparisonConditionOperator;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Node to compare two NodeSpecs.
 * 
 */
public class Comparison extends ConfigObject
{
    private NodeSpec _firstTerm;

    public NodeSpec getFirstTerm()
    {
        return _firstTerm;
    }

    /**
     * The old term is finished before it is replaced, and the new one is told its container and
     * property name and joins the child state. A null value clears the term but still fires the
     * notification with the old value.
     */
    public void setFirstTerm(NodeSpec aValue, ConfigUpdater originator)
    {
        NodeSpec existing = getFirstTerm();
        if (existing != null)
            existing.finished();
        _firstTerm = aValue;
        if (aValue != null)
        {
            aValue.setContainingObject(this, "FirstTerm");
            setChildState(aValue);
        }
        fireChangedNotification("FirstTerm", -1, existing, aValue, originator);
    }

    private ComparisonConditionOperator _operator;

    public ComparisonConditionOperator getOperator()
    {
        return _operator;
    }

    /**
     * The operator has no containment or child state to update, so only the notification is fired.
     */
    public void setOperator(ComparisonConditionOperator aValue, ConfigUpdater originator)
    {
        ComparisonConditionOperator existing = getOperator();
        _operator = aValue;
        fireChangedNotification("Operator", -1, existing, aValue, originator);
    }

    private NodeSpec _secondTerm;

    public NodeSpec getSecondTerm()
    {
        return _secondTerm;
    }

    public void setSecondTerm(NodeSpec aValue, ConfigUpdater originator)
    {
        NodeSpec existing = getSecondTerm();
        if (existing != null)
            existing.finished();
        _secondTerm = aValue;
        if (aValue != null)
        {
            aValue.setContainingObject(this, "SecondTerm");
            setChildState(aValue);
        }
        fireChangedNotification("SecondTerm", -1, existing, aValue, originator);
    }

    /**
     * Resets all three values to null. Evaluation and getTruncatable read them without null
     * checks, so all three must be set before either is used.
     */
    public void init()
    {
        _firstTerm = null;
        _operator = null;
        _secondTerm = null;
    }

    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // Completes the fields listed in the local descriptors after the base class has finished
        // its own construction.
        ConfigObject.endConstruction(ComparisonDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ComparisonDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * The holder class delays building the descriptor container until first access; Comparison has
     * no inherited descriptors.
     */
    private static class ComparisonDescriptorsHolder
    {
        private static final com.zenvavio.transformer.configfiles.DescriptorsContainer DESCRIPTORS_CONTAINER =
            new com.zenvavio.transformer.configfiles.DescriptorsContainer(Comparison.class,
                null, makeComparisonDescriptors(), null);
    }

    /**
     * Lists FirstTerm, Operator and SecondTerm in that order, with names matching the property
     * names used by the setters.
     */
    private static java.util.Collection<com.zenvavio.transformer.configfiles.XMLFieldDescriptor> makeComparisonDescriptors()
    {
        java.util.List<com.zenvavio.transformer.configfiles.XMLFieldDescriptor> l = new java.util.ArrayList<>();
        l.add(new com.zenvavio.transformer.configfiles.XMLFieldDescriptor("FirstTerm", "tmd:NodeSpec", 1, 1, 1));
        l.add(new com.zenvavio.transformer.configfiles.XMLFieldDescriptor("Operator", "tmd:ComparisonConditionOperator", 1, 1, 1));
        l.add(new com.zenvavio.transformer.configfiles.XMLFieldDescriptor("SecondTerm", "tmd:NodeSpec", 1, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getComparisonDescriptors()
    {
        return ComparisonDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getComparisonDescriptors();
    }

    /**
     * Appends each non-null term to whatever the base class supplied. It returns the shared empty
     * array when there is nothing, and returns the collected value directly when it is already a
     * ConfigObject array; otherwise it copies element by element. With only FirstTerm set and no
     * base entries, the result has one element.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list = super.getFieldValuesOfTypeNested();
        if (_firstTerm != null)
            list = com.zenvavio.transformer.util.LazyList.add(list, _firstTerm);
        if (_secondTerm != null)
            list = com.zenvavio.transformer.util.LazyList.add(list, _secondTerm);
        int size = com.zenvavio.transformer.util.LazyList.size(list);
        if (size == 0)
            return EMPTY_NESTEDOBJ_ARRAY;
        if (list instanceof ConfigObject[])
            return (ConfigObject[]) list;
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i++)
        {
            a[i] = (ConfigObject) com.zenvavio.transformer.util.LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Uses the same collection pattern as the nested accessor, for the operator, which is the only
     * simple-typed value.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        Object list = super.getFieldValuesOfTypeSimple();
        if (_operator != null)
            list = com.zenvavio.transformer.util.LazyList.add(list, _operator);
        int size = com.zenvavio.transformer.util.LazyList.size(list);
        if (size == 0)
            return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[])
            return (ValidatedValue[]) list;
        ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++)
        {
            a[i] = (ValidatedValue) com.zenvavio.transformer.util.LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Renders the first term, then the operator's test string with one space on each side, then
     * the second term; only the middle literal is marked as not truncatable.
     */
    public Truncatable getTruncatable()
    {
        List<Truncatable> al = new ArrayList<>();
        al.add(getFirstTerm().getTruncatable());
        Truncatable t = new NonTruncatableLiteralString(" " + getOperator().getComparisonTestString() + " ");
        al.add(t);
        al.add(getSecondTerm().getTruncatable());
        return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
    }

    /**
     * knownError is computed before either validation, so both calls see the error state from
     * before validation. Each term is told whether it is the first and which term it is compared
     * with, and the child error flags are cleared afterwards.
     */
    protected void buildDesignTime2PostChildren()
    {
        boolean knownError = _firstTerm.isChildInError() || _secondTerm.isChildInError();
        _firstTerm.validateFromComparison(this, true, _secondTerm, knownError);
        _secondTerm.validateFromComparison(this, false, _firstTerm, knownError);
        resetChildErrorFlags();
    }

    /**
     * Builds a new evaluator on each call; the evaluator reads the current terms and operator when
     * constructed to decide its strategy.
     */
    Condition.ConditionEvaluation getConditionEvaluation()
    {
        return new MyConditionEvaluation();
    }

    /**
     * For object comparisons: a non-null _bot means the business object type's value adapter
     * orders the values, _doInteger compares Integers, _isComparable uses compareTo, and
     * _doEqualityOnly allows only equality-based answers. _doFirst and _doSecond hold the terms in
     * evaluation order, possibly swapped.
     */
    private class MyConditionEvaluation implements Condition.ConditionEvaluation
    {
        private BusinessObjectType _bot = null;
        private boolean _doInteger = false;
        private boolean _isComparable = false;
        private boolean _doEqualityOnly = false;
        private int _comparisonBasis;
        private int _comparisonTest;
        private NodeSpec _doFirst;
        private NodeSpec _doSecond;

        MyConditionEvaluation()
        {
            // note the first comparison is done for the purpose of simplifying all cases which follow
            // by ensuring the _bot, if non-null, appears on the left.
            _doFirst = _firstTerm;
            _doSecond = _secondTerm;
            _comparisonBasis = _operator.getBasis();
            _comparisonTest = _operator.getTest();
            // Only object comparisons need a strategy chosen; the string bases are left as given.
            if (_comparisonBasis == ComparisonConditionOperator.OBJECT_COMPARISON) // object comparison
            {
                _bot = _firstTerm.getBOT();
                Class classToConvert = _secondTerm.dgetBusinessObjectClass();
                // The left term's type is kept when it exists and its value adapter accepts the
                // right term's class; otherwise the right term's type is tried, then the
                // class-based strategies.
                if (_bot == null || classToConvert == null || !_bot.getBOTValueAdapter().isInputConsistent(classToConvert))
                {
                    if (_secondTerm.getBOT() != null)
                    {
                        // may need to swap them
                        _bot = _secondTerm.getBOT();
                        _doFirst = _secondTerm;
                        _doSecond = _firstTerm;
                        // deal with test swapping
                        switch (_comparisonTest)
                        {
                            case ComparisonConditionOperator.GE_TEST: // >=
                                _comparisonTest = ComparisonConditionOperator.LE_TEST;
                                break;
                            case ComparisonConditionOperator.GT_TEST: // >
                                _comparisonTest = ComparisonConditionOperator.LT_TEST;
                                break;
                            case ComparisonConditionOperator.LE_TEST: // <=
                                _comparisonTest = ComparisonConditionOperator.GE_TEST;
                                break;
                            case ComparisonConditionOperator.LT_TEST: // <
                                _comparisonTest = ComparisonConditionOperator.GT_TEST;
                                break;
                        }
                    }
                    // no need to swap the test if both classes are the same
                    else if (_firstTerm.dgetBusinessObjectClass() == String.class && _secondTerm.dgetBusinessObjectClass() == String.class)
                    {
                        // Both terms are strings, so evaluation moves to the string branch, which
                        // reads the terms in their original order.
                        _comparisonBasis = ComparisonConditionOperator.STRING_COMPARISON; // string comparison
                    }
                    else if (_firstTerm.dgetBusinessObjectClass() == Integer.class && _secondTerm.dgetBusinessObjectClass() == Integer.class)
                    {
                        _doInteger = true;
                    }
                    else if (_firstTerm.dgetBusinessObjectClass() == _secondTerm.dgetBusinessObjectClass() && _firstTerm.dgetBusinessObjectClass() != null
                        && Comparable.class.isAssignableFrom(_secondTerm.dgetBusinessObjectClass()))
                    {
                        _isComparable = true;
                    }
                    else
                    {
                        // Any other mix of classes can only be tested for equality.
                        _doEqualityOnly = true;
                    }
                }
            }
        }

        /**
         * Reduces the two values to a result that is negative, zero or positive, then maps that
         * result through the test. A null operand, or the equality-only strategy, bypasses this
         * and goes through equalityTest.
         */
        public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction
        {
            int result = 0;
            switch (_comparisonBasis)
            {
                case ComparisonConditionOperator.OBJECT_COMPARISON: // object
                {
                    Object o1 = runtime.getObjectFromNodeSpec(_doFirst);
                    Object o2 = runtime.getObjectFromNodeSpec(_doSecond);
                    // The checks run in order: Comparable first, then equality or null, then the
                    // adapter, then Integer. E.g. Comparable values 2 and 5 give a negative
                    // result, so LT is true.
                    if (_isComparable && o1 != null && o2 != null)
                        result = ((Comparable) o1).compareTo(o2);
                    else if (_doEqualityOnly || o1 == null || o2 == null)
                        return equalityTest(o1, o2);
                    else
                    {
                        if (_bot != null)
                            result = _bot.getBOTValueAdapter().compareTo(o1, o2);
                        else if (_doInteger)
                        {
                            // The casts rely on the Integer class check made at construction.
                            // Comparing intValue compares values rather than object identity, e.g.
                            // 3 against 7 gives -1.
                            Integer i1 = (Integer) o1;
                            Integer i2 = (Integer) o2;
                            if (i1.intValue() == i2.intValue())
                                result = 0;
                            else if (i1.intValue() < i2.intValue())
                                result = -1;
                            else
                                result = 1;
                        }
                        else
                            throw new IllegalStateException("Object comparison unresolved");
                    }
                    break;
                }

                case ComparisonConditionOperator.STRING_COMPARISON: // string
                {
                    // String bases use the unswapped terms, since swapping happens only for object
                    // comparisons.
                    String s1 = runtime.getStringFromNodeSpec(_firstTerm);
                    String s2 = runtime.getStringFromNodeSpec(_secondTerm);
                    if (s1 == null || s2 == null)
                        return equalityTest(s1, s2);
                    else
                        result = s1.compareTo(s2);
                    break;
                }

                // Case is ignored, so "abc" and "ABC" give 0 and satisfy EQ.
                case ComparisonConditionOperator.STRING_IGNORECASE_COMPARISON: // string, ignoring case
                {
                    String s1 = runtime.getStringFromNodeSpec(_firstTerm);
                    String s2 = runtime.getStringFromNodeSpec(_secondTerm);
                    if (s1 == null || s2 == null)
                        return equalityTest(s1, s2);
                    else
                        result = s1.compareToIgnoreCase(s2);
                    break;
                }
            }

            // An unknown test value falls through to the exception below.
            switch (_comparisonTest)
            {
                case ComparisonConditionOperator.EQ_TEST: // ==
                    return result == 0;
                case ComparisonConditionOperator.GT_TEST: // >
                    return result > 0;
                case ComparisonConditionOperator.GE_TEST: // >=
                    return result >= 0;
                case ComparisonConditionOperator.LT_TEST: // <
                    return result < 0;
                case ComparisonConditionOperator.LE_TEST: // <=
                    return result <= 0;
                case ComparisonConditionOperator.NE_TEST: // !=
                    return result != 0;
            }
            throw new IllegalStateException("Condition evaluation not resolved");
        }

        /**
         * Equality that handles nulls: two nulls are equal, and one null is not. Ordering can't be
         * decided here, so GE and LE reduce to equality and GT and LT are false, e.g. null >= null
         * is true and null > null is false.
         */
        private boolean equalityTest(Object o1, Object o2)
        {
            boolean equals;
            if (o1 == null)
                if (o2 == null)
                    equals = true;
                else
                    equals = false;
            else
                equals = o1.equals(o2);

            switch (_comparisonTest)
            {
                case ComparisonConditionOperator.EQ_TEST: // ==
                case ComparisonConditionOperator.GE_TEST: // >=
                case ComparisonConditionOperator.LE_TEST: // <=
                    return equals;
                case ComparisonConditionOperator.GT_TEST: // >
                case ComparisonConditionOperator.LT_TEST: // <
                    return false;
                case ComparisonConditionOperator.NE_TEST: // !=
                    return !equals;
            }
            throw new IllegalStateException("Unknown Comparison type: " + _comparisonTest);
        }
    }
}
