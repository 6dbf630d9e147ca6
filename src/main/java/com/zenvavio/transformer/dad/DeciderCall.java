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
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.smartreferences.DeciderInfoReference;
import com.zenvavio.transformer.dad.smartreferences.NamedConditionDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An invocation of a Decider from within a {@link Condition} 
 * 
 *
 */
public class DeciderCall 
  extends NamedActionSetInvocation
{

  public DeciderCall()
  {
    super();
  }


  // OPTIONALREFERENCE
  private DeciderInfoReference _deciderReference;

  public DeciderInfoReference getDeciderReference()
  {
    return _deciderReference;
  }

  public void setDeciderReference(DeciderInfoReference aValue, ConfigUpdater originator)
  {
    assert (aValue == null) || (aValue.getContainingObject() == this);
    DeciderInfoReference existing = getDeciderReference()
        ;

    String oldFieldName = "Decider";
    Object existingChoice = null;
    // The previous choice is cleared only when a value is set where none was before and the object
    // is not being decoded; during construction both fields may be filled in turn without one
    // erasing the other.
    if (aValue != null && existing == null && !isUnderConstruction())
    {
      // This field is a choice field, so we need to clear the previous choice.
      existingChoice = getCurrentChoice();
      if (existingChoice != null)
      {
        oldFieldName = getXmlConfigNameOfCurrentChoice();
        // The displaced choice is finished before the fields are cleared, so its reference is
        // released while it is still reachable.
        if (existingChoice instanceof Finishable) ((Finishable) existingChoice).finished();
        clearAllChoices();
      }
    }


    if (existing != null)
    {
      existing.finished();
    }
    _deciderReference = aValue;
    setReferenceState(aValue);

    // If the field which was already present on creation has not changed now, we simply
    // fire a change notification.  Otherwise, we broadcast a Choice Replaced, which will unsubscribe any existing
    // subscribers and carry out a replacement of any existing choice.
    if ("Decider".equals(oldFieldName))
    {
      fireChangedNotification( "Decider", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "Decider", existingChoice, aValue, originator);
    }
  }

  public void setDeciderReference(String aName, ConfigUpdater originator)
  {
    DeciderInfoReference ref = null;
    if (aName != null)
    {
      ref = new DeciderInfoReference(this, aName);
    }
    setDeciderReference(ref, originator);
  }

  // OPTIONALREFERENCE
  private NamedConditionDefinitionReference _namedConditionReference;

  public NamedConditionDefinitionReference getNamedConditionReference()
  {
    return _namedConditionReference;
  }

  public void setNamedConditionReference(NamedConditionDefinitionReference aValue, ConfigUpdater originator)
  {
    assert (aValue == null) || (aValue.getContainingObject() == this);
    NamedConditionDefinitionReference existing = getNamedConditionReference()
        ;

    String oldFieldName = "NamedCondition";
    Object existingChoice = null;
    // Same rule as for the Decider field: only a fresh set outside construction displaces the
    // other choice.
    if (aValue != null && existing == null && !isUnderConstruction())
    {
      // This field is a choice field, so we need to clear the previous choice.
      existingChoice = getCurrentChoice();
      if (existingChoice != null)
      {
        oldFieldName = getXmlConfigNameOfCurrentChoice();
        if (existingChoice instanceof Finishable) ((Finishable) existingChoice).finished();
        clearAllChoices();
      }
    }


    if (existing != null)
    {
      existing.finished();
    }
    _namedConditionReference = aValue;
    setReferenceState(aValue);

    // If the field which was already present on creation has not changed now, we simply
    // fire a change notification.  Otherwise, we broadcast a Choice Replaced, which will unsubscribe any existing
    // subscribers and carry out a replacement of any existing choice.
    if ("NamedCondition".equals(oldFieldName))
    {
      fireChangedNotification( "NamedCondition", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "NamedCondition", existingChoice, aValue, originator);
    }
  }

  public void setNamedConditionReference(String aName, ConfigUpdater originator)
  {
    NamedConditionDefinitionReference ref = null;
    if (aName != null)
    {
      ref = new NamedConditionDefinitionReference(this, aName);
    }
    setNamedConditionReference(ref, originator);
  }


  /**
   * Returns the object whose type corresponds to the XML field which is currently set.
   * In other words, if the choice group were called <MyChoiceGroup>, then this
   * method returns the object corresponding to the XML field
   * <MyChoiceGroup>(<SomeChoice>|<SomeOtherChoice>)</MyChoiceGroup> element
   * that is present for this object or null if none is currently present.
   *
   * @return the object whose type corresponds to the XML field which is currently set,
   * or null if none is currently present.
   */
  public Object getCurrentChoice()
  {
    if (getDeciderReference() != null)
    {
      return getDeciderReference();
    }
    if (getNamedConditionReference() != null)
    {
      return getNamedConditionReference();
    }
    return null;
  }


  /**
   * Returns the name of the XML field corresponding to the object which is currently set.
   * In other words, if the choice group were called <MyChoiceGroup>, then this method returns
   * one of the following, depending on which of the alternatives has currently been set, or
   * null, if none is currently set:
   * "SomeChoice"
   * "SomeOtherChoice"
   *
   * @return the name of the XML field corresponding to the object which is currently set.
   */
  public String getXmlConfigNameOfCurrentChoice()
  {
    if (getDeciderReference() != null)
    {
      return "Decider";
    }
    if (getNamedConditionReference() != null)
    {
      return "NamedCondition";
    }
    return null;
  }


  /**
   * Clear all choice fields.
   */
  private void clearAllChoices()
  {
    _deciderReference = null;
    _namedConditionReference = null;
  }


  /**
   * {@inheritDoc}
   */
  public void init()
  {
    super.init();
    _deciderReference = null;
    _namedConditionReference = null;
  }

  /**
   * The boolean true passed here differs from the sibling classes, which pass false; this flag is
   * tied to the choice group of exclusive fields.
   */
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
      throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    ConfigObject.endConstruction(DeciderCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                                 DeciderCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true,
                                 this);
  }


  private static class DeciderCallDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
        new DescriptorsContainer(DeciderCall.class,
                                 NamedActionSetInvocation.getNamedActionSetInvocationDescriptors(),
                                 makeDeciderCallDescriptors(),
                                 null);
  }

  private static Collection<XMLFieldDescriptor> makeDeciderCallDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

    {
      {
        // Decider and NamedCondition share the same leading value 1 in their descriptors, matching
        // their membership in one choice group.
        l.add(new XMLFieldDescriptor(
              "Decider",
              "tmd:DeciderInfoReference",
              XMLFieldDescriptor.ELEMENT_REP
              , 1
              , 1
        ));
      }

    }


    {
      {
        l.add(new XMLFieldDescriptor(
              "NamedCondition",
              "tmd:NamedConditionDefinitionReference",
              XMLFieldDescriptor.ELEMENT_REP
              , 1
              , 1
        ));
      }

    }



    return l;
  }

  protected static OrderedXMLFieldDescriptors getDeciderCallDescriptors()
  {
    return DeciderCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getDeciderCallDescriptors();
  }


  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    Object list = super.getFieldValuesOfTypeSmartReference();

    if (_deciderReference != null) list = LazyList.add(list, _deciderReference );
    if (_namedConditionReference != null) list = LazyList.add(list, _namedConditionReference );

    final int size = LazyList.size(list);

    if (size == 0) return EMPTY_SMARTREF_ARRAY;
    if (list instanceof SmartReference[]) return (SmartReference[]) list;

    SmartReference[] a = new SmartReference[size];
    for (int i = 0; i < a.length; ++i)
    {
      a[i] = (SmartReference) LazyList.get(list, i);
    }
    return a;
  }

  public Truncatable getTruncatable()
  {
    ArrayList<Truncatable> al = new ArrayList<Truncatable>();
    ArrayList<Truncatable> saveForAfter = new ArrayList<Truncatable>();

    final PropertySet ps = dgetPropertySet();

    for (int i = 0; i < ps.size(); ++i)
    {
      PropertyDefinition pd = ps.getPropertyDefinition(i);
      RenderingBehaviour rb = getRenderingBehaviour(pd);
      // Suppressed properties are skipped before their value is read, so they never contribute to
      // the summary even when set.
      if (rb == RenderingBehaviour.SUPPRESSED) continue;

      Property p = ps.getEffectiveProperty(i);

      if (p == null || p.getValue() == null) continue;
      Object o = p.getValue();
      Truncatable t;
      if (o instanceof NodeSpec)
      {
        NodeSpec mns = (NodeSpec) o;
        t = mns.getTruncatable();
      }
      else
      {
        t = new TruncatableLiteralString(o.toString());
      }
      // A property with no Rendering metaproperty yields null here and is treated like NORMAL,
      // going after the name. For example, with "x" before and "y" after, the summary reads as x,
      // space, name, space, y, space.
      if (rb == RenderingBehaviour.BEFORE_TBEAN_NAME)
      {
        al.add(t);
        al.add(new NonTruncatableLiteralString(" "));
      }
      else
      {
        saveForAfter.add(t);
        saveForAfter.add(new NonTruncatableLiteralString(" "));
      }
    }

    // One of the two choices must be set here; if both references are null this throws a
    // NullPointerException. A Decider reference takes precedence over a named condition.
    al.add(new TruncatableLiteralString(_deciderReference == null ?
      _namedConditionReference.getLocalName() : _deciderReference.getLocalName()));

    // The separator is added only when trailing values exist, so a summary with no NORMAL
    // properties ends at the name with no extra space.
    if (!saveForAfter.isEmpty())
    {
      al.add(new NonTruncatableLiteralString(" "));
      al.addAll(saveForAfter);
    }
    return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
  }

  // Design-time

  private DeciderInfo d_functionInfo;
  private Decider d_functionInstance;



  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    d_functionInstance = null;
    d_functionInfo = null;
  }

  protected void buildDesignTime1PostChildren()
  {
    d_functionInfo = null;
    super.buildDesignTime1PostChildren();

    boolean madePropertySet = false;
    // Exactly one property set is made: from the Decider reference even if it did not resolve,
    // from the named condition only if it resolved, and otherwise an empty one.
    if (_deciderReference != null)
    {
      d_functionInfo = (DeciderInfo) _deciderReference.getObject();

      if (d_functionInfo != null)
      {
        d_functionInfo.instantiateAllReferences();
      }

      makePropertySet(_deciderReference);
      madePropertySet = true;
    }
    else if (_namedConditionReference != null)
    {
      d_actionSet = (NamedActionSet) _namedConditionReference.getObject();
      if (d_actionSet != null)
      {
        makePropertySet(d_actionSet.getInputOutputPropertyDefinitionSet());
        madePropertySet = true;
      }
    }

    if (!madePropertySet) makeEmptyPropertySet();
  }

  protected void buildDesignTime2PostChildren()
  {
    d_functionInstance = null;
    super.buildDesignTime2PostChildren();
    // The configuration is built even when no Decider is referenced; validation and the instance
    // are only obtained when there is no existing error and a Decider is set.
    TBeanConfiguration config = new TBeanConfiguration(_deciderReference, this);
    config.setDynamicProperties();
    boolean hasError = isInError() || isChildInError();
    if (!hasError && _deciderReference != null)
    {
      config.validate();
      hasError = !config.isValid();
      d_functionInstance = (Decider) config.getTBean();
      setHasNonPrimitiveContentError(hasError);
      updateInputAndOutputs();
    }

    checkPrimitiveProblems();
    // Iterates from the last property down to zero; with no properties the loop body never runs.
    for (int i = getPropertyCount()-1; i >= 0; --i)    // update all properties
    {
      Property p = getProperty(i);
      p.resetChildErrorFlags();
    }

    resetChildErrorFlags();

  }

  Condition.ConditionEvaluation getConditionEvaluation()
  {
    return new MyConditionEvaluation();
  }

  private class MyConditionEvaluation implements Condition.ConditionEvaluation
  {
    public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction
    {
      try
      {
        if (d_actionSet != null)
        {
          Object result = rgetActionFunction().decide(runtime);
          // The comparison is by reference, not equals, so only the exact string instance returned
          // by decide matches; an equal but distinct string would fall through to the Boolean cast
          // and fail.
          if (result == "no result")
          {
            throw new DataStateException(new AER_Scenario(AER_Scenario.CONDITION_ABSENT),
                                         "no result from NamedCondition");
          }
          return ((Boolean)result).booleanValue();
        }
        return d_functionInstance.decide((Condition) getContainingObject(),
                                            dgetPropertiesMap(), runtime);
      }
      catch (MomNodeException mne)
      {
        throw new DataStateException("Just-in-time parse exception during Decider execution", mne);
      }
    }
  }



  public final DeciderInfo dgetDeciderInfo()
  {
    return d_functionInfo;
  }

  /**
   * Returns null when the property has no Rendering metaproperty; callers treat null as NORMAL.
   */
  private static RenderingBehaviour getRenderingBehaviour(PropertyDefinition pdef)
  {
    Property meta = pdef.getMetaProperty(RENDERING_METAPROPERTY_NAME);
    return meta == null ? null :
        (RenderingBehaviour) ((EnumPropertyValue)meta.getValue()).getEnumValue();
  }

  // Metaproperty that determines how a property's value is rendered in the
  // summary of the condition.

  public final static String RENDERING_METAPROPERTY_NAME = "Rendering";
  public final static String RENDERING_METAPROPERTY_TYPE = "enum";

  public enum RenderingBehaviour
  {
    /** Include the property's value after the decider name. */
    NORMAL,
    /** Do not include this property's value in the summary. */
    SUPPRESSED,
    /** Include the property's value to the left of the BR name. */
    BEFORE_TBEAN_NAME
  }

  /** Create a PropertyDefinition for metaproperty "Rendering"
   *
   * @return PropertyDefinition for the above metaproperty.
   */
  static PropertyDefinition getRenderingMetapropertyDefinition()
  {
    final String description = "This metaproperty affects the way in which the property is " +
        "combined into a summary of the condition";   // localize
    PropertyDefinition pd = PropertyDefinition.createOptionalDefinition(RENDERING_METAPROPERTY_NAME,
                                                                        RENDERING_METAPROPERTY_TYPE,
                                                                        description);
    Property p = Property.createJavaClassValue("EnumType",
                                               RenderingBehaviour.class);
    pd.addMetaProperty(p, null);
    Property rmDefault = Property.createEnumValue("DefaultValue",
                                                 RenderingBehaviour.NORMAL);
    pd.addMetaProperty(rmDefault, null);
    // The default NORMAL is applied so a Decider property with no explicit Rendering still renders
    // after the name.
    pd.applyDefaults();
    return pd;
  }

  public static Property makeRenderingMetaProp(RenderingBehaviour rend)
  {
    EnumPropertyValue epv = new EnumPropertyValue(rend.toString());
    epv.setEnumClass(RenderingBehaviour.class);
    return Property.createEnumValue(RENDERING_METAPROPERTY_NAME, epv);
  }
}
