/*
 * Base for tests that run a named action set. It stores a definition-group reference and a tester
 * reference, both decoded as attributes. Subclasses supply the target and the execution through
 * getTarget, executeNAS and getOutputMomArrayForTest. Input data comes from the tester via
 * rgetInputMomNodes, which caches the array for one test number until another number is requested
 * or unbuildRunTime clears it. makeRuntime builds runtimes on the target, and getName falls back
 * to the config file's relative name.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.DGRelatedReference;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MappingTesterInfoReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.tbeans.testers.InvalidInputDataException;
import com.zenvavio.transformer.tbeans.testers.MappingDefinitionTester;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class NamedActionSetTestDefinition
  extends TestDefinition
  implements DGRelated
{

  
  public NamedActionSetTestDefinition()
  {
    
    super();
  }
  
  private DefinitionGroupReference _groupReference;
  
  public DefinitionGroupReference getGroupReference()
  {
    return _groupReference;
  }
  
  public void setGroupReference(DefinitionGroupReference aValue,
                                ConfigUpdater originator)
  {
     // The reference must already belong to this object; the String overload below constructs it
     // with this object.
     assert aValue == null || aValue.getContainingObject() == this;    
    DefinitionGroupReference existing = getGroupReference();
    if (existing != null)
    {
      // The old reference is finished before it is replaced, and it is still sent to listeners as
      // the old value.
      existing.finished();
    }
    _groupReference = aValue;
    // setReferenceState receives the new value, including null.
    setReferenceState(aValue);
    fireChangedNotification("group", -1, existing, aValue, originator);
  }
  
  @Override
   public void setGroupReference(String aName,
                                                   ConfigUpdater originator)
   {
     DefinitionGroupReference ref = null;
     if (aName != null)
     {
       // A null name clears the reference instead of creating one.
       ref = new DefinitionGroupReference(this, aName);
     }
     this.setGroupReference(ref, originator);
   }
      


   private MappingTesterInfoReference _testerReference;
   
   public MappingTesterInfoReference getTesterReference()
   {
     return _testerReference;
   }
   
   public void setTesterReference(MappingTesterInfoReference aValue,
                                  ConfigUpdater originator)
   {
      assert aValue == null || aValue.getContainingObject() == this;
     MappingTesterInfoReference existing = getTesterReference();
     if (existing != null)
     {
       existing.finished();
     }
     _testerReference = aValue;
     setReferenceState(aValue);
     // The notification uses "testerReference", the same name as its descriptor.
     fireChangedNotification("testerReference", -1, existing, aValue, originator);
   }
   
   @Override
    public void setTesterReference(String aName,
                                                    ConfigUpdater originator)
    {
      MappingTesterInfoReference ref = null;
      if (aName != null)
      {
        ref = new MappingTesterInfoReference(this, aName);
      }
      this.setTesterReference(ref, originator);
    }
       

  public void init()
  {
    super.init();
    // Clears both references without finishing them or notifying listeners, unlike the setters.
    _groupReference = null;
    _testerReference = null;
  }
  protected void endConstructionImpl(ConfigDecodableDecoder decoder,
      ConfigDecodable parent)
  throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    ConfigObject.endConstruction(NamedActionSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                                                  NamedActionSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false,
                                                  this);
  }
  
  private static class NamedActionSetTestDefinitionDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer
      (NamedActionSetTestDefinition.class, TestDefinition.getTestDefinitionDescriptors(), makeNamedActionSetTestDefinitionDescriptors(), null);

  }
  
  private static Collection<XMLFieldDescriptor> makeNamedActionSetTestDefinitionDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("group",
                                 "tmd:DefinitionGroupReference",
                                 XMLFieldDescriptor.ATTRIBUTE_REP,
                                 1,
                                 1));
    l.add(new XMLFieldDescriptor("testerReference",
                                 "tmd:MappingTesterInfoReference",
                                 XMLFieldDescriptor.ATTRIBUTE_REP,
                                 1,
                                 1));
    return l;
  }
  
  protected static OrderedXMLFieldDescriptors getNamedActionSetTestDefinitionDescriptors()
  {
    return NamedActionSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getNamedActionSetTestDefinitionDescriptors();
  }
  
  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    // Appends the group reference and then the tester reference to the superclass's references,
    // skipping nulls. With both set and nothing inherited, the result has length 2 in that order.
    Object list = super.getFieldValuesOfTypeSmartReference();
    if (_groupReference != null)
    {
      list = LazyList.add(list, _groupReference);
    }
    if (_testerReference != null)
    {
      list = LazyList.add(list, _testerReference);
    }
    int size = LazyList.size(list);
    if (size == 0)
    {
      return EMPTY_SMARTREF_ARRAY;
    }
    if (list instanceof SmartReference [])
    {
         return (SmartReference[])list;
    }
    SmartReference [] a = new SmartReference[size];
    for (int i = 0; i < size; i++)
    {
      a[i] = (SmartReference)LazyList.get(list, i);
    }
    return a;
  }


  protected Object [] r_inputMomArray;
  
  // the test number r_inputMomArray was made for, -1 if none
  private int r_inputMomArrayCached = -1;
  

  public Object[] rgetInputMomNodes()
      throws InvalidInputDataException, MomNodeException
  {
    // Uses test 0. Because the cache starts at -1, the first call builds the array.
    return rgetInputMomNodes(0);
  }

  /**
   * The cache is keyed by test number only. Calling rgetInputMomNodes(0) twice builds once, and a
   * later call with 2 replaces the array. Without a tester, null is cached for that number too, so
   * nothing is retried until the number changes or unbuildRunTime runs.
   */
  public Object[] rgetInputMomNodes(int testNumber)
                                    throws InvalidInputDataException
  {
    if (r_inputMomArrayCached != testNumber)
    {
      MappingDefinitionTester mdt = (MappingDefinitionTester)dgetTester();
      if (mdt != null)
      {
        // make the input MOM array for the requested test
        r_inputMomArray = mdt.getInputMomArray(testNumber);
      }
      else
      {
        r_inputMomArray = null;
      }
      r_inputMomArrayCached = testNumber;
    }
    return r_inputMomArray;
  }
   
   public abstract Object[] getOutputMomArrayForTest(Object[] inputMomArray);
   
  public ActionRuntime makeRuntime(Object[] inputs,
                                   Object[] outputs)
  {
    // Dereferences getTarget() directly, so the subclass must return a non-null action set before
    // runtimes are made.
    return getTarget().makeRuntime(inputs,outputs);
  }
  
  protected void unbuildRunTime()
  {
    // Resetting to -1 makes the next rgetInputMomNodes call rebuild, even for the same test
    // number.
    r_inputMomArray = null;
    r_inputMomArrayCached = -1;
  }

    public abstract boolean executeNAS(Object[] inputs,
                                     Object[] outputs)
    throws ActionException;
    
    public abstract NamedActionSet getTarget();
    
    public ConfigObject getTargetObject()
    {
      return getTarget();
    }
    
    public SmartReference getGenericGroupReference()
    {
      // Exposes the same reference fields under their generic types.
      return _groupReference;
    }
    
    public DGRelatedReference getGenericTesterReference()
    {
      return _testerReference;
    }
    public Name getName()
    {
      // A name set on the object takes precedence. The relative name is used only when that name
      // is null and a config file exists; otherwise null is returned.
      Name n = super.getName();
      if (n == null)
        if (getConfigFile() != null)
          // fall back to the config file's relative name
          n = new Name(getConfigFile().getRelativeName());
      return n;
    }

}
