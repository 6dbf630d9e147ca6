package com.zenvavio.transformer.dad;

import com.zenvavio.environment.TraceEnv;
import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.FileChangingEvent;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.PathParsedStringStructure;
import com.zenvavio.transformer.dad.simpletypes.PathPosnSpecifierSpecification;
import com.zenvavio.transformer.dad.simpletypes.PathPredicateExpression;
import com.zenvavio.transformer.dad.simpletypes.RelativePathSpecification;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;
import com.zenvavio.transformer.mom.StackDepthException;
import com.zenvavio.transformer.plugin.RuleExecutionTimer;
import com.zenvavio.transformer.util.ArrayUtils;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.util.ClassName;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named, reusable set of action steps with input, output and temporary variable definitions.
 */
public abstract class NamedActionSet extends ActionSteps implements HasActionExceptions, HasCategory, UserSelectableConfigObject, AdHocReferencesManager,
    DGRelated, NodeSpecContextRoot {

  /**
   * Get the _actionExceptionRule property.
   * 
   * @return     
   *             A ActionExceptionRule.
   */
  public ActionExceptionRule getActionExceptionRule(int index) {
    return _actionExceptionRule.get(index);
  }
  
  /**
   * Get the number of _actionExceptionRule elements represented by the property.
   * @return the number of elements.
   */
  public int getActionExceptionRuleCount() {
    return _actionExceptionRule.size();
  }

  /**
   * Find the specified <CODE>ActionExceptionRule</CODE> value.
   *
   * @param   aValue     the <CODE>ActionExceptionRule</CODE> to find.
   * @return  the index of the <CODE>ActionExceptionRule</CODE> in the list, or <B>-1</B> if not present.
   *
   */
  public int indexOfActionExceptionRule(ActionExceptionRule aValue) {
    return _actionExceptionRule.indexOf(aValue);
  }

  /**
   * Add a <CODE>ActionExceptionRule</CODE> value to the collection.
   * The <CODE>ActionExceptionRule</CODE> will be added to the end of the list.
   *
   * @param   aValue       the <CODE>ActionExceptionRule</CODE> to add.
   */
  public void addActionExceptionRule(ActionExceptionRule aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _actionExceptionRule.add(aValue);
    aValue.setContainingObject(this, "ActionExceptionRule");
    // The child must be attached and its state set before the insert notification fires, so
    // listeners see it fully linked.
    setChildState(aValue);
    fireInsertedNotification("ActionExceptionRule", getActionExceptionRuleCount() - 1, aValue, originator);
  }

  /**
   * Inserts a <CODE>ActionExceptionRule</CODE> value into the list at the specified index.
   *
   * @param   index       location to insert the value at.
   * @param   aValue      the <CODE>ActionExceptionRule</CODE> to add.
   */
  public void addActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _actionExceptionRule.add(index, aValue);
    aValue.setContainingObject(this, "ActionExceptionRule");
    setChildState(aValue);
    fireInsertedNotification("ActionExceptionRule", index, aValue, originator);
  }

  /**
   * Remove a <CODE>ActionExceptionRule</CODE> value by index.
   *
   * @param   index  the index of the <CODE>ActionExceptionRule</CODE> to remove.
   */
  public void removeActionExceptionRule(int index, ConfigUpdater originator) {
    // The element is finished before it is removed, and the delete notification is sent with its
    // old index.
    ActionExceptionRule existing = getActionExceptionRule(index);
    if (existing != null) existing.finished();
       
    _actionExceptionRule.remove(index);
    if (existing != null) fireDeletedNotification("ActionExceptionRule", index, existing, originator);
  }

  /**
   * Removes the specified <CODE>ActionExceptionRule</CODE> value.
   *
   * @param   target     the <CODE>ActionExceptionRule</CODE> to remove.
   */
  public void removeActionExceptionRule(ActionExceptionRule target, ConfigUpdater originator) {
    int index = _actionExceptionRule.indexOf(target);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    removeActionExceptionRule(index, originator);
  }

  /**
   * Set the <CODE>ActionExceptionRule</CODE> value at the specified index to the specified <CODE>ActionExceptionRule</CODE> value.
   *
   * @param   index       index of the <CODE>ActionExceptionRule</CODE> to replace.
   * @param   aValue      new <CODE>ActionExceptionRule</CODE> value to insert in list.
   */
  public void setActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot set a null value in a list");
    }
    // The replaced element is finished before the new one takes its slot. Listeners receive both
    // the old and the new element.
    ActionExceptionRule existing = getActionExceptionRule(index);
    if (existing != null) existing.finished();
    _actionExceptionRule.set(index, aValue);
    aValue.setContainingObject(this, "ActionExceptionRule");
    setChildState(aValue);
    fireChangedNotification("ActionExceptionRule", index, existing, aValue, originator);
  }

  public void replaceActionExceptionRule(ActionExceptionRule oldValue, ActionExceptionRule newValue, ConfigUpdater originator) {
    if (newValue == null) {
      throw new IllegalArgumentException("Cannot replace a value in a list with null");
    }
    int index = _actionExceptionRule.indexOf(oldValue);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    setActionExceptionRule(index, newValue, originator);
  }

  public void resequenceActionExceptionRule(int oldIndex, int newIndex, ConfigUpdater originator) {
    // newIndex is taken in the list after the removal, so moving an element from 0 to 2 in a list
    // of three places it last.
    ActionExceptionRule oldValue = _actionExceptionRule.remove(oldIndex);
    _actionExceptionRule.add(newIndex, oldValue);
    fireResequencedNotification("ActionExceptionRule", oldIndex, oldValue, newIndex, oldValue, originator);
  }

  /**
   * Get the _inputDefinition property.
   * 
   * @return     
   *             A InputOutputDefinition.
   */
  public InputOutputDefinition getInputDefinition(int index) {
    return _inputDefinition.get(index);
  }
  
  /**
   * Get the number of _inputDefinition elements represented by the property.
   * @return the number of elements.
   */
  public int getInputDefinitionCount() {
    return _inputDefinition.size();
  }

  /**
   * Find the specified <CODE>InputOutputDefinition</CODE> value.
   *
   * @param   aValue     the <CODE>InputOutputDefinition</CODE> to find.
   * @return  the index of the <CODE>InputOutputDefinition</CODE> in the list, or <B>-1</B> if not present.
   *
   */
  public int indexOfInputDefinition(InputOutputDefinition aValue) {
    return _inputDefinition.indexOf(aValue);
  }

  /**
   * Add a <CODE>InputOutputDefinition</CODE> value to the collection.
   * The <CODE>InputOutputDefinition</CODE> will be added to the end of the list.
   *
   * @param   aValue       the <CODE>InputOutputDefinition</CODE> to add.
   */
  public void addInputDefinition(InputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _inputDefinition.add(aValue);
    aValue.setContainingObject(this, "InputDefinition");
    setChildState(aValue);
    fireInsertedNotification("InputDefinition", getInputDefinitionCount() - 1, aValue, originator);
  }

  /**
   * Inserts a <CODE>InputOutputDefinition</CODE> value into the list at the specified index.
   *
   * @param   index       location to insert the value at.
   * @param   aValue      the <CODE>InputOutputDefinition</CODE> to add.
   */
  public void addInputDefinition(int index, InputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _inputDefinition.add(index, aValue);
    aValue.setContainingObject(this, "InputDefinition");
    setChildState(aValue);
    fireInsertedNotification("InputDefinition", index, aValue, originator);
  }

  /**
   * Remove a <CODE>InputOutputDefinition</CODE> value by index.
   *
   * @param   index  the index of the <CODE>InputOutputDefinition</CODE> to remove.
   */
  public void removeInputDefinition(int index, ConfigUpdater originator) {
    InputOutputDefinition existing = getInputDefinition(index);
    if (existing != null) existing.finished();
       
    _inputDefinition.remove(index);
    if (existing != null) fireDeletedNotification("InputDefinition", index, existing, originator);
  }

  /**
   * Removes the specified <CODE>InputOutputDefinition</CODE> value.
   *
   * @param   target     the <CODE>InputOutputDefinition</CODE> to remove.
   */
  public void removeInputDefinition(InputOutputDefinition target, ConfigUpdater originator) {
    int index = _inputDefinition.indexOf(target);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    removeInputDefinition(index, originator);
  }

  /**
   * Set the <CODE>InputOutputDefinition</CODE> value at the specified index to the specified <CODE>InputOutputDefinition</CODE> value.
   *
   * @param   index       index of the <CODE>InputOutputDefinition</CODE> to replace.
   * @param   aValue      new <CODE>InputOutputDefinition</CODE> value to insert in list.
   */
  public void setInputDefinition(int index, InputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot set a null value in a list");
    }
    InputOutputDefinition existing = getInputDefinition(index);
    if (existing != null) existing.finished();
    _inputDefinition.set(index, aValue);
    aValue.setContainingObject(this, "InputDefinition");
    setChildState(aValue);
    fireChangedNotification("InputDefinition", index, existing, aValue, originator);
  }

  public void replaceInputDefinition(InputOutputDefinition oldValue, InputOutputDefinition newValue, ConfigUpdater originator) {
    if (newValue == null) {
      throw new IllegalArgumentException("Cannot replace a value in a list with null");
    }
    int index = _inputDefinition.indexOf(oldValue);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    setInputDefinition(index, newValue, originator);
  }

  public void resequenceInputDefinition(int oldIndex, int newIndex, ConfigUpdater originator) {
    InputOutputDefinition oldValue = _inputDefinition.remove(oldIndex);
    _inputDefinition.add(newIndex, oldValue);
    fireResequencedNotification("InputDefinition", oldIndex, oldValue, newIndex, oldValue, originator);
  }

  /**
   * Get the _outputDefinition property.
   * 
   * @return     
   *             A InputOutputDefinition.
   */
  public InputOutputDefinition getOutputDefinition(int index) {
    return _outputDefinition.get(index);
  }
  
  /**
   * Get the number of _outputDefinition elements represented by the property.
   * @return the number of elements.
   */
  public int getOutputDefinitionCount() {
    return _outputDefinition.size();
  }

  /**
   * Find the specified <CODE>InputOutputDefinition</CODE> value.
   *
   * @param   aValue     the <CODE>InputOutputDefinition</CODE> to find.
   * @return  the index of the <CODE>InputOutputDefinition</CODE> in the list, or <B>-1</B> if not present.
   *
   */
  public int indexOfOutputDefinition(InputOutputDefinition aValue) {
    return _outputDefinition.indexOf(aValue);
  }

  /**
   * Add a <CODE>InputOutputDefinition</CODE> value to the collection.
   * The <CODE>InputOutputDefinition</CODE> will be added to the end of the list.
   *
   * @param   aValue       the <CODE>InputOutputDefinition</CODE> to add.
   */
  public void addOutputDefinition(InputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _outputDefinition.add(aValue);
    aValue.setContainingObject(this, "OutputDefinition");
    setChildState(aValue);
    fireInsertedNotification("OutputDefinition", getOutputDefinitionCount() - 1, aValue, originator);
  }

  /**
   * Inserts a <CODE>InputOutputDefinition</CODE> value into the list at the specified index.
   *
   * @param   index       location to insert the value at.
   * @param   aValue      the <CODE>InputOutputDefinition</CODE> to add.
   */
  public void addOutputDefinition(int index, InputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _outputDefinition.add(index, aValue);
    aValue.setContainingObject(this, "OutputDefinition");
    setChildState(aValue);
    fireInsertedNotification("OutputDefinition", index, aValue, originator);
  }

  /**
   * Remove a <CODE>InputOutputDefinition</CODE> value by index.
   *
   * @param   index  the index of the <CODE>InputOutputDefinition</CODE> to remove.
   */
  public void removeOutputDefinition(int index, ConfigUpdater originator) {
    InputOutputDefinition existing = getOutputDefinition(index);
    if (existing != null) existing.finished();
       
    _outputDefinition.remove(index);
    if (existing != null) fireDeletedNotification("OutputDefinition", index, existing, originator);
  }

  /**
   * Removes the specified <CODE>InputOutputDefinition</CODE> value.
   *
   * @param   target     the <CODE>InputOutputDefinition</CODE> to remove.
   */
  public void removeOutputDefinition(InputOutputDefinition target, ConfigUpdater originator) {
    int index = _outputDefinition.indexOf(target);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    removeOutputDefinition(index, originator);
  }

  /**
   * Set the <CODE>InputOutputDefinition</CODE> value at the specified index to the specified <CODE>InputOutputDefinition</CODE> value.
   *
   * @param   index       index of the <CODE>InputOutputDefinition</CODE> to replace.
   * @param   aValue      new <CODE>InputOutputDefinition</CODE> value to insert in list.
   */
  public void setOutputDefinition(int index, InputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot set a null value in a list");
    }
    InputOutputDefinition existing = getOutputDefinition(index);
    if (existing != null) existing.finished();
    _outputDefinition.set(index, aValue);
    aValue.setContainingObject(this, "OutputDefinition");
    setChildState(aValue);
    fireChangedNotification("OutputDefinition", index, existing, aValue, originator);
  }

  public void replaceOutputDefinition(InputOutputDefinition oldValue, InputOutputDefinition newValue, ConfigUpdater originator) {
    if (newValue == null) {
      throw new IllegalArgumentException("Cannot replace a value in a list with null");
    }
    int index = _outputDefinition.indexOf(oldValue);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    setOutputDefinition(index, newValue, originator);
  }

  public void resequenceOutputDefinition(int oldIndex, int newIndex, ConfigUpdater originator) {
    InputOutputDefinition oldValue = _outputDefinition.remove(oldIndex);
    _outputDefinition.add(newIndex, oldValue);
    fireResequencedNotification("OutputDefinition", oldIndex, oldValue, newIndex, oldValue, originator);
  }

  /**
   * Get the _tempVariable property.
   * 
   * @return     
   *             A TempInputOutputDefinition.
   */
  public TempInputOutputDefinition getTempVariable(int index) {
    return _tempVariable.get(index);
  }
  
  /**
   * Get the number of _tempVariable elements represented by the property.
   * @return the number of elements.
   */
  public int getTempVariableCount() {
    return _tempVariable.size();
  }

  /**
   * Find the specified <CODE>TempInputOutputDefinition</CODE> value.
   *
   * @param   aValue     the <CODE>TempInputOutputDefinition</CODE> to find.
   * @return  the index of the <CODE>TempInputOutputDefinition</CODE> in the list, or <B>-1</B> if not present.
   *
   */
  public int indexOfTempVariable(TempInputOutputDefinition aValue) {
    return _tempVariable.indexOf(aValue);
  }

  /**
   * Add a <CODE>TempInputOutputDefinition</CODE> value to the collection.
   * The <CODE>TempInputOutputDefinition</CODE> will be added to the end of the list.
   *
   * @param   aValue       the <CODE>TempInputOutputDefinition</CODE> to add.
   */
  public void addTempVariable(TempInputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _tempVariable.add(aValue);
    aValue.setContainingObject(this, "TempVariable");
    setChildState(aValue);
    fireInsertedNotification("TempVariable", getTempVariableCount() - 1, aValue, originator);
  }

  /**
   * Inserts a <CODE>TempInputOutputDefinition</CODE> value into the list at the specified index.
   *
   * @param   index       location to insert the value at.
   * @param   aValue      the <CODE>TempInputOutputDefinition</CODE> to add.
   */
  public void addTempVariable(int index, TempInputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot add a null value to a list");
    }
    _tempVariable.add(index, aValue);
    aValue.setContainingObject(this, "TempVariable");
    setChildState(aValue);
    fireInsertedNotification("TempVariable", index, aValue, originator);
  }

  /**
   * Remove a <CODE>TempInputOutputDefinition</CODE> value by index.
   *
   * @param   index  the index of the <CODE>TempInputOutputDefinition</CODE> to remove.
   */
  public void removeTempVariable(int index, ConfigUpdater originator) {
    TempInputOutputDefinition existing = getTempVariable(index);
    if (existing != null) existing.finished();
       
    _tempVariable.remove(index);
    if (existing != null) fireDeletedNotification("TempVariable", index, existing, originator);
  }

  /**
   * Removes the specified <CODE>TempInputOutputDefinition</CODE> value.
   *
   * @param   target     the <CODE>TempInputOutputDefinition</CODE> to remove.
   */
  public void removeTempVariable(TempInputOutputDefinition target, ConfigUpdater originator) {
    int index = _tempVariable.indexOf(target);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    removeTempVariable(index, originator);
  }

  /**
   * Set the <CODE>TempInputOutputDefinition</CODE> value at the specified index to the specified <CODE>TempInputOutputDefinition</CODE> value.
   *
   * @param   index       index of the <CODE>TempInputOutputDefinition</CODE> to replace.
   * @param   aValue      new <CODE>TempInputOutputDefinition</CODE> value to insert in list.
   */
  public void setTempVariable(int index, TempInputOutputDefinition aValue, ConfigUpdater originator) {
    if (aValue == null) {
      throw new IllegalArgumentException("Cannot set a null value in a list");
    }
    TempInputOutputDefinition existing = getTempVariable(index);
    if (existing != null) existing.finished();
    _tempVariable.set(index, aValue);
    aValue.setContainingObject(this, "TempVariable");
    setChildState(aValue);
    fireChangedNotification("TempVariable", index, existing, aValue, originator);
  }

  public void replaceTempVariable(TempInputOutputDefinition oldValue, TempInputOutputDefinition newValue, ConfigUpdater originator) {
    if (newValue == null) {
      throw new IllegalArgumentException("Cannot replace a value in a list with null");
    }
    int index = _tempVariable.indexOf(oldValue);
    if (index == -1) {
      throw new IllegalArgumentException("target object not present");
    }
    setTempVariable(index, newValue, originator);
  }

  public void resequenceTempVariable(int oldIndex, int newIndex, ConfigUpdater originator) {
    TempInputOutputDefinition oldValue = _tempVariable.remove(oldIndex);
    _tempVariable.add(newIndex, oldValue);
    fireResequencedNotification("TempVariable", oldIndex, oldValue, newIndex, oldValue, originator);
  }

  /**
   * Get the _name property.
   * 
   * @return     
   *             A Name.
   */
  public Name getName() {
    return _name;
  }
  
  /**
   * Sets the _name property.
   * 
   * @param  aValue      
   *             A Name.
   */
  public void setName(Name aValue, ConfigUpdater originator) {
    Name existing = getName();
    _name = aValue;
    fireChangedNotification("name", -1, existing, aValue, originator);
  }

  /**
   * Get the _groupReference property.
   * 
   * @return     
   *             A DefinitionGroupReference.
   */
  public DefinitionGroupReference getGroupReference() {
    return _groupReference;
  }
  
  
  /**
   * Sets the _groupReference property.
   * 
   * @param  aValue      
   *             A DefinitionGroupReference.
   */
  public void setGroupReference(DefinitionGroupReference aValue, ConfigUpdater originator) {
    // A group reference must already be attached to this object before it is set.
    assert aValue==null || aValue.getContainingObject() == this;
    DefinitionGroupReference existing = getGroupReference();
    if (existing != null) existing.finished();
    _groupReference = aValue;
    setReferenceState(aValue);
    fireChangedNotification("group", -1, existing, aValue, originator);
  }

  /**
   * Sets the _groupReference property.
   * 
   * @param  aName      
   *             A string.
   */
  public void setGroupReference(String aName, ConfigUpdater originator) {
    // A null name clears the group reference.
    DefinitionGroupReference ref = null;
    if (aName != null) {
      ref = new DefinitionGroupReference(this, aName);
    }
    setGroupReference(ref, originator);
  }

  /**
   * Get the _category property.
   * 
   * @return     
   *             A Literal.
   */
  public Literal getCategory() {
    return _category;
  }
  
  /**
   * Sets the _category property.
   * 
   * @param  aValue      
   *             A Literal.
   */
  public void setCategory(Literal aValue, ConfigUpdater originator) {
    Literal existing = getCategory();
    _category = aValue;
    fireChangedNotification("category", -1, existing, aValue, originator);
  }

  @Override
   public void init() {
    super.init();
    _actionExceptionRule = new ArrayList<ActionExceptionRule>();
    _inputDefinition = new ArrayList<InputOutputDefinition>();
    _outputDefinition = new ArrayList<InputOutputDefinition>();
    _tempVariable = new ArrayList<TempInputOutputDefinition>();
    _name = null;
    _groupReference = null;
    _category = null;
   }

  @Override
   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
    super.endConstructionImpl(decoder, parent);
    // The local descriptors of this class are applied after the superclass has finished its own
    // construction.
    endConstruction(NamedActionSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), 
        NamedActionSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
   }

  private static class NamedActionSetDescriptorsHolder {
    /**
     * The holder class delays building the descriptors until they are first used.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(NamedActionSet.class, getActionStepsDescriptors(), makeNamedActionSetDescriptors(), null);
  }
  private static Collection<XMLFieldDescriptor> makeNamedActionSetDescriptors() {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("ActionExceptionRule", "tmd:ActionExceptionRule", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
    l.add(new XMLFieldDescriptor("InputDefinition", "tmd:InputOutputDefinition", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
    l.add(new XMLFieldDescriptor("OutputDefinition", "tmd:InputOutputDefinition", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
    l.add(new XMLFieldDescriptor("TempVariable", "tmd:TempInputOutputDefinition", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
    // Name and group are required and appear once each, while category is optional.
    l.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
    l.add(new XMLFieldDescriptor("group", "tmd:DefinitionGroupReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
    l.add(new XMLFieldDescriptor("category", "tmd:Literal", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getNamedActionSetDescriptors() {
    return NamedActionSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  // ensure descriptors from BOTH actual and immediate superclass versions...
  @Override
  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getNamedActionSetDescriptors();
  }


  /**
   * Override to return fields of type Nested as an array.
   * Identifying the fields of type Nested is the responsibility of the concrete ConfigObject subclass.  
   * @return the array of fields
   */
  protected ConfigObject[] getFieldValuesOfTypeNested() {
    Object/*[Nested]Or[]*/ list = null;

    // Empty lists are skipped, so LazyList never stores an empty collection.
    if (_actionExceptionRule.size() > 0) {
        list = LazyList.add( list, _actionExceptionRule);
    }
    if (_inputDefinition.size() > 0) {
        list = LazyList.add( list, _inputDefinition);
    }
    if (_outputDefinition.size() > 0) {
        list = LazyList.add( list, _outputDefinition);
    }
    if (_tempVariable.size() > 0) {
        list = LazyList.add( list, _tempVariable);
    }

    ConfigObject[] superObjects = super.getFieldValuesOfTypeNested();
    list = LazyList.add( list, superObjects );

    int size = LazyList.size( list );
    if( size == 0 ) return EMPTY_NESTEDOBJ_ARRAY;
    
    // When LazyList already holds an array, it is returned without copying.
    if( list instanceof ConfigObject[] ) return (ConfigObject[])list;

    ConfigObject[] nestedArray = new ConfigObject[size];
    for( int i = 0; i < size; ++i )
      nestedArray[i] = (ConfigObject)LazyList.get( list, i );

    return nestedArray;
  }

  /**
   * Override to return fields of type SmartReference as an array.
   * Identifying the fields of type SmartReference is the responsibility of the concrete ConfigObject subclass.  
   * @return the array of fields
   */
  protected SmartReference[] getFieldValuesOfTypeSmartReference() {
    Object/*SmartReferenceOr[]*/ list =  super.getFieldValuesOfTypeSmartReference();

    if (_groupReference != null) {
        list = LazyList.add( list, _groupReference );
    }

    int size = LazyList.size( list );
    if( size == 0 ) return EMPTY_SMARTREF_ARRAY;
    
    if( list instanceof SmartReference[] ) return (SmartReference[])list;

    SmartReference[] refArray = new SmartReference[size];
    for( int i = 0; i < size; ++i )
        refArray[i] = (SmartReference)LazyList.get( list, i );

    return refArray;
  }


  /**
   * Override to return fields of type Simple as an array.
   * Identifying the fields of type Simple is the responsibility of the concrete ConfigObject subclass.  
   * @return the array of fields
   */
  protected ValidatedValue[] getFieldValuesOfTypeSimple() {
    Object/*SimpleOr[]*/ list = super.getFieldValuesOfTypeSimple();

    if (_name != null) {
        list = LazyList.add( list, _name);
    }
    if (_category != null) {
        list = LazyList.add( list, _category);
    }

    int size = LazyList.size( list );
    if( size == 0 ) return EMPTY_SIMPLE_ARRAY;
    
    if( list instanceof ValidatedValue[] ) return (ValidatedValue[])list;

    ValidatedValue[] simpleArray = new ValidatedValue[size];
    for( int i = 0; i < size; ++i )
        simpleArray[i] = (ValidatedValue)LazyList.get( list, i );

    return simpleArray;
  }


  private java.util.List<ActionExceptionRule> _actionExceptionRule;
  private java.util.List<InputOutputDefinition> _inputDefinition;
  private java.util.List<InputOutputDefinition> _outputDefinition;
  private java.util.List<TempInputOutputDefinition> _tempVariable;
  private Name _name;
  private DefinitionGroupReference _groupReference;
  private Literal _category;

  private static final Name INPUT_NAME = new Name("InputDefinitions");
  private static final Name OUTPUT_NAME = new Name("OutputDefinitions");
  private static final Name TEMP_NAME = new Name("TempVariables");
  
  /** Input Definition alias for path searches */
  public static final String FROM_DATA_MONIKER = "Source Data";

  /** Output Definition alias for path searches */
  public static final String TO_DATA_MONIKER = "Destination Data";
  
  /** Temp Variable alias for path searches */
  public static final String TARGET_DATA_MONIKER = "Target Data";

  /** Name of the sole input definition whose paths omit the context step */
  public static final String DEFAULT_INPUT_DEFINITION_NAME = "Input";

  /** Name of the sole output definition whose paths omit the context step */
  public static final String DEFAULT_OUTPUT_DEFINITION_NAME = "Output";
  
  /**
   * Shows the name in brackets before the superclass description.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(50);
    sb.append("[")
      .append(getName())
      .append("] ")
      .append(super.toString());
    return sb.toString();
  }



    /**
     * List of applicable scenarios [INT]
     */
    public static final int[] APPLICABLE_AER_SCENARIOS = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12 };

    private static final int MAX_DEPTH = 500;
    private static int _stackDepth;

    static final boolean ALWAYS_CREATE_OPTIONAL_OUTPUTS;

    static {
        int i;
        // Get the stack depth from system property
        _stackDepth = MAX_DEPTH;
        String pName = "com.zenvavio.transformer.MAX_STACK_DEPTH"; //$NON-NLS-1$
        String stackDepth = System.getProperty(pName);
        if (stackDepth != null) {
            try {
                i = Integer.parseInt(stackDepth);
                // A negative depth is reported and ignored, leaving the default of 500. Zero is
                // accepted.
                if (i < 0) {
                    String m = "Ignoring system property " + pName + " - cannot be a negative number"; //$NON-NLS-1$ //$NON-NLS-2$
                    TransformerEnv.printError(m);
                } else {
                    _stackDepth = i;
                }
            } catch (NumberFormatException x) {
                String m = "Ignoring system property " + pName + " - not an integer"; //$NON-NLS-1$ //$NON-NLS-2$
                TransformerEnv.printError(m);
            }
        }
        ALWAYS_CREATE_OPTIONAL_OUTPUTS = alwaysCreateOptionalOutputs();
    }

    //##### Attributes #####

    private ActionExceptionSet d_actionExceptionSet;

    private java.util.Map<java.lang.String, TempInputOutputDefinition> d_tvNameMap;
    private java.util.Map<java.lang.String, InputOutputDefinition> d_inputNameMap;
    private java.util.Map<java.lang.String, InputOutputDefinition> d_outputNameMap;
    /**
     * These virtual root nodes are created once for each NAS and read its definition lists on
     * every call, so they always reflect the current lists.
     */
    private DadNode d_inputDad = new InputOutputDad(true);
    private Path d_inputEnclosingPath;
    private DadNode d_outputDad = new InputOutputDad(false);
    private Path d_outputEnclosingPath;
    private DadNode d_tempVarDad = new TempVarDad();
    private AdHocReferencesList d_adHocReferences;
    private PropertyDefinitionSet d_propertyDefinitionSet;
    private String d_nasLoggerName;
    private String d_mapperLoggerName;
    private DuckCallCache d_duckCallCache;

    java.util.Map<java.lang.String, java.lang.Integer>[] r_pathMap;
    java.util.List<java.lang.Integer>[][] r_pathContextXref;
    int r_pathCount;

    boolean r_attachStructureValidation = false;

    //##### Public Constructors and Methods #####

    /**
     * <p>Return true if and only if elements in any of the entities corresponding
     * to <CODE>nst</CODE>
     * need to specify a context as part of XPath like expressions.</p>
     *
     * @param nst NodeSpecType to test
     * @return boolean result
     */
    public boolean pathIncludesContext(NodeSpecType nst) {
        // A null type and the temp and bound variable types always include the context.
        if(nst == null) return true;
        switch (nst.asInt()) {
            case NodeSpecType.FROM_DATA: return inputPathIncludesContext();
            case NodeSpecType.TO_DATA: return outputPathIncludesContext();
            default: return true;
        }
    }

    /**
     * @return boolean result indicating whether input paths should include
     *               the context node as the first param
     */
    public boolean inputPathIncludesContext() {
        // The context step is omitted only when there is exactly one input definition, it is named
        // "Input", and it neither repeats nor has a bot reference. Zero or several definitions
        // always keep the context.
        if (getInputDefinitionCount() != 1) return true;
        InputOutputDefinition iod = getInputDefinition(0);
        // This call resolves to the private overload that takes the definition, not to the
        // NodeSpecType method.
        return !iod.getName().strequals(NamedActionSet.DEFAULT_INPUT_DEFINITION_NAME) || pathIncludesContext(iod);
    }

    /**
     * @return boolean result indicating whether output paths should include
     *         the context node as the first param
     */
    public boolean outputPathIncludesContext() {
        if (getOutputDefinitionCount() != 1) return true;
        InputOutputDefinition iod = getOutputDefinition(0);
        return !iod.getName().strequals(NamedActionSet.DEFAULT_OUTPUT_DEFINITION_NAME) || pathIncludesContext(iod);
    }

    private boolean pathIncludesContext(InputOutputDefinition iod) {
        return iod.getRepeating() || iod.getBotReference() != null;
    }

    /**
     * <P>Return the DadNode which represents the input definitions.</P>
     *
     * @return DadNode for the input node
     */
    public DadNode getInputDefinitionDad() {
        return d_inputDad;
    }

    /**
     * <P>Return the DadNode which represents the output definitions.</P>
     *
     * @return DadNode for the single virtual output node
     */
    public DadNode getOutputDefinitionDad() {
        return d_outputDad;
    }

    /**
     * <p>Return the DadNode which represents the temporary variables.</p>
     *
     * @return DadNode for the temporary variables node
     */
    public DadNode getTempVariableDad() {
        return d_tempVarDad;
    }

    /**
     * <P>Gets the temporary variable definition with the given name, if any.</P>
     *
     * @param   name The temporary variable definition name
     * @return TempInputOutputDefinition
     */
    public TempInputOutputDefinition getTempVariable(String name) {
        // This depends on the design-time build. Before the build, or after unbuildDesignTime,
        // d_tvNameMap is null and this call throws.
        return d_tvNameMap.get(name);
    }

    /**
     * <P>Gets the input definition with the given name, if any.</p>
     *
     * @param   name The input definition name
     * @return InputOutputDefinition
     */
    public InputOutputDefinition getInputDefinition(String name) {
        // Use the name map when it has been built, otherwise search the definitions
        if (d_inputNameMap != null) return d_inputNameMap.get(name);
        for (int i = getInputDefinitionCount() - 1; i >= 0; i--) {
            InputOutputDefinition iod = getInputDefinition(i);
            if (iod.getName().strequals(name)) return iod;
        }
        return null;
    }

    /**
     * <P>Gets the output definition with the given name, if any.</p>
     *
     * @param   name The output definition name
     * @return InputOutputDefinition
     */
    public InputOutputDefinition getOutputDefinition(String name) {
        // Use the name map when it has been built, otherwise search the definitions
        if (d_outputNameMap != null) return d_outputNameMap.get(name);
        for (int i = getOutputDefinitionCount() - 1; i >= 0; i--) {
            InputOutputDefinition iod = getOutputDefinition(i);
            if (iod.getName().strequals(name)) return iod;
        }
        return null;
    }


    /**
     * @see #substituteForRepeatCounters(String, NodeSpecType, ConfigObject, boolean)
     */
    public String substituteForRepeatCounters(String pathString, NodeSpecType nodeSpecType, ConfigObject parentObject) {
        return substituteForRepeatCounters(pathString, nodeSpecType, parentObject, false);
    }

    /**
     * <p>Returns a path equivalent to the given one, substituting placeholder and
     * missing position specifiers with the repeat counter of the enclosing scope
     * or with a literal '1'.</p>
     * <p>Specify <b>forceScopeVariable</b> to be <b>true</b> if you would prefer
     * any substitution variables to be variables rather than our use of literal '1' values.</p>
     *
     * @param pathString String for the path
     * @param pathSpecType NodeSpecType for the path
     * @param parentObject ConfigObject
     * @param forceScopeVariable boolean
     * @return String result
     */
    public String substituteForRepeatCounters(String pathString, NodeSpecType pathSpecType, ConfigObject parentObject, boolean forceScopeVariable) {
        return fixupPath(pathString, pathSpecType, parentObject, forceScopeVariable, null, 0);
    }

    /**
     * <p>Makes up suitable names for any repeat counters in the path and substitutes them. If
     * a variable has been renamed and the path contains a reference to that variable, uses the new variable name
     * instead. Adds and removes input and output prefixes as necessary if the IO definition's contents have
     * changed.</p>
     */
    public String fixupPath(String pathString, 
                            NodeSpecType pathSpecType, 
                            ConfigObject parentObject, 
                            NodeSpecType refactoredVariableType, 
                            String oldVariableName, String newVariableName, 
                            boolean wasOriginallyOmittingContext) {
        VariableRefactorDetails refactorDetails;
        boolean isNowOmittingContext;
        if (refactoredVariableType != null) {
            // The refactor is recorded only if the name changed or the context-omission state
            // flipped. With neither change, the path is passed through for repeat-counter fixups
            // alone.
            isNowOmittingContext = !pathIncludesContext(refactoredVariableType);            
            if (oldVariableName == null || newVariableName == null || 
                (newVariableName.equals(oldVariableName) && wasOriginallyOmittingContext == isNowOmittingContext)) {
                // Path is unchanged
                refactorDetails = null;
            } else {
                refactorDetails = new VariableRefactorDetails();
                refactorDetails._specType = refactoredVariableType;
                refactorDetails._oldName = oldVariableName;
                refactorDetails._newName = newVariableName;
                refactorDetails._wasOmittingContext = wasOriginallyOmittingContext;
            }
        } else {
            refactorDetails = null;
        }
        return fixupPath(pathString, pathSpecType, parentObject, false, refactorDetails, 0);
        
    }
    
    /**
     * <p>Makes up suitable names for any repeat counters in the path. If forceScopeVariable is set,
     * creates PathPosnSpecifiers which would result in variables. Otherwise, creates specifiers which are
     * literal scalars.
     */
    private String fixupPath(String pathString, 
                             NodeSpecType pathSpecType, 
                             ConfigObject parentObject, 
                             boolean forceScopeVariable, 
                             VariableRefactorDetails refactorDetails,
                             int firstPathStep) {
        final String posOne = String.valueOf(1);
        Path p;
        ScopeSpecFinder finder;
        if (pathSpecType == null) {
            p = new Path(pathString);
            finder = null;
        } else {
            p = makePath(pathString, pathSpecType, parentObject);
            finder = new ScopeSpecFinder(parentObject, p, pathSpecType);
        }
        // Paths that fail syntax validation or cannot be expressed are returned as given, so a
        // broken path is never rewritten into something different.
        if (p.getSyntaxValidationMessage() != null || !p.isExpressible(Path.USAGE_TYPE_SINGLE_NODE)) {
            // Leave paths that cannot be parsed or expressed untouched
            return pathString;
        }
        PathParsedStringStructure pss = p.getParsedStringStructure();
        int nodeCount = pss.getNodeCount();
        String[] pathNodeNames = new String[nodeCount];
        String[] pathPosSpecs = new String[nodeCount];
        int[] sXRef = p.getAddressee() == null ? null : p.getPathParsedStringNodeXref(Path.USAGE_TYPE_SINGLE_NODE);
        DadNode[] nodes = p.getAddressee() == null ? null : p.getNodes(Path.USAGE_TYPE_SINGLE_NODE);
        // If the path has no addressee, every step is treated as repeating
        boolean[] repeatingNode = p.getAddressee() == null ? null : new boolean[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            pathNodeNames[i] = pss.getNodeName(i);
            pathPosSpecs[i] = pss.getPositionSpecifier(i);
            // sXRef maps each parsed string step to an index in the resolved nodes. A negative
            // entry means the step has no node, so it keeps the default of false.
            if (repeatingNode != null && sXRef != null && sXRef[i] >= 0) {
                repeatingNode[i] = nodes[sXRef[i]].getMaxOccurs().isRepeating();
            }
        }
        
        // The rename applies only to paths of the same node spec type as the refactored variable,
        // and only to the first step, because that step names the variable.
        if (refactorDetails != null && pathSpecType != null && refactorDetails._specType.equals(pathSpecType)) {
            if (refactorDetails._oldName.equals(pathNodeNames[0])) {
                pathNodeNames[0] = refactorDetails._newName;
            }
        }
        
        boolean foundScope = finder!=null && finder.findScope(); 

        final StringBuilder sb = new StringBuilder();
        for (int i = firstPathStep; i < pathNodeNames.length; i++) {
            if (sb.length() > 0) sb.append('/');
            sb.append(pathNodeNames[i]);
            // Steps known not to repeat take no position specifier at all. When the path has no
            // addressee, repeatingNode is null, so every step is treated as repeating.
            if (repeatingNode != null && !repeatingNode[i]) continue;
            String posnSpec = pathPosSpecs[i];
            boolean isPlaceHolder = "%".equals(posnSpec);
            boolean isRepeatCount = "#".equals(posnSpec);
            boolean isNull = posnSpec == null;
            String scopePosnSpec = foundScope ? finder.getScopePosnSpecifierAtIdx(i) : null;
            // A scope position specifier replaces a missing or "%" specifier, or any specifier
            // when forceScopeVariable is set. A "#" specifier is never replaced, because it counts
            // repeats rather than selecting one.
            if (scopePosnSpec != null && (isNull || isPlaceHolder || forceScopeVariable) && !isRepeatCount) {
                // Use the position specifier of the enclosing scope
                posnSpec = scopePosnSpec;
            } else if (isNull || isPlaceHolder) {
                // A "%" placeholder with no enclosing scope always becomes a literal 1. A missing
                // specifier becomes 1 only on a step known to repeat, so steps that occur once
                // stay without a specifier.
                if (isPlaceHolder || repeatingNode != null && repeatingNode[i]) {
                    posnSpec = posOne;
                } else {
                    // Leave it blank
                    posnSpec = null;
                }
            } else {
                posnSpec = fixupPathInPredicate(p, i, posnSpec, parentObject, forceScopeVariable, refactorDetails);
            }            
            if (posnSpec != null) sb.append('[').append(posnSpec).append(']');
        }
        // If every step was skipped, the path is written as "." so the result is never an empty
        // string.
        String newPathString = sb.toString();
        if (newPathString.length() == 0) {
            return "."; //$NON-NLS-1$
        } else if (p.getAddressee() != null) {
            // When the rewrite started after the context step (firstPathStep of 1), the new path
            // string has no leading step, so its context is the node of the step just before it in
            // the original path, not the original context node.
            DadNode contextNode = firstPathStep == 0 ? p.getContextNode() : p.getNodes(Path.USAGE_TYPE_SINGLE_NODE)[firstPathStep - 1];
            Path newPath = new Path(newPathString);
            newPath.setContextNodeForDadOnlyPath(contextNode);
            return newPath.stringifier(Path.USAGE_TYPE_SINGLE_NODE)
                                     .abbreviated()
                                     .withDefaultPositionSpecifier(posOne)
                                     .toString();
        } else {
            return newPathString;
        }        
    }

    /**
     * 
     * @param enclosingPath Enclosing path referring to the containing object (i.e everything to the left of the current node)
     * @param pathStepIdx Index of the current step
     * @param posnSpec String containing the positional specifier
     * @param parentObject Parent object which defines the scope
     * @param forceScopeVariable If it is a scope look-up, should we return a variable
     * or a literal number 1?
     * @param refactorDetails Details of what has been refactored.
     * @return String resolved position specifier for this path step, or the input string if it is not a predicate.
     */
    private String fixupPathInPredicate(Path enclosingPath, int pathStepIdx, String posnSpec, ConfigObject parentObject, 
        boolean forceScopeVariable, VariableRefactorDetails refactorDetails) {
        PathPosnSpecifierSpecification ppss = new PathPosnSpecifierSpecification(posnSpec);
        switch (ppss.getAsInt()) {
            // Only these four specifier kinds carry path operands. They are resolved first so that
            // their operand paths can be fixed up recursively, and every other kind is returned
            // unchanged.
            case RuntimeVariableResolver.POS_PRESENT:
            case RuntimeVariableResolver.POS_COMPARISON:
            case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
            case RuntimeVariableResolver.POS_VARIABLE: {
                ppss.resolve(getPathSpecificationResolver(false, parentObject), enclosingPath, pathStepIdx);
                // Now fix up any identified paths in operands
                switch (ppss.getAsInt()) {
                    case RuntimeVariableResolver.POS_PRESENT:
                        return fixupPathInOperand(parentObject, forceScopeVariable, refactorDetails, ppss, 0) + " " + "PRESENT";
                    case RuntimeVariableResolver.POS_COMPARISON:
                        if (ppss.getPathPredicateExpression() != null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(fixupPathInOperand(parentObject, forceScopeVariable, refactorDetails, ppss, 0));
                            sb.append(' ').append(ppss.getOperatorString()).append(' ');
                            sb.append(fixupPathInOperand(parentObject, forceScopeVariable, refactorDetails, ppss, 1));
                            return sb.toString();
                        }
                        // A kind -32 specifier with no predicate expression falls through and is
                        // returned unchanged.
                        break;
                    case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
                    case RuntimeVariableResolver.POS_VARIABLE:
                        return fixupPathInOperand(parentObject, forceScopeVariable, refactorDetails, ppss, 0);
                    default:
                        break;
                }
                return posnSpec;
            }
            default:
                return posnSpec;
        }
    }

    /**
     * Resolve a specific operand
     * @param parentObject Parent object which defines the scope
     * @param forceScopeVariable Force scope variable
     * @param refactorDetails Refactor details
     * @param ppss The Path Position Specifier Spec
     * @param operandNum The operand number
     * @return resolved operand
     */
    private String fixupPathInOperand(ConfigObject parentObject, boolean forceScopeVariable, VariableRefactorDetails refactorDetails,
        PathPosnSpecifierSpecification ppss, int operandNum) {
        PathPredicateExpression ppe = ppss.getPathPredicateExpression();
        switch (ppe.getOperandType(operandNum)) {
            case ABSOLUTE_PATH:
                return fixupPathInAbsoluteOperand(parentObject, forceScopeVariable, refactorDetails, ppss, operandNum, ppe);
            case RELATIVE_PATH: {
                RelativePathSpecification rps = ppe.getRelativePathSpecificationOperand(operandNum);
                Path relativePath = rps._relativePath;
                int dotDots = rps._shift;
                String fixedupPath;
                // A relative operand with no context node is fixed up as a plain string path.
                // Otherwise its absolute form is rewritten, skipping the steps of its enclosing
                // path, and the "../" prefixes are added back afterwards.
                if (relativePath.getContextNode() == null) {
                    fixedupPath = fixupPath(relativePath.toString(), null, parentObject, forceScopeVariable, refactorDetails, 0);
                } else {
                    Path absolutePath = rps.getAbsolutePath();
                    NodeSpecType contextNST = rps.getNodeSpecType();
                    // A context node that maps to no NodeSpecType cannot be rewritten, so this
                    // case is treated as an internal error.
                    if (contextNST == null) throw new IllegalStateException("Context node does not correspond to a NodeSpecType");  //$NON-NLS-1$
                    Path enclosingPath = relativePath.getEnclosingPath();
                    int offset = enclosingPath == null ? 0 : enclosingPath.getParsedStringStructure().getNodeCount(); 
                    fixedupPath = fixupPath(absolutePath.toString(), contextNST, parentObject, forceScopeVariable, refactorDetails, offset);
                }
                StringBuilder sb = new StringBuilder(); 
                while (dotDots-- > 0) sb.append("../"); //$NON-NLS-1$
                sb.append(fixedupPath);
                return sb.toString();
            }
            case QUOTED:
                return ppss.getOperandString(operandNum);
            default:
                // Only absolute, relative and quoted operands are expected here.
                throw new IllegalStateException();
        }
    }

    /**
     * Resolve an absolute path operand
     * @param parentObject Parent object which defines the scope
     * @param forceScopeVariable Force scope variable
     * @param refactorDetails Refactor details
     * @param ppss The Path Position Specifier Spec
     * @param operandNum the operand number
     * @param ppe The Path Predicate Expression
     * @return resolved operand 
     */
    private String fixupPathInAbsoluteOperand(ConfigObject parentObject, boolean forceScopeVariable, VariableRefactorDetails refactorDetails,
        PathPosnSpecifierSpecification ppss, int operandNum, PathPredicateExpression ppe) {
        PathSpecification ps = ppe.getPathSpecificationOperand(operandNum);
        NodeSpecType contextType;
        // When a namespace prefix is given, or the refactor does not concern a bound or temp
        // variable, the operand's own context type is used. Otherwise the unprefixed operand is
        // taken as the refactored variable's type.
        if (ps._contextNamespacePrefix != null || refactorDetails == null || !(refactorDetails._specType.equals(NodeSpecType.BOUND_VAR_TYPE) || 
            refactorDetails._specType.equals(NodeSpecType.TEMP_VAR_TYPE))) {
            // Explicit path spec
            contextType = ps._contextType;
        } else {
            // No prefix: use the type of the refactored bound or temp variable
            contextType = refactorDetails._specType;
        }            
        String pathString = ps._path.toString();
        PathParsedStringStructure psppss = ps._path.getParsedStringStructure();
        if (refactorDetails != null && contextType != null && refactorDetails._specType.equals(contextType)) {
            boolean isNowOmittingContext = !pathIncludesContext(contextType);
            // The path gains a leading context step when that type stopped omitting the context.
            // For example, "Field" becomes "Input/Field" when newName is "Input".
            if (refactorDetails._wasOmittingContext && ! isNowOmittingContext) {
                // Must prepend the new variable name to the path
                pathString = refactorDetails._newName + "/" + pathString; //$NON-NLS-1$
            } else if (!refactorDetails._wasOmittingContext && isNowOmittingContext) {
                int nodeCount = psppss.getNodeCount();
                // The leading step is dropped only if the path begins newName/oldName. For
                // example, with newName "Input" and oldName "Old", "Input/Old/Field" becomes
                // "Input/Field".
                if (nodeCount > 1 && psppss.getNodeName(0).equals(refactorDetails._newName) && psppss.getNodeName(1).equals(refactorDetails._oldName)) {                
                    // Drop the leading context step
                    pathString = refactorDetails._newName;
                    if (nodeCount > 2) pathString = pathString + "/" + psppss.toString(2, nodeCount-1);  //$NON-NLS-1$
                }
            }
        }
        // If the type omits the context, step 0 of the path stands for the implied variable, so
        // the rewrite starts at step 1.
        int firstPathStep = pathIncludesContext(contextType) ? 0 : 1;
        String substitutedPath = fixupPath(pathString, contextType, parentObject, forceScopeVariable, refactorDetails, firstPathStep);
        StringBuilder sb = new StringBuilder();
        // A "$" is kept when the original had one, and added for any operator other than
        // INT_VALUE. This way only an integer-valued operand may appear without it.
        if (ppss.toString().startsWith("$") //$NON-NLS-1$
           || ppe.getOperator() != PathPredicateExpression.Operator.INT_VALUE) sb.append("$"); //$NON-NLS-1$
        if (ps._contextNamespacePrefix != null) { 
            sb.append(ps._contextNamespacePrefix).append(":"); //$NON-NLS-1$
        }
        sb.append(substitutedPath);
        return sb.toString();
    }


    /**
     * Returns the NodeSpecType (input or output) of the scope found for a path of the specified NodeSpecType
     * within the specified parent. If a scope can't be found, null is returned.
     *
     * @param path A path
     * @param nodeSpecType The NodeSpecType of the path
     * @param parentObject The object which defines the scope of the path
     * @return NodeSpecType result (null if no scope defined)
     */
    public NodeSpecType getCorrespondingScopeSpecType(String path, NodeSpecType nodeSpecType, ConfigObject parentObject) {
        Path p = makePath(path, nodeSpecType, parentObject);
        ScopeSpecFinder finder = new ScopeSpecFinder(parentObject, p, nodeSpecType);
        if (finder.findScope()) {
            return finder._isInputSpec ? NodeSpecType.FROM_DATA_TYPE : NodeSpecType.TO_DATA_TYPE;
        }
        return null;
    }

    /**
     * @param   pathString    String path equivalent of the Path wanted
     * @param   nodeSpecType  which node spec type (input, output, temp or bound variable) you want the path for
     * @param   parentObject  ConfigObject which is the parent of the ConfigObject that wants a Path
     * @return A path equivalent to the one given but within an equivalent DadNode tree.
     */
    public Path makePath(String pathString, NodeSpecType nodeSpecType, ConfigObject parentObject) {
        Path p = new Path(pathString);
        DadNode pathContextNode;
        switch (nodeSpecType.asInt()) {
            case NodeSpecType.FROM_DATA:
                pathContextNode = getInputDefinitionDad();
                break;
            case NodeSpecType.TO_DATA:
                pathContextNode = getOutputDefinitionDad();
                break;
            case NodeSpecType.TEMP_VAR:
                pathContextNode = getTempVariableDad();
                break;
            case NodeSpecType.BOUND_VAR:
                pathContextNode = ActionStep.getBoundVarsDadNode(parentObject);
                break;
            default:
                throw new IllegalStateException("Unknown NodeSpec Type: " + nodeSpecType); //$NON-NLS-1$
        }
        p.setContextNodeForDadOnlyPath(pathContextNode);
        return p;
    }

    /**
     * @return Returns the mapperLoggerName.
     */
    public String dgetMapperLoggerName() {
        return d_mapperLoggerName;
    }

    String dgetNasLoggerName() {
        return d_nasLoggerName;
    }

    /**
     * Free up design-time information.
     */
    protected void unbuildDesignTime() {
        super.unbuildDesignTime();
        d_propertyDefinitionSet = null;
        d_tvNameMap = null;
        d_inputNameMap = null;
        d_outputNameMap = null;
        d_actionExceptionSet = null;
        if (d_adHocReferences != null) d_adHocReferences.finished();
        d_adHocReferences = null;
        d_mapperLoggerName = null;
        d_nasLoggerName = null;
        if (d_duckCallCache != null) {
            d_duckCallCache.finished();
            d_duckCallCache = null;
        }
        d_inputEnclosingPath = null;
        d_outputEnclosingPath = null;
    }

    protected void buildDesignTime1PreChildren() {
        super.buildDesignTime1PreChildren();
    
        ConfigFile cf = getConfigFile();
        if (cf != null) {
            String cfLogString = cf.getLoggerName();
            if (cfLogString != null) {
                d_mapperLoggerName = "com.ellaria.IMP_DIAG.translator." + cfLogString; //$NON-NLS-1$
                // The NAS logger name keeps at most the last 30 characters of the config file
                // logger name. For example, a name of 40 characters keeps characters 10 to 39.
                d_nasLoggerName = cfLogString.length() < 30 ? cfLogString : cfLogString.substring(cfLogString.length() - 30);
            }
        }
    }
    
    /**
     * Create a map of each temp variable definition by variable name,
     * and each input and output definition by definition name.
     */
    protected void buildDesignTime1PostChildren() {
        super.buildDesignTime1PostChildren();
        d_propertyDefinitionSet = null;

        CategoryUtils.validateText(_category);

        int tvCount = _tempVariable.size();
        d_tvNameMap = new java.util.HashMap<java.lang.String, TempInputOutputDefinition>(tvCount);
        for (TempInputOutputDefinition tv: _tempVariable) {
            // A repeated name leaves the later definition in the map and flags both entries as
            // duplicates. An entry that was flagged earlier as a first occurrence gets flagged
            // again when its duplicate is found.
            TempInputOutputDefinition duplicate = d_tvNameMap.put(tv.getName().toString(), tv);
            if (duplicate != null) {
                tv.setNameIsDuplicate(true, false);
                duplicate.setNameIsDuplicate(true, false);
            } else {
                tv.setNameIsDuplicate(false, false);
            }
        }

        int inCount = _inputDefinition.size();
        d_inputNameMap = new java.util.HashMap<java.lang.String, InputOutputDefinition>(inCount);
        for (InputOutputDefinition iod: _inputDefinition) {
            InputOutputDefinition duplicate = d_inputNameMap.put(iod.getName().toString(), iod);
            if (duplicate != null) {
                iod.setNameIsDuplicate(true, false);
                duplicate.setNameIsDuplicate(true, false);
            } else {
                iod.setNameIsDuplicate(false, false);
            }
        }

        int outCount = _outputDefinition.size();
        d_outputNameMap = new java.util.HashMap<java.lang.String, InputOutputDefinition>(outCount);
        for (InputOutputDefinition iod: _outputDefinition) {
            InputOutputDefinition duplicate = d_outputNameMap.put(iod.getName().toString(), iod);
            boolean differentSides = false;
            // An output name that is not repeated among the outputs is still checked against the
            // input names. A clash there is flagged with differentSides set to true.
            if (duplicate == null) {
                duplicate = d_inputNameMap.get(iod.getName().toString());
                differentSides = true;
            }
            if (duplicate != null) {
                iod.setNameIsDuplicate(true, differentSides);
                duplicate.setNameIsDuplicate(true, differentSides);
            } else {
                iod.setNameIsDuplicate(false, false);
            }
        }

        d_adHocReferences = new AdHocReferencesList();
        d_adHocReferences.setContainingObject(this, "AdHocOverrides");
        setChildState(d_adHocReferences);
        if (d_duckCallCache != null) d_duckCallCache.clear();
        
        // The enclosing paths are non-null exactly when the matching side omits the context. They
        // must be rebuilt after the definitions change, which is why they are built here after the
        // children.
        if (inputPathIncludesContext()) d_inputEnclosingPath = null;
        else {
            d_inputEnclosingPath = new Path("Input");
            d_inputEnclosingPath.setContextNode(d_inputDad);
        }
        if (outputPathIncludesContext()) d_outputEnclosingPath = null;
        else {
            d_outputEnclosingPath = new Path("Output");
            d_outputEnclosingPath.setContextNode(d_outputDad);
        }
    }



    /**
     * Builds the action exception set.
     */
    protected void buildDesignTime2PreChildren() {
        makeActionExceptionSet();
    }

    /**
     * Adds the ad hoc references list to the nested objects.
     * @return the array of objects
     */
    protected ConfigObject[] getNestedObjects() {
        ConfigObject[] co = super.getNestedObjects();
        int len = co.length;
        // The ad hoc references list exists only between the design-time build and
        // unbuildDesignTime, and only then is it included in the nested objects.
        if (d_adHocReferences != null) {
            ConfigObject[] rtn = new ConfigObject[len + 1];
            System.arraycopy(co, 0, rtn, 0, len);
            rtn[rtn.length - 1] = d_adHocReferences;
            return rtn;
        } else return co;
    }

    private void buildInputOutProperties() {
        d_propertyDefinitionSet = new PropertyDefinitionSet();
        // This first pass only decides whether every input is optional. The property definitions
        // are made again in the second pass, so the ones made here are discarded.
        boolean allOptional = true;
        for (int i = 0; i < getInputDefinitionCount(); i++) {
            PropertyDefinition pd = getInputDefinition(i).makePropertyDefinition(false);
            if (!pd.getOptional()) allOptional = false;
        }
        for (int i = 0; i < getInputDefinitionCount(); i++) {
            PropertyDefinition pd = getInputDefinition(i).makePropertyDefinition(false);
            if (allOptional) {
                //--- When all inputs are optional, prompt for them on creation
                Property prompt = Property.createBooleanValue("promptOnCreation", true);
                pd.addMetaProperty(prompt, null);
            }
            d_propertyDefinitionSet.addPropertyDefinition(pd, null);
        }
        for (int i = 0; i < getOutputDefinitionCount(); i++) {
            PropertyDefinition pd = getOutputDefinition(i).makePropertyDefinition(true);
            d_propertyDefinitionSet.addPropertyDefinition(pd, null);
        }
        d_propertyDefinitionSet.setProject(getProject());
    }

    /**
     * <p>Returns a PropertyDefinitionSet containing Properties for each of the NAS Inputs and Outputs.
     * After calling this method, any changes made to the NAS inputs / outputs may not be reflected.</p>
     *
     * @return the Input and Output Property Definition Set
     */
    public synchronized PropertyDefinitionSet getInputOutputPropertyDefinitionSet() {
        // The set is built lazily and cached. It is cleared by buildDesignTime1PostChildren and
        // unbuildDesignTime, so edits made between those calls are not seen.
        if (d_propertyDefinitionSet == null) {
            buildInputOutProperties();
        }
        return d_propertyDefinitionSet;
    }
    
    /**
     * Non-null if and only if input paths omit the context step.
     * @return Enclosing path, null if paths include the context
     **/
    public Path dgetInputEnclosingPath() {
        return d_inputEnclosingPath;
    }

    /**
     * Non-null if and only if output paths omit the context step.
     * @return Enclosing path, null if paths include the context
     **/
    public Path dgetOutputEnclosingPath() {
        return d_outputEnclosingPath;
    }


    /**
     * Get the definition for the last parameter variable of the specified 'node spec type' and name.
     * @param nodeSpecType 0 (input), 1 (output) or 2 (temp)
     * @param name String (case-sensitive name, not Name object).
     * @return InputOutputDefinition or null
     */
    InputOutputDefinition dgetIODefinitionForName(int nodeSpecType, String name) {
        java.util.List<? extends InputOutputDefinition> definitions;
        switch( nodeSpecType ) {
            case NodeSpecType.FROM_DATA:
                definitions = _inputDefinition;
                break;
            case NodeSpecType.TO_DATA:
                definitions = _outputDefinition;
                break;
            case NodeSpecType.TEMP_VAR:
                definitions = _tempVariable;
                break;
            default:
                throw new IllegalStateException("Illegal node spec type " + nodeSpecType);
        }
        // The search runs from the end, so when a name is repeated the last definition with that
        // name is returned.
        for (int i = definitions.size() - 1; i>= 0; i--) {
            // Search backwards in case of early declarations of same var name.
            InputOutputDefinition d = definitions.get(i);
            if (d.getName().strequals(name)) return d;
        }
        return null;
    }

    /**
     * Get the index of the last parameter variable of the specified 'node spec type' and name.
     * @param nodeSpecType 0 (input), 1 (output), 2 (temp) or 3 (bound variable)
     * @param name String (case-sensitive name, not Name object).
     * @return int -1 if not found
     */
    public int indexOfParam(int nodeSpecType, String name) {
        java.util.List<? extends InputOutputDefinition> definitions;
        switch( nodeSpecType ) {
            case NodeSpecType.FROM_DATA:
                definitions = _inputDefinition;
                break;
            case NodeSpecType.TO_DATA:
                definitions = _outputDefinition;
                break;
            case NodeSpecType.TEMP_VAR:
                definitions = _tempVariable;
                break;
            case NodeSpecType.BOUND_VAR:
                // Bound variables have no parameter list in this NAS, so their index is always -1.
                return -1;
            default:
                throw new IllegalStateException("Illegal node spec type " + nodeSpecType);
        }
        for (int i = definitions.size() - 1; i>= 0; i--) {
            // Search backwards in case of early declarations of same var name.
            InputOutputDefinition d = definitions.get(i);
            if (d.getName().strequals(name)) return i;
        }
        return -1;
    }

    /**
     * Make a MomNodeBasket for the input definitions.
     * @return MomNodeBasket
     */
    public MomNodeBasket makeInputBasket() {
        return new MomNodeBasket(this, true);
    }

    //##### Actions #####
    
    /**
     * @param input           The array of input nodes to use.
     * @param output          The array of output nodes to use.
     * @param context         Runtime context
     * @return ActionRuntime Runtime object for running the Actions of this object.
     */
    public ActionRuntime makeRuntime(Object[] input, Object[] output, RuntimeContext context) {
        ActionRuntime art = makeRuntime(input, output);
        art.setRuntimeContext(context);
        return art;
    }

    /**
     * @param   input           The array of input nodes to use.
     * @param   output          The array of output nodes to use.
     * @return ActionRuntime Runtime object for running the Actions of this object.
     */
    public ActionRuntime makeRuntime(Object[] input, Object[] output) {
        return makeRuntime(input, output, (ActionRuntime) null);
    }

    /**
     * Internal use.
     * @param   input         Nodes to use as input
     * @param   output        Nodes for output
     * @param   caller        The ActionRuntime which is making this ActionRuntime. Used when calling from one NAS to another NAS.
     * @return ActionRuntime Runtime object for running the Actions of this object.
     */
    public ActionRuntime makeRuntime(Object[] input, Object[] output, ActionRuntime caller) {
        return new ActionRuntime(this, input, output, caller);
    }

    /**
     * Make a runtime from MomNodeBaskets.
     * @param input MomNodeBasket (can be null)
     * @param output MomNodeBasket (can be null)
     * @return ActionRuntime
     */
    ActionRuntime makeRuntime(MomNodeBasket input, MomNodeBasket output) {
        return makeRuntime(input == null ? null : input._nodes, output == null ? null : output._nodes);
    }
   
    /**
     * @return The duck call's error message for this definition and actual node.
     */
    public String getDuckCompatibilityErrorMessage(final InputOutputDefinition ioDef, final DadNode actualDad) {
        return getDuckCall(ioDef, actualDad).getErrorMessage();
    }
    
    /**
     * @return Indicates whether this node can be passed as an implementation
     *  of the duck.
     */
    public boolean isDuckCompatible(final InputOutputDefinition ioDef, final DadNode actualDad) {
        return getDuckCall(ioDef, actualDad).isAllowed();
    }
    
    /**
     * Returns the corresponding path in the actual object which represents the path specified in the duck.
     *
     * @param actualDad The proposed actual object
     * @param ioDef The duck-typed definition
     * @param pathWithinIod Path in the ioDef (duck) object to transform into the Path for the actual object
     * @return Path in the actual object
     */
    public Path getEquivalentActualDesignTimePath(final DadNode actualDad, final InputOutputDefinition ioDef, final String pathWithinIod) {
        return getDuckCall(ioDef, actualDad).getEquivalentActualDesigntimePath(pathWithinIod);
    }
    
    /**
     * <p>Returns true if the definition is duck-typed and the actual node is not
     * compatible with it by inheritance.</p>
     *
     * @param ioDef Input or output definition
     * @param actualDad Content node
     * @return boolean result True if a duck call is needed
     */
    public boolean needsDuckCall(final InputOutputDefinition ioDef, final DadNode actualDad) {
        if (ioDef.getDuckTyped()) {
            DuckCall duckCall = getDuckCall(ioDef, actualDad);
            return !duckCall.isCompatibleByInheritance();
        } else return false;
    }

    // Duck calls are cached per definition and actual node.
    DuckCall getDuckCall(final InputOutputDefinition ioDef, final DadNode actualDad) {
        // Only an attached, duck-typed input or output definition of this NAS may be looked up.
        // Any other definition is rejected before the cache is touched.
        if (ioDef.getContainingObject() == null) throw new IllegalArgumentException("InputOutputDefinition is unattached");
        if (ioDef.getContainingObject() != this) throw new IllegalArgumentException("InputOutputDefinition belongs to " + ioDef.getContainingObject().getName() + " not " + this.getName());
        if (!ioDef.getDuckTyped()) throw new IllegalArgumentException("InputOutputDefinition is not duck-typed");
        if (!ioDef.isInputDefinition() && !ioDef.isOutputDefinition()) throw new IllegalArgumentException("InputOutputDefinition is wrong type " + ioDef.getXmlConfigName());
        Project project =  getProject();
        if (project == null) throw new IllegalStateException("Not attached to a project");
        // The cache is created and accessed while holding the project lock, so it is shared safely
        // between threads working on the same project.
        synchronized (project) {
            if (d_duckCallCache == null) d_duckCallCache = new DuckCallCache(project);
            return d_duckCallCache.getOrCreate(ioDef, actualDad);
        }
    }

    /**
     * (re)Make the Action Exception Set
     */
    void makeActionExceptionSet() {
        // This assumes _groupReference is set. A reference whose object does not resolve falls
        // back to an exception set without a group.
        DefinitionGroup group = (DefinitionGroup)_groupReference.getObject();
        if (group != null) {   
            d_actionExceptionSet = ActionExceptionSet.getActionExceptionSet(this, group.getActionExceptionSet());
        } else {
            d_actionExceptionSet = ActionExceptionSet.getActionExceptionSet(this);
        }
    }


    public ActionExceptionSet getActionExceptionSet() {
        return d_actionExceptionSet;
    }

    public int[] getApplicableAERScenarios() {
        return APPLICABLE_AER_SCENARIOS;
    }

    AdHocReferencesList dgetAdhocReferencesList() {
        return d_adHocReferences;
    }
    
    public NamedComponent resolveComponentName(String componentName) throws ReferenceResolutionException {
        return d_adHocReferences.resolveComponentName(componentName);
    }

    public NamedComponentType resolveComponentTypeName(String typeName) throws ReferenceResolutionException {
        return d_adHocReferences.resolveComponentTypeName(typeName);
    }
    
    public MessageDefinition resolveMessageDefinitionName(String messageName) throws ReferenceResolutionException {
        return d_adHocReferences.resolveMessageDefinitionName(messageName);
    }


    //##### Run-Time Operations #####

    /**
     * Assign an index to each distinct absolute path used in this NAS.
     */
    protected void buildRunTime() {
        super.buildRunTime();
        r_pathCount = 0;
        // There is one map per node spec type, indexed 0 to 3: input, output, temp and bound
        // variable. Only the first three get context cross-reference lists, because bound
        // variables have no definition index.
        r_pathMap = new java.util.Map[4];
        for (int i = 0; i < 4; i++) r_pathMap[i] = new java.util.HashMap<java.lang.String, java.lang.Integer>();
        r_pathContextXref = new java.util.List[4][];
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0: 
                    r_pathContextXref[i] = new java.util.List[getInputDefinitionCount()];
                    break;
                case 1:
                   r_pathContextXref[i] = new java.util.List[getOutputDefinitionCount()];
                   break;
                case 2:
                   r_pathContextXref[i] = new java.util.List[getTempVariableCount()];
                   break;
                default:
                    break;
            }
        }
        new BuildRunTimeRecursion().recurse(this);
    }

    /**
     * Destroy the cached data computed by buildRunTime().
     */
    protected void unbuildRunTime() {
        super.unbuildRunTime();
        r_pathCount = 0;
        r_pathMap = null;
    }

    /**
     * <p>Execute the actions of the NAS.</p>
     * <p>This method may only be called if the runtime is loaded.</p>
     *
     * @param runtime Current runtime object
     * @throws ActionException from some failing action
     */
    public void rExecuteActions(ActionRuntime runtime) throws ActionException {
        // Nesting deeper than _stackDepth fails before anything runs. The limit defaults to 500
        // and can be overridden by the MAX_STACK_DEPTH system property.
        if (runtime._stackLevel > _stackDepth) throw new StackDepthException(_stackDepth);
        if (!isRuntimeLoaded()) {
            throw new IllegalStateException("Cannot execute when runtime not loaded"); //$NON-NLS-1$
        } else {
          if (runtime.isSummaryTraceEnabled()) {
            StringBuilder sb = new StringBuilder(150);
            if (runtime.isDetailedTraceEnabled()) {                
                sb.append("-- Beginning Action Trace For ").append(getName()).append(" --");
                runtime.trace(sb.toString());
                runtime.traceMom();           
            } else {
                sb.append("Invoking ").append(ClassName.getUnqualifiedClassName(this)).append(' ').append(getName());
                runtime.trace(sb.toString()); 
            }
          }
            boolean failed = true;
            // The timer is used only when the runtime state is 2. In every other state it stays
            // null and nothing is timed.
            RuleExecutionTimer timer = runtime.getRuntimeState() == ActionRuntime.TESTIMG_STATE ? TraceEnv.get(RuleExecutionTimer.class) : null;            
            if (timer != null) {
                timer.nasExecutionStarted(runtime);
            }
            try {
                super.rExecuteActions(runtime);
                failed = false;
                if (runtime._breakpoint != null && runtime._caller == null) runtime.setBreakpointPassed();
            } catch (CaughtRuntimeException x) {
                // The top-level call unwraps the caught exception and rethrows its cause. Nested
                // calls rethrow the wrapper so that the outermost NAS is the one that unwraps it.
                if (runtime._caller == null) throw x.getCause();
                else throw x;
            } catch (RepeatException x) {
                // A break or continue that escapes every loop of the NAS is a structural error, so
                // it is reported as an illegal state.
                throw new IllegalStateException("Unexpected Break or Continue", x);
            } catch (ActionRuntime.BreakpointBreak x) {
                // Only a nested call passes the breakpoint on
                if (runtime._caller != null) throw x;
            } finally {
              // finished runs on every exit. failed stays true unless the steps completed,
              // including when a breakpoint break is swallowed.
              runtime.finished(failed);
            }            
            if (timer != null) {
                timer.nasExecutionEnded(runtime);
            }
          if (runtime.isDetailedTraceEnabled()) {
              runtime.trace("-- End of Action Trace For " + getName() + " --"); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
    }

    /**
     * @return The name of the fixed input context
     */
    public String getFixedInputContextName() {
        // This assumes at least one input definition exists. With none, the call fails.
        return getInputDefinition(0).getName().toString();
    }

    /**
     * @return True if there are any inputs defined.
     */
    public boolean hasInputDataDefinitions() {
        return getInputDefinitionCount() > 0;
    }

    /**
     * @return The name of the fixed output context
     */
    public String getFixedOutputContextName() {
        return getOutputDefinition(0).getName().toString();
    }


    /**
     * @return True if there are any outputs defined.
     */
    public boolean hasOutputDataDefinitions() {
        return getOutputDefinitionCount() > 0;
    }

    /**
     * Returns a path specification resolver for the action step containing <CODE>co</CODE>.
     *
     * @param resolveWithinReferee true to resolve variables to their referees rather than their own DadNodes
     * @param co object within this NAS, or null
     * @return the resolver
     */
    public ActionStepSpecificPathSpecificationResolver getPathSpecificationResolver(boolean resolveWithinReferee, ConfigObject co) {
        if (co != null && co.getRootObject() != this) throw new IllegalArgumentException("AS must be part of NAS");
        ActionStep currentActionStep = ActionStep.getActionStep(co);
        return resolveWithinReferee ? new PathSpecificationResolverInReferee(currentActionStep)
                                    : new PathSpecificationResolverInNAS(currentActionStep);
    }

    ActionStepSpecificPathSpecificationResolver getPathSpecificationResolverForDuck(ConfigObject co, NodeSpecType duckSpecType,
        String duckName, DadNode actualDad) {
        if (co != null && co.getRootObject() != this) throw new IllegalArgumentException("AS must be part of NAS");
        ActionStep currentActionStep = ActionStep.getActionStep(co);
        return new PathSpecificationResolverInDuckReferee(currentActionStep, duckSpecType, duckName, actualDad);
    }

    /**
     * @param nsPrefix namespace prefix of a path, or null
     * @return the NodeSpecType for the prefix (temp variables if none), or null if unknown
     */
    public static NodeSpecType getNodeSpecType(String nsPrefix) {
        if (nsPrefix != null && !"tmp".equals(nsPrefix)) {
            if ("in".equals(nsPrefix)) return NodeSpecType.FROM_DATA_TYPE;
            if ("out".equals(nsPrefix)) return NodeSpecType.TO_DATA_TYPE;
            if ("rpt".equals(nsPrefix)) return NodeSpecType.BOUND_VAR_TYPE;
            return null;
        }
        return NodeSpecType.TEMP_VAR_TYPE;
    }

    /**
     * @param nst NodeSpecType
     * @return the namespace prefix for the NodeSpecType
     */
    public static String getNodeSpecTypePrefix(NodeSpecType nst) {
        switch (nst.asInt()) {
            case NodeSpecType.FROM_DATA: return "in";
            case NodeSpecType.TO_DATA: return "out";
            case NodeSpecType.TEMP_VAR: return "tmp";
            case NodeSpecType.BOUND_VAR: return "rpt";
            default: throw new IllegalArgumentException("Unexpected NodeSpecType " + nst.asInt());
        }
    }

    /**
     * <p>Returns the new path with the position specifiers of the original path carried over
     * to the steps that match: the leading steps with equal names, the trailing steps with
     * equal names and, where it can be identified, the single step that differs between them.</p>
     *
     * @param originalPathString the original path
     * @param originalSpecType NodeSpecType of the original path
     * @param newPathString the new path
     * @param newSpecType NodeSpecType of the new path
     * @param co object within this NAS
     * @return the new path with preserved position specifiers
     */
    public String getPathWithPreservedPosnSpecs(String originalPathString, NodeSpecType originalSpecType, String newPathString,
        NodeSpecType newSpecType, ConfigObject co) {
        Path pathOrig = makePath(originalPathString, originalSpecType, co);
        Path pathNew = makePath(newPathString, newSpecType, co);
        // If no step in the new path has a position specifier, there is nothing to carry over, so
        // the new path is returned as given.
        String[] posnSpecsNew = pathNew.getPositionSpecifiers(Path.USAGE_TYPE_SINGLE_NODE);
        if (posnSpecsNew == null || ArrayUtils.arrayIsAllNulls(posnSpecsNew)) return newPathString;
        PathParsedStringStructure pssOrig = pathOrig.getParsedStringStructure();
        int lenOrig = pssOrig.getNodeCount();
        if (!pathNew.isValid()) {
            throw new IllegalStateException("path given to preserve posn specs was invalid - path was: "
                + newPathString + " - error was: " + pathNew.getValidationMessage());
        }
        PathParsedStringStructure pssNew = pathNew.getParsedStringStructure();
        int lenNew = pssNew.getNodeCount();
        int shorterPathLength = Math.min(lenOrig, lenNew);
        // Leading steps with equal names
        int region1Count = 0;
        for (int i = 0; i < shorterPathLength; i++) {
            String sOrig = pssOrig.getNodeName(i);
            String sNew = pssNew.getNodeName(i);
            if (!sOrig.equals(sNew)) break;
            region1Count++;
        }
        // Trailing steps with equal names
        int region3Count = 0;
        // The trailing match is limited to steps not already matched at the front, so the two
        // regions never overlap.
        for (int i = 0; i < shorterPathLength - region1Count; i++) {
            int offsetOrig = lenOrig - i - 1;
            int offsetNew = lenNew - i - 1;
            String sOrig = pssOrig.getNodeName(offsetOrig);
            String sNew = pssNew.getNodeName(offsetNew);
            if (!sOrig.equals(sNew)) break;
            region3Count++;
        }
        // A single differing step whose position specifier may be carried over
        boolean region2Exists = false;
        int region2PosOrig = -1;
        int region2PosNew = -1;
        // A differing middle region exists only if the leading and trailing matches leave
        // unmatched steps in both paths. It is then pinned down to a single step.
        if (region1Count + region3Count < lenOrig && region1Count + region3Count < lenNew) {
            if (region1Count > 0) {
                // With a leading match, the step right after it is taken as the differing step. If
                // there is also a trailing match, this happens only when the paths are the same
                // length and exactly one step differs. For example, a/x/c and a/y/c give position
                // 1.
                if (region3Count == 0 || region1Count + region3Count == lenOrig - 1 && lenOrig == lenNew) {
                    region2PosOrig = region1Count;
                    region2PosNew = region1Count;
                }
            } else if (region3Count > 0) {
                region2PosOrig = lenOrig - region3Count - 1;
                region2PosNew = lenNew - region3Count - 1;
            } else if (lenOrig == 1 && lenNew == 1) {
                region2PosOrig = 0;
                region2PosNew = 0;
            }
        }
        if (region2PosOrig >= 0 && pssOrig.getPositionSpecifier(region2PosOrig) != null && region2PosNew >= 0
            && pssNew.getPositionSpecifier(region2PosNew) != null) {
            region2Exists = true;
            // The carry-over is cancelled if any other step of the new path's middle region has
            // its own specifier.
            for (int i = 0; i < lenNew && region2Exists; i++) {
                if (i >= region1Count && i != region2PosNew && i < lenNew - region3Count
                    && pssNew.getPositionSpecifier(i) != null) {
                    region2Exists = false;
                }
            }
        }
        if (region2Exists) {
            // Only carry the differing step's specifier over if the result is valid
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < lenNew; i++) {
                if (sb.length() > 0) sb.append('/');
                sb.append(pssNew.getNodeName(i));
                String posnSpec = pssNew.getPositionSpecifier(i);
                if (posnSpec != null) {
                    if (i == region2PosNew) posnSpec = pssOrig.getPositionSpecifier(region2PosOrig);
                    sb.append('[').append(posnSpec).append(']');
                }
            }
            String s = sb.toString();
            Path p = new Path(s);
            p.setContextNode(pathNew.getContextNode(), getPathSpecificationResolver(false, co));
            // The carried-over specifier is kept only if the trial path validates against the new
            // context node.
            region2Exists = p.isValid();
        }
        if (region1Count + region3Count == 0 && !region2Exists) return newPathString;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lenNew; i++) {
            if (sb.length() > 0) sb.append('/');
            sb.append(pssNew.getNodeName(i));
            String posnSpecNew = pssNew.getPositionSpecifier(i);
            if (posnSpecNew != null) {
                String posnSpecPreserved = null;
                if (i < region1Count) {
                    posnSpecPreserved = pssOrig.getPositionSpecifier(i);
                } else if (i == region2PosNew && region2Exists) {
                    posnSpecPreserved = pssOrig.getPositionSpecifier(region2PosOrig);
                } else if (lenNew - i <= region3Count) {
                    // This maps a trailing step to the original path by its distance from the end.
                    // For example, with lenNew 4 and lenOrig 3, step 3 maps to original step 2.
                    int origOffset = i - lenNew + lenOrig;
                    posnSpecPreserved = pssOrig.getPositionSpecifier(origOffset);
                }
                // A preserved "" or "#" is dropped on every step except the last, and the new
                // specifier is used instead, since those forms only make sense at the end of a
                // path.
                if (i < lenNew - 1 && ("".equals(posnSpecPreserved) || "#".equals(posnSpecPreserved))) {
                    posnSpecPreserved = null;
                }
                String posnSpecToUse = posnSpecPreserved != null ? posnSpecPreserved : posnSpecNew;
                sb.append('[').append(posnSpecToUse).append(']');
            }
        }
        return sb.toString();
    }

    private static boolean alwaysCreateOptionalOutputs() {
        String s = System.getProperty("com.zenvavio.transformer.ALWAYS_CREATE_OPTIONAL_OUTPUTS");
        // An empty property value also counts as true, so defining the property without a value
        // turns the option on.
        return s != null && (s.length() == 0 || Boolean.valueOf(s));
    }

    private class BuildRunTimeRecursion extends ConfigObjectRecursion {
        private BuildRunTimeRecursion() {
            super();
        }
        public boolean preCallback(ConfigObject origin, ConfigObject branch) {
            // Returning false prunes the branch, so disabled objects and obsolete properties are
            // not indexed.
            if (!branch.objectIsEnabled()) return false;
            if (branch instanceof Property) {
                Property p = (Property) branch;
                if (p.isObsolete()) {
                    // Obsolete properties are skipped
                    return false;
                }
            }
            if (branch instanceof HasActionExceptions) {
                ActionExceptionSet set = ((HasActionExceptions) branch).getActionExceptionSet();
                // If any enabled branch's effective action for scenario 7 is anything other than
                // 2, structure validation is attached at runtime.
                int action = set.getEffectiveAsInt(AER_Scenario.DESTINATION_STRUCTURE_EXCEPTION);
                r_attachStructureValidation |= action != AER_Action.IGNORE_EXCEPTION;
            }

            if (branch instanceof PathNodeSpec) {      
                PathNodeSpec pns = (PathNodeSpec) branch;
                for (PathSpecification ps : pns.d_pathSpecInReferee.getAbsolutePathSpecifications()) {
                    int nsType = ps._contextType.asInt();
                    String key = ps._pathStringComplete.toString(); 
                    // Each distinct complete path string gets one index across the whole NAS,
                    // counted over all node spec types. A repeated path reuses the index it
                    // already has.
                    Integer index = r_pathMap[nsType].get(key);
                    if (index == null) {    
                        index = Integer.valueOf(r_pathCount);
                        // Indexes are listed under the context definition they start from, except
                        // for bound variable paths.
                        if (nsType != NodeSpecType.BOUND_VAR) {
                            java.util.List<java.lang.Integer>[] lists = r_pathContextXref[nsType];
                            if (lists[ps.r_contextIdxInNas] == null) lists[ps.r_contextIdxInNas] = new java.util.ArrayList<java.lang.Integer>();
                            lists[ps.r_contextIdxInNas].add(index);
                        }
                        r_pathMap[nsType].put(key, index);
                        r_pathCount++;
                    }
                    ps.r_pathIndexInNas = index.intValue();
                }
            }

            return true;
        }
    }
    
    /**
     * Caches duck calls by InputOutputDefinition and actual DadNode.
     * The cache is cleared when a file defining a DadNode changes or its unsaved changes are discarded.
     */
    private static class DuckCallCache implements ProjectListener, Finishable {

        private java.util.Map<InputOutputDefinition, java.util.Map<DadNode, DuckCall>> _outerMap;
        private Project _project;
        
        /**
         * Create the cache and register it as a listener on the project.
         * @param project Created with a specific Project
         */
        DuckCallCache(Project project) {
            _project = project;
            _project.addProjectListener(this);
            _outerMap = new java.util.HashMap<InputOutputDefinition, java.util.Map<DadNode, DuckCall>>();
        }
        
        /**
         * Return cached value or create the instance
         * @param ioDef Duck-typed definition
         * @param actualDad Actual DadNode
         * @return DuckCall instance
         */
        private DuckCall getOrCreate(InputOutputDefinition ioDef, DadNode actualDad) {
            // Lookups are keyed on the defining named component, or failing that on the component
            // type, so nodes that share a definition share a single DuckCall.
            NamedComponent nc = actualDad.dgetDefiningNamedComponent();
            if (nc != null) {
                if (nc != actualDad) return getOrCreate(ioDef, nc);
            } else {
                NamedComponentType nct = actualDad.dgetDefiningNamedComponentType();
                if (nct != null && nct != actualDad) return getOrCreate(ioDef, nct);
            }
            java.util.Map<DadNode, DuckCall> innerMap = _outerMap.get(ioDef);
            DuckCall dc;
            if (innerMap == null) {
                innerMap = new java.util.HashMap<DadNode, DuckCall>();
                dc = new DuckCall(ioDef, actualDad);
                innerMap.put(actualDad, dc);
                _outerMap.put(ioDef, innerMap);
            } else {
                dc = innerMap.get(actualDad);
                if (dc == null) {
                    dc = new DuckCall(ioDef, actualDad);
                    innerMap.put(actualDad, dc);
                }
            }
            return dc;
        }
        
        /** Clear the cache if a DadNode has changed */ 
        private void clearIfDadNodeChanged(ConfigFile changedCf) {
            // Only changes to files whose config class is a DadNode clear the cache. Other file
            // changes leave the cached calls in place.
            if (changedCf.relatesToConfigObject()) {
                Class<?> type = changedCf.getType().getConfigClass();
                if (DadNode.class.isAssignableFrom(type)) clear();  
            }
        }       
        
        /** Clear the cache */
        private void clear() {
            _outerMap.clear();
        }

        /** Clear the cache and remove the ProjectListener */
        public void finished() {
            // The cache must remove itself from the project's listeners, or the project keeps it
            // alive after unbuildDesignTime.
            _project.removeProjectListener(this);
            clear();
        }

        //-------------------------------------------------------------------------------------------
        // Project Listener
        //-------------------------------------------------------------------------------------------
        
        public void fileChanging(FileChangingEvent event) {
            // No action
        }

        public void fileChanged(FileChangedEvent event) {
            clearIfDadNodeChanged(event.sourceConfigFile());          
        }

        public void fileDiscardUnsaved(ConfigFile source) {
            clearIfDadNodeChanged(source);
        }


        public void projectGroupChanged(NestedMapElement[] path) {
            // No action            
        }

        public void projectGroupInsertion(List<NestedMap> path, NestedMapElement element) {
            // No action            
        }

        public void projectGroupRemoval(List<NestedMap> path, NestedMapElement element) {
            // No action            
        }
        
    }
    



    private class InputOutputDad extends VirtualDadNodeAdapter {

        private boolean _isInput;
        private ComplexContentInterface _complex;

        InputOutputDad(boolean isInput) {
            _isInput = isInput;
            _complex = new InputOutputComplex(_isInput ? 0 : 1);
        }
        
        @Override
        public Project getProject() {
            return NamedActionSet.this.getProject();
        }

        public Name getName() {
            return _isInput ? INPUT_NAME : OUTPUT_NAME;
        }

        public DadNode getParentDadNode() {
            return null;
        }

        public Occurrence getMaxOccurs() {
            return Occurrence.OCCURS_ONCE;
        }

        public Occurrence getMinOccurs() {
            return Occurrence.OCCURS_ONCE;
        }

        public MessageDefinitionGroup getDefiningGroup() {
            return null;
        }
        
        @Override
        public ConfigObject getDefiningConfigObject() {
            return NamedActionSet.this;
        }

        public ComplexContentInterface dgetComplexContent(short usage) {
            return _complex;
        }
    }

    private class TempVarDad extends VirtualDadNodeAdapter {

        private ComplexContentInterface _complex = new InputOutputComplex(2);
        @Override
        public Project getProject() {
            return NamedActionSet.this.getProject();
        }

        public Name getName() {
            return TEMP_NAME;
        }
        
        public Occurrence getMaxOccurs() {
            return Occurrence.OCCURS_ONCE;
        }

        public Occurrence getMinOccurs() {
            return Occurrence.OCCURS_ONCE;
        }
        
        public DadNode getParentDadNode() {
            return null;
        }

        public ComplexContentInterface dgetComplexContent(short usage) {
            return _complex;
        }

        public MessageDefinitionGroup getDefiningGroup() {
            return null;
        }
        
        @Override
        public ConfigObject getDefiningConfigObject() {
            return NamedActionSet.this;
        }
    }

    private class InputOutputComplex extends VirtualComplexContentAdapter {
    
        private int _index;
        
        InputOutputComplex(int index) {
            _index = index;
        }
        
        private java.util.List<? extends InputOutputDefinition> getList() {
            switch (_index) {
                case 0: 
                    return _inputDefinition;
                case 1: 
                    return _outputDefinition;
                case 2: 
                    return _tempVariable;
                default:
                    throw new IllegalStateException("Illegal index " + _index);
            }
        }
        
        public Compositor dgetCompositor() {
            return Compositor.SEQUENCE_COMPOSITOR;
        }
        
        public int dgetChildCount() {
            java.util.List<? extends InputOutputDefinition> definitions = getList();
            return definitions.size();
        }
    
        public int dgetIndexOfChild(Object aChild) {
          java.util.List<? extends InputOutputDefinition> definitions = getList();
            // The search compares node identity, so an equal but distinct node is not found.
            for (int i = definitions.size() - 1; i >= 0; i--) {
                InputOutputDefinition d = definitions.get(i);
                if (d.getDadNode() == aChild) return i;
            }
            return -1;
        }
    
        public DadNode dgetChild(int index) {
          java.util.List<? extends InputOutputDefinition> definitions = getList();
            // An index past the end returns null instead of throwing, but a negative index still
            // throws.
            if (index < definitions.size()) {
                InputOutputDefinition d = definitions.get(index);
                return d.getDadNode();
            } else {
                return null;
            }
        }
        
        public DadNode dgetChildOfName(String name) {
          java.util.List<? extends InputOutputDefinition> definitions = getList();
            for (int i = definitions.size() - 1; i >= 0; i--) {
                InputOutputDefinition d = definitions.get(i);
                if (d.getName().strequals(name)) return d.getDadNode();
            }
            return null;
        }
    
        public int rgetChildIndexForName(String name) {
          java.util.List<? extends InputOutputDefinition> definitions = getList();
          for (int i = definitions.size() - 1; i>= 0; i--) {
            // Search backwards in case of early declarations of same var name.
              InputOutputDefinition d = definitions.get(i);
              if (d.getName().strequals(name)) return i;
          }
          return -1;
        }
    }

  private static class VariableRefactorDetails {
    NodeSpecType _specType;
    String _oldName;
    String _newName;
    boolean _wasOmittingContext;
  }

  private abstract class MyAbstractPathSpecificationResolver implements ActionStepSpecificPathSpecificationResolver {
    
    protected ActionStep _actionStep;

    protected MyAbstractPathSpecificationResolver(ActionStep as) {
      _actionStep = as;
    }
    
    public Project getProject() {
      return NamedActionSet.this.getProject();
    }
    
    public ActionStep getActionStep() {
      return _actionStep;
    }
    
    public NodeSpecType getNodeSpecType(String nsPrefix) { 
      return NamedActionSet.getNodeSpecType(nsPrefix);
    }
    
    public DadNode getDadNodeForVariableType(NodeSpecType variableType) {
      switch (variableType.asInt()) {
        case NodeSpecType.BOUND_VAR: return ActionStep.getBoundVarsDadNode(_actionStep);
        case NodeSpecType.FROM_DATA: return NamedActionSet.this.getInputDefinitionDad();
        case NodeSpecType.TO_DATA: return NamedActionSet.this.getOutputDefinitionDad();
        case NodeSpecType.TEMP_VAR: return NamedActionSet.this.getTempVariableDad();
        default: throw new IllegalArgumentException("unexpected NodeSpecType " + variableType);
      }
    }    

    public String getImpliedVariableName(NodeSpecType variableType) {
      // The sole default input or output definition is implied when paths omit the context
      if (variableType.equals(NodeSpecType.FROM_DATA) && !NamedActionSet.this.inputPathIncludesContext()) {
        return NamedActionSet.DEFAULT_INPUT_DEFINITION_NAME;
      } else if (variableType.equals(NodeSpecType.TO_DATA) && !NamedActionSet.this.outputPathIncludesContext()) {
        return NamedActionSet.DEFAULT_OUTPUT_DEFINITION_NAME;
      } else {
        return null;
      }
    }

    public boolean areAnyBoundVariablesInScope() {
        DadNode bvDad = getDadNodeForVariableType(NodeSpecType.BOUND_VAR_TYPE);
        // A stub node means no ForEach binds variables here.
        return bvDad != null && !(bvDad instanceof DadNodeStub);
    }

    public boolean isVariableRepeating(NodeSpecType variableType, String variableName) {
      switch (variableType.asInt()) {
        case NodeSpecType.BOUND_VAR: 
          DadNode dn = getBoundVarDadNode(variableName);
          return dn != null && dn.getMaxOccurs().isRepeating();
        default:
          InputOutputDefinition ioDef = getIODef(variableType, variableName);
          return ioDef != null && ioDef.getRepeating();
      }
    }

    protected InputOutputDefinition getIODef(NodeSpecType variableType, String variableName) {
      switch (variableType.asInt()) {
        case NodeSpecType.FROM_DATA: return NamedActionSet.this.getInputDefinition(variableName);
        case NodeSpecType.TO_DATA: return NamedActionSet.this.getOutputDefinition(variableName);
        case NodeSpecType.TEMP_VAR: return NamedActionSet.this.getTempVariable(variableName);
        default: throw new IllegalArgumentException("unexpected NodeSpecType " + variableType );
      }
    }

    protected DadNode getBoundVarDadNode(String localName) {
      DadNode bvdn = ActionStep.getBoundVarsDadNode(_actionStep);
      ComplexContentInterface cci = bvdn == null ? null : bvdn.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
      return cci == null ? null : cci.dgetChildOfName(localName);
    }

   }

  private class PathSpecificationResolverInNAS extends MyAbstractPathSpecificationResolver {

    PathSpecificationResolverInNAS(ActionStep as) {
      super(as);
    }
    
    public DadNode getDadNodeForVariable(NodeSpecType variableType, String variableName) {
      switch (variableType.asInt()) {
        case NodeSpecType.BOUND_VAR: return getBoundVarDadNode(variableName);
        default:
          InputOutputDefinition ioDef = getIODef(variableType, variableName);
          return ioDef == null ? null : ioDef.getDadNode();
      }
    }

    public boolean resolveWithinContext() {
      return false;
    }
  }

  private class PathSpecificationResolverInReferee extends MyAbstractPathSpecificationResolver {

    PathSpecificationResolverInReferee(ActionStep as) {
      super(as);
    }
    
    public DadNode getDadNodeForVariable(NodeSpecType variableType, String variableName) {
      switch (variableType.asInt()) {
        case NodeSpecType.BOUND_VAR: return getBoundVarDadNode(variableName);
        default:
          InputOutputDefinition ioDef = getIODef(variableType, variableName);
          return ioDef == null ? null : ioDef.getDadReferee();
      }
    }

    public boolean resolveWithinContext() {
      return true;
    }
  }

  private class PathSpecificationResolverInDuckReferee extends PathSpecificationResolverInReferee {

    private NodeSpecType _duckSpecType;
    private String _duckName;
    private DadNode _actualDef;

    PathSpecificationResolverInDuckReferee(ActionStep as, NodeSpecType duckSpecType, String duckName, DadNode actualDef) {
      super(as);
      _duckSpecType = duckSpecType;
      _duckName = duckName;
      _actualDef = actualDef;
    }
    
    public DadNode getDadNodeForVariable(NodeSpecType variableType, String variableName) {
      // Only the duck-typed variable resolves to the actual node. All other variables resolve as
      // they do in the referee.
      if (variableType.equals(_duckSpecType) && variableName.equals(_duckName)) {
        return _actualDef;
      } else {
        return super.getDadNodeForVariable(variableType, variableName);
      }
    }
  }

  private class ScopeSpecFinder {
    private ConfigObject _startingObject;
    private int _pathType;
    private Path _path;
    private String[] _scopePosnSpecs;
    private boolean _isInputSpec;
    private String _repeatCounter;

    ScopeSpecFinder(ConfigObject startingObject, Path path, NodeSpecType pathSpecType) {
      _startingObject = startingObject;
      _path = path;
      _pathType = pathSpecType.asInt();
    }
    
    private boolean findScope() {
      ConfigObject co = _startingObject;
      while (co != null) {
        OutputScope os = null;
        String osRepeatName = null;
        if (co instanceof IterationActionType) {
          IterationActionType iat = (IterationActionType) co;
          os = iat.getScopeB();
          if (os != null) {
            if (os.getOutputPosnSpecifier() != null) {
              osRepeatName = os.getOutputPosnSpecifier().toString();
            } else {
              osRepeatName = iat.getRepeatCounter().toString();
            }
          }
          if (co instanceof RepeatAction) {
            RepeatAction ra = (RepeatAction) co;
            PathNodeSpec scopeA = ra.getScopeA();
            if (scopeA != null && checkScopeNodeSpec(scopeA)) {
              _isInputSpec = true;
              _repeatCounter = ra.getRepeatCounter().toString();
              break;
            }
          } else if (co instanceof ForEach && _pathType == NodeSpecType.BOUND_VAR) {
            // A bound variable path is scoped by the ForEach that binds the variable
            ForEach fe = (ForEach) co;
            DadNode boundVarDadNode = fe.getForEachFunctionCall().dgetBoundVarDadNode();
            boolean foundIt = false;
            if (_path.isValid()) {
              // A valid path matches the ForEach when its first resolved node is the bound
              // variable node itself.
              foundIt = boundVarDadNode == _path.getNodes(Path.USAGE_TYPE_SINGLE_NODE)[0];
            } else {
              // Invalid paths are matched by name
              if (boundVarDadNode != null) {
                String bvName = boundVarDadNode.getName().toString();
                foundIt = bvName.equals(_path.getParsedStringStructure().getNodeName(0));
              }
            }
            if (foundIt) {
              _isInputSpec = true;
              // A single null entry means step 0 takes the repeat counter and every later step
              // takes no scope specifier.
              _scopePosnSpecs = new String[] {null};
              _repeatCounter = fe.getRepeatCounter().toString();
              break;
            }
          }
        } else if (co instanceof NewOutputRepetition) {
          os = ((NewOutputRepetition) co).getOutputScope();
          Name outputPosnSpecifier = os.getOutputPosnSpecifier();
          osRepeatName = outputPosnSpecifier == null ? null : outputPosnSpecifier.toString();
        }
        if (os != null && osRepeatName != null && checkScopeNodeSpec(os)) {
          // An output repetition or the output part of an iteration
          _isInputSpec = false;
          _repeatCounter = osRepeatName;
          break;
        }        
        co = co.getContainingObject();
      }
      return _repeatCounter != null;
    }
    
    private boolean checkScopeNodeSpec(PathNodeSpec scopeSpec) {
      if (scopeSpec.getSpecType().asInt() == _pathType) {
        Path scopeSpecPath = scopeSpec.dgetPathInNAS();
        if (scopeSpecPath != null && scopeSpecPath.isValid()) {
          PathParsedStringStructure scopeSS = scopeSpecPath.getParsedStringStructure();
          int scopeSSCount = scopeSS.getNodeCount();
          if (_path.isValid()) {
            // Path must start with the scope's nodes
            DadNode[] pathNodes = _path.getNodes(Path.USAGE_TYPE_SINGLE_NODE);
            DadNode[] scopeNodes = scopeSpecPath.getNodes(Path.USAGE_TYPE_SINGLE_NODE);
            // A path shorter than the scope cannot lie inside it.
            if (pathNodes.length < scopeNodes.length) return false;
            for (int i = 0; i < scopeNodes.length; i++) {
              if (pathNodes[i] != scopeNodes[i]) {
                return false;
              }
            }
          } else {
            // Invalid paths are matched by step names
            PathParsedStringStructure pathSS = _path.getParsedStringStructure();
            if (pathSS.getNodeCount() < scopeSSCount) {
              return false;
            } else {
              for (int i = 0; i < scopeSSCount; i++) {
                if (!pathSS.getNodeName(i).equals(scopeSS.getNodeName(i))) {
                  return false;
                }
              }
            }
          }
          _scopePosnSpecs = new String[scopeSSCount];
          for (int i = 0; i < scopeSSCount; i++) {
            _scopePosnSpecs[i] = scopeSS.getPositionSpecifier(i);
          }
          return true;
        }
      }
      return false;

    }
    
    String getScopePosnSpecifierAtIdx(int idx) {
      if (_repeatCounter == null) throw new IllegalStateException("Scope not found");
      // The scope path's specifiers apply to its leading steps, and its last step takes the repeat
      // counter. Steps beyond the scope path get null.
      if (idx < _scopePosnSpecs.length - 1) {
        return _scopePosnSpecs[idx];
      } else if (idx == _scopePosnSpecs.length - 1) {
        return _repeatCounter;
      } else {
        // Beyond the scope path
        return null;
      }
    }
}
}
