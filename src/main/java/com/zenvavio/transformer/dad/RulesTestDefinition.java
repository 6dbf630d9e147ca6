/*
 * Test definition that extends MDGRelatedTestDefinition with a rule reference, a rule set
 * reference and an enrichment flag, each a config field with change notification. Before storing a
 * new smart reference, a setter calls finished() on the previous one, registers the new one
 * through setReferenceState and fires a change event with the field name and the old and new
 * values. XML field descriptors are built once in a holder class that chains the superclass
 * descriptors, and endConstructionImpl applies them after decoding.
 * getFieldValuesOfTypeSmartReference appends this class's references to the superclass's list.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.RuleReference;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RulesTestDefinition
  extends MDGRelatedTestDefinition
{
  // -----------------------------------------------------
  // Member variables.
  // -----------------------------------------------------

  private RuleReference _ruleReference;
  private RuleSetReference _ruleSetReference;
  private boolean _isEnrichment;

  public RuleReference getRuleReference()
  {
    return _ruleReference;
  }
  public void setRuleReference(RuleReference aValue, ConfigUpdater originator)
  {
    // With assertions enabled, a non-null reference must already name this object as its
    // container. This is why the String overload constructs it with this.
    assert aValue == null || aValue.getContainingObject() == this;
    RuleReference existing = getRuleReference();
    // The old reference is released with finished() before it is replaced, but it is still passed
    // to the change notification as the old value.
    if (existing != null)
      existing.finished();

    _ruleReference = aValue;
    setReferenceState(aValue);

    fireChangedNotification("ruleReference", -1, existing, aValue, originator);
  }

  /**
   * A null name clears the reference. Otherwise a new RuleReference owned by this object is built
   * and stored through the main setter.
   */
  public void setRuleReference(String aName, ConfigUpdater originator)
  {
    RuleReference ref = null;
    if (aName != null)
      ref = new RuleReference(this , aName);
    setRuleReference(ref, originator);
  }
  public RuleSetReference getRuleSetReference()
  {
    return _ruleSetReference;
  }
  public void setRuleSetReference(RuleSetReference aValue, ConfigUpdater originator)
  {
    assert aValue == null || aValue.getContainingObject() == this;
    RuleSetReference existing = getRuleSetReference();
    if (existing != null)
      existing.finished();

    _ruleSetReference = aValue;
    setReferenceState(aValue);

    fireChangedNotification("ruleSetReference", -1, existing, aValue, originator);
  }

  /**
   * Same pattern as the rule reference: null clears it, otherwise a RuleSetReference owned by this
   * object is created.
   */
  public void setRuleSetReference(String aName, ConfigUpdater originator)
  {
    RuleSetReference ref = null;
    if (aName != null)
      ref = new RuleSetReference(this , aName);
    setRuleSetReference(ref, originator);
  }
  public boolean getIsEnrichment()
  {
    return _isEnrichment;
  }
  public void setIsEnrichment(boolean aValue, ConfigUpdater originator)
  {
    boolean existing = getIsEnrichment();
    _isEnrichment = aValue;
    // The flag values are boxed so they can be passed as the old and new objects in the
    // notification.
    fireChangedNotification("isEnrichment", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
  }

  @Override
  public void init()
  {
    // Runs after the superclass reset so this class's fields also start empty and false.
    super.init();
    _ruleReference = null;
    _ruleSetReference = null;
    _isEnrichment = false;
  }

  @Override
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    // Passes only this class's local descriptors and their offset within the combined list, so
    // only the three fields declared here are finished. The superclass call above handles its own
    // fields.
    ConfigObject.endConstruction(RulesTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), RulesTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  // ------------------------------------------------------
  // Descriptors
  // ------------------------------------------------------

  private static class RulesTestDefinitionDescriptorsHolder
  {
    /**
     * Holding the container in a nested class defers building it until the first descriptor
     * lookup, per Java class-initialization rules. The superclass descriptors come first and this
     * class's list is added after them.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer( RulesTestDefinition.class,
                                                                                                MDGRelatedTestDefinition.getMDGRelatedTestDefinitionDescriptors(),
                                                                                                makeRulesTestDefinitionDescriptors(),
                                                                                                null);
  }

  private static Collection<XMLFieldDescriptor> makeRulesTestDefinitionDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    // The fields are declared in the order ruleReference, ruleSetReference, isEnrichment, each
    // written as an XML attribute.
    l.add(new XMLFieldDescriptor("ruleReference", "tmd:RuleReference",
                                 XMLFieldDescriptor.ATTRIBUTE_REP,
                                 1,
                                 1));
    l.add(new XMLFieldDescriptor("ruleSetReference", "tmd:RuleSetReference",
                                 XMLFieldDescriptor.ATTRIBUTE_REP,
                                 1,
                                 1));
    l.add(new XMLFieldDescriptor("isEnrichment", "xs:boolean",
                                 XMLFieldDescriptor.ATTRIBUTE_REP,
                                 1,
                                 1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getRulesTestDefinitionDescriptors()
  {
    return RulesTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  @Override
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
     return getRulesTestDefinitionDescriptors();
  }

  @Override
  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    // The list is kept as an Object handled by LazyList, and each non-null reference is appended
    // in field order.
    Object list = super.getFieldValuesOfTypeSmartReference(); // takes account of superclass members
    if (_ruleReference != null)
    {
      list = LazyList.add(list, _ruleReference);
    }
    if (_ruleSetReference != null)
    {
      list = LazyList.add(list, _ruleSetReference);
    }
    final int size = LazyList.size(list);
    // When neither the superclass nor this class has a reference, the shared empty array is
    // returned instead of allocating one.
    if (size == 0)
    {
      return EMPTY_SMARTREF_ARRAY;
    } 
    // If the LazyList value is already a SmartReference array, it is returned as is without
    // copying.
    if (list instanceof SmartReference[])
    {
      return (SmartReference[]) list;
    }
    // Otherwise the elements are copied one by one into a new array of the counted size.
    SmartReference[] a = new SmartReference[size];
    for (int i=0;i<size;i++)
    {
      a[i] = (SmartReference) LazyList.get(list, i);
    }
    return a;
  }

    /**
     * Uses the superclass folder name with the message definition group name
     * replaced by the rules set group name.
     */
        @Override
    public String getFolderName(boolean forTestData)
    {
        String rtn = super.getFolderName(forTestData);
        if (rtn != null)
        {
            // replaceFirst treats the first argument as a regular expression and changes only its
            // first match. A null folder name from the superclass is returned unchanged.
            rtn = rtn.replaceFirst(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), GroupName.TEST_SUITE_RULES_SET.toString());
        }
            return rtn;
    }


} // end public class RulesTestDefinition
