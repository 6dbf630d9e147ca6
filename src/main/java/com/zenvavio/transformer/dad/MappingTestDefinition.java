/*
 * Configures a test of a mapping definition, whose only added field is the target reference naming
 * the mapping to run. The overrides give the inherited test definition what it needs. The target
 * is resolved through its config file. The output array is sized from the target's output
 * definitions. The target is run as an UpdateDefinition with a new runtime context. The reference
 * is stored as an attribute named "target" through descriptors built on first use.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MappingTestDefinition 
extends NamedActionSetTestDefinition
{
  /**
   * Reference to the mapping under test; getTarget resolves it through its config file.
   */
  private MappingDefinitionReference _targetReference;
  
  public MappingTestDefinition() { }
  
  /** See {@link #setTargetReference}. */
  public MappingDefinitionReference getTargetReference() { return _targetReference; }
  
  /** Setter field for "TargetReference" field. */
  public void setTargetReference(MappingDefinitionReference aValue, ConfigUpdater originator)
  { 
// References must be created with this object as their container, as the String overload does; the
// check runs only when assertions are enabled.
assert aValue == null || aValue.getContainingObject() == this; 
    MappingDefinitionReference existing = getTargetReference();
    if (existing != null) { existing.finished(); }
    _targetReference = aValue;
    setReferenceState(aValue);
    // The notification uses the descriptor name "target".
    fireChangedNotification("target", -1, existing, aValue, originator);
  }
  
  public void setTargetReference(String aName, ConfigUpdater originator)
  {
    MappingDefinitionReference ref = null;
    // A null name clears the target; any other name builds a reference owned by this object.
    if (aName != null) { ref = new MappingDefinitionReference(this, aName); }
    setTargetReference(ref, originator);
  }
  
  /** See {@link Configurable#init}. */
  @Override
  public void init()
  {
    // The inherited fields are reset first, then the target reference.
    super.init();
    _targetReference = null;
  }
  
  /** See {@link Configurable#endConstruction}. */
  @Override
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
  throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder,parent);
    // The superclass finishes the inherited fields, then this class's single local descriptor is
    // processed at its offset.
    ConfigObject.endConstruction(MappingTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), MappingTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }
  
  /** Nested class to make construction of fields demand driven. */
  private static class MappingTestDefinitionDescriptorsHolder
  {
    /**
     * Built when the holder class is first used; it combines the inherited test-definition
     * descriptors with the one local field.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER
    = new DescriptorsContainer(MappingTestDefinition.class, NamedActionSetTestDefinition.getNamedActionSetTestDefinitionDescriptors(), makeMappingTestDefinitionDescriptors(), null);
  }
  
  private static Collection<XMLFieldDescriptor> makeMappingTestDefinitionDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("target", "tmd:MappingDefinitionReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
    return l;
  }
  
  /** Function to get #descriptors for this Class.
   * Descriptors for the constructor are created in the first call of the method.
   */
  protected static OrderedXMLFieldDescriptors getMappingTestDefinitionDescriptors()
  {
    return MappingTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  
  @Override
  protected OrderedXMLFieldDescriptors getDescriptors() { return getMappingTestDefinitionDescriptors(); }
  
  /** See {@link Tree#getFieldValuesOfTypeSmartReference}. */
  @Override
  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    Object list = super.getFieldValuesOfTypeSmartReference();
    // The target reference is appended after any inherited references.
    if (_targetReference != null) { list = LazyList.add(list, _targetReference); }
    int size = LazyList.size(list);
    if (size == 0) { return EMPTY_SMARTREF_ARRAY; }
    if (list instanceof SmartReference[]) { return (SmartReference[])list; }
    SmartReference[] a = new SmartReference[size];
    for (int i=0; i<size; i++) { a[i] = (SmartReference)LazyList.get(list,i); }
    return a;
  }
  
  @Override
  public Object[] getOutputMomArrayForTest(Object[] inputMom)
  { 
    // The input objects are not read; the result has one null slot per output definition of the
    // target, so a mapping with 2 output definitions yields a 2-element array of nulls.
    NamedActionSet nas = getTarget();
    int count = nas.getOutputDefinitionCount();
    return new Object[count]; 
  }
  
  /**
   * Runs the target's doUpdate with a new runtime context on each call, writing into outputMom; it
   * returns true whenever doUpdate returns, and failures come out only as ActionException.
   */
  @Override
  public boolean executeNAS(Object[] inputMom, Object[] outputMom)
  throws ActionException
  {
    ((UpdateDefinition)getTarget()).doUpdate(inputMom, outputMom, createRuntimeContextImp());
    return true;
  }
  
  /**
   * Exposes the same target reference under the generic SmartReference type.
   */
  @Override
  public SmartReference getGenericTargetReference()
  { return _targetReference; }
  
  @Override
  public NamedActionSet getTarget() 
  {
    // Resolves through the reference's config file rather than the reference itself; no config
    // file gives null, and otherwise the cast expects a MappingDefinition.
    ConfigFile cf = _targetReference.configFileForName();
    return (cf == null) ? null: (MappingDefinition)cf.getObject(); 
  }
  
  /**
   * The type argument is ignored; the name alone sets the target reference.
   */
  @Override
  public void setTarget(String name, String type, ConfigUpdater originator)
  { setTargetReference(name, originator); }
}
