/*
 * Invokes a named action set from a configuration, binding its node-spec properties to the set's
 * inputs and outputs. At design time, buildDesignTime2PostChildren calls updateInputAndOutputs to
 * split the nodespec properties into input and output arrays. Unless this object or a child is in
 * error, it then checks each node spec against the action set's definition at the same position,
 * for type or duck compatibility and for repetition. At run time, buildRunTime creates an inner
 * action function from those arrays. That function either runs the action set against destinations
 * (doWork) or runs it without outputs to obtain a result (decide).
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NamedActionSetInvocation
  extends PropertyValueSet
{

  /**
   * The invoked action set. It is cleared in unbuildDesignTime and buildDesignTime1PostChildren.
   * Validation and the run-time function are skipped while it is null.
   */
  NamedActionSet d_actionSet;
  int      d_outputCount;
  int      d_inputCount;
  /**
   * These are parallel arrays. Entry i of d_inputProp is the i-th input nodespec property, and
   * d_inputMNS[i] is its value if that value is a NodeSpec, else null. The output pair works the
   * same way.
   */
  Property[]  d_inputProp;
  Property[]  d_outputProp;
  NodeSpec[]    d_inputMNS;
  NodeSpec[]    d_outputMNS;
  
  /**
   * Set only by buildRunTime when an action set is present, and dropped by unbuildRunTime.
   */
  private MyActionFunction r_actionFunction;
  
  
  public NamedActionSetInvocation()
  {
  }
  
  static final String NO_RESULT = "no result";
  
  
  public void init()
  {
    super.init();
  }
  protected void endConstructionImpl(ConfigDecodableDecoder decoder,
      ConfigDecodable parent)
  throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    // No local descriptors are added, so this applies an empty local list after super has handled
    // the PropertyValueSet fields.
    ConfigObject.endConstruction(NamedActionSetInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                                                  NamedActionSetInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false,
                                                  this);
  }
  
  private static class NamedActionSetInvocationDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer
      (NamedActionSetInvocation.class, PropertyValueSet.getPropertyValueSetDescriptors(), makeNamedActionSetInvocationDescriptors(), null);

  }
  
  private static Collection<XMLFieldDescriptor> makeNamedActionSetInvocationDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    return l;
  }
  
  protected static OrderedXMLFieldDescriptors getNamedActionSetInvocationDescriptors()
  {
    return NamedActionSetInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getNamedActionSetInvocationDescriptors();
  }
  
  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    // Returns to the same empty state that buildDesignTime2PostChildren starts from. Until the
    // next build, the getters see zero counts and null arrays.
    d_outputCount = 0;
    d_inputCount = 0;
    d_inputProp = null;
    d_outputProp = null;
    d_inputMNS = null;
    d_outputMNS = null;
    d_actionSet = null;
    
  }
  
  protected void buildDesignTime1PostChildren()
  {
    super.buildDesignTime1PostChildren();
    // Phase one leaves no action set; phase two uses one only if it is non-null by then.
    d_actionSet = null;
   }
  
  protected void buildDesignTime2PostChildren()
  {
    d_outputCount = 0;
    d_inputCount = 0;
    d_inputProp = null;
    d_outputProp = null;
    d_inputMNS = null;
    d_outputMNS = null;
    // the input/output properties are worked out again in updateInputAndOutputs()
         
    if (d_actionSet != null)
    {
      // The action set's references are instantiated before its input and output definitions are
      // compared with the node specs below.
      d_actionSet.instantiateAllReferences();
    }
    // Runs before super, so the arrays are filled even when the error check below returns early.
    updateInputAndOutputs();
    
    super.buildDesignTime2PostChildren();
    
    // When this object or a child is already in error, the type checks are skipped and the node
    // specs are left as they are.
    if (isInError() || isChildInError())
    {
      return;
    }
    
    if (d_actionSet != null)
    {
      
      // Node specs are paired with the action set's definitions purely by position: the i-th input
      // nodespec property is checked against getInputDefinition(i).
      for (int i=0; i<d_inputCount; i++)
      {
        if (d_inputMNS[i] != null)
        {
          InputOutputDefinition iod = d_actionSet.getInputDefinition(i);
          // An input is duck-tested only when its definition is duck typed and its node spec has a
          // DadNode; otherwise its type reference is validated. Outputs below are duck-tested
          // whenever the definition is duck typed.
          if ((iod.getDuckTyped()) && (d_inputMNS[i].dgetDadNode() != null))
          {
            validateDuckCompatibility(d_inputMNS[i], iod);
          }
          else
          {
            d_inputMNS[i].validateTypeReference(iod);
          }
          validateRepeats(d_inputMNS[i], iod);
        }
      }
      
      for (int i=0; i<d_outputCount; i++)
      {
        if (d_outputMNS[i] != null)
        {
          InputOutputDefinition iod = d_actionSet.getOutputDefinition(i);
          if (iod.getDuckTyped())
          {
            validateDuckCompatibility(d_outputMNS[i], iod);
          }
          else
          {
            d_outputMNS[i].validateTypeReference(iod);
          }
          validateRepeats(d_outputMNS[i], iod);
        }
      }
      resetChildErrorFlags();
    }
  }
  
  
  /**
   * Keeps only properties whose definition type is "nodespec", splits them with
   * MappingNodeSpecEditor.isDestination and preserves property-set order. For example, definitions
   * [nodespec source A, string X, nodespec destination B, nodespec source C] give inputs [A, C]
   * and outputs [B], so d_inputCount is 2 and d_outputCount is 1.
   */
  protected void updateInputAndOutputs()
  {
    d_outputCount = 0;
    d_inputCount = 0;
    
    PropertySet ps = dgetPropertySet();
    int size = ps.size();
    ArrayList inputList = new ArrayList(size);
    ArrayList outputList = new ArrayList();
    for (int i=0; i<size;i++)
    {
      PropertyDefinition pdef = ps.getPropertyDefinition(i);
      if (pdef.getType().strequals("nodespec"))
      {
        
        // The effective property is stored and checked for null further down, where a null leaves
        // the matching NodeSpec slot null.
        Property p = ps.getEffectiveProperty(i);
        if (MappingNodeSpecEditor.isDestination(pdef))
        {
          d_outputCount++;
          outputList.add(p);
        }
        else
        {
          d_inputCount++;
          inputList.add(p);
        }
        
      }
    }
    
    d_inputProp = new Property[d_inputCount];
    d_inputMNS = new NodeSpec[d_inputCount];
    // toArray fills the presized array in place, because its length equals the list size.
    inputList.toArray(d_inputProp);
    for (int i=0; i<d_inputCount; i++)
    {
      if (d_inputProp[i] == null)
      {
        d_inputMNS[i] = null;
      }
      else
      {
        // A value that is not a NodeSpec is recorded as null, so validation skips that position
        // and getValidObject returns null for it.
        Object o = d_inputProp[i].getValue();
        
        if (o instanceof NodeSpec)
        {
          d_inputMNS[i] = (NodeSpec)o;
        }
        else
        {
          d_inputMNS[i] = null;
        }
      }
    }
    
    d_outputProp = new Property[d_outputCount];
    d_outputMNS = new NodeSpec[d_outputCount];
    outputList.toArray(d_outputProp);
    for (int i=0; i<d_outputCount; i++)
    {
      if (d_outputProp[i] == null)
      {
        d_outputMNS[i] = null;
      }
      else
      {
        Object o = d_outputProp[i].getValue();
       
        if (o instanceof NodeSpec)
        {
          d_outputMNS[i] = (NodeSpec)o;
        }
        else
        {
          d_outputMNS[i] = null;
        }
      }
    }
  }
  
  protected void buildRunTime()
    throws ConfigFileContentException, ConfigFileStructureException
  {
    super.buildRunTime();
    // Without an action set no function is built, and rgetActionFunction keeps returning null.
    if (d_actionSet != null)
    {
      r_actionFunction = new MyActionFunction();
      // The function receives the design-time arrays from the last updateInputAndOutputs.
      r_actionFunction.buildRunTime(this, dgetInputMNS(), dgetOutputMNS());
    }
  }
  
  protected void unbuildRunTime()
  {
    if (r_actionFunction != null)
    {
      r_actionFunction.unbuildRunTime();
      r_actionFunction = null;
    }
    
  }
  
  MyActionFunction rgetActionFunction()
  {
    return r_actionFunction;
  }
  
  
  /**
   * Gets the name of the single output property, or null if there is not exactly one output
   */
  public String dgetSingleOutputPropertyName()
  {
    // Returns "" rather than null when there is exactly one output but its property is null, so
    // callers can tell the two cases apart.
    if (d_outputCount != 1)
    {
      return null;
    }
    if (d_outputProp[0] != null)
    {
      return d_outputProp[0].getName().toString();
    }
    else
    {
      return "";
    }
  }
  
  public String [] dgetInputPropertyNames()
  {
    // The shape of the result depends on the count. Zero inputs, or one input with a null
    // property, give an empty array. With several inputs, a null property keeps its slot as null,
    // e.g. [a, null, c].
    if (d_inputCount == 0)
    {
      return new String[0];
    }
    if (d_inputCount == 1)
    {
      if (d_inputProp[0] != null)
      {
        return new String[]{d_inputProp[0].getName().toString()};
      }
      else
      {
        return new String[0];
      }
    }

    String [] ret = new String[d_inputCount];
    for (int i = 0; i < d_inputCount; i++)
    {
      String val;
      if (d_inputProp[i] != null)
      {
        val = d_inputProp[i].getName().toString();
      }
      else
      {
        val = null;
      }
      ret[i] = val;
    }
    return ret;
  }
  
  public NodeSpec[] dgetInputMNS()
  {
    // Returns the field itself, so writes into the array change what validation and the action
    // function see.
    return d_inputMNS;
  }
  
  public NodeSpec[] dgetOutputMNS()
  {
    return d_outputMNS;
  }
  
  public NodeSpec dgetSingleOutputMNS()
  {
    // Returns null when there is not exactly one output, and also when the single output
    // property's value is not a NodeSpec.
    if (d_outputCount != 1)
    {
      return null;
    }

    return d_outputMNS[0];
   
  }
  
  public NamedActionSet dgetNamedActionSet()
  {
    return d_actionSet;
  }
  
  /**
   * A repeating definition needs a path that is a node set. A non-repeating one needs a single
   * node or a repeat count. A node spec with no path node spec, or with no path in the action set,
   * is not checked.
   */
  private void validateRepeats(NodeSpec nodeSpec, InputOutputDefinition iod)
  {
    PathNodeSpec pns = nodeSpec.getPathNodeSpec();
    if (iod.getRepeating())
    {
      if (pns != null)
      {
        Path p = pns.dgetPathInNAS();
        if (p != null && !p.isNodeSet())
        {
          nodeSpec.setUnusable("Node Spec must address a repeating node");
        }
      }
    }
    else
    {
      if (pns != null)
      {
        Path p = pns.dgetPathInNAS();
        if (p != null && !p.isSingleNode() && !p.isRepeatCount())
        {
          nodeSpec.setUnusable("Node Spec must not address a repeating node");
        }
      }
    }
  }
  
  private void validateDuckCompatibility(NodeSpec nodeSpec, InputOutputDefinition iod)
  {
    DadNode dadNode = nodeSpec.dgetDadNode();
    // Any-node types pass without consulting the action set.
    if (DadNodeUtils.isAnyNode(dadNode))
    {
      return;
    }
    if (!d_actionSet.isDuckCompatible(iod, dadNode))
    {
      // The message carries both the required type reference and the action set's own explanation.
      nodeSpec.setUnusable("Type fails duck test for required type: "+iod.getRef() + " ("+d_actionSet.getDuckCompatibilityErrorMessage(iod, dadNode)+")");
    }
  }
  
  
  
  /**
   * Reports multiple sources and destinations, and doWork casts both the input and the destination
   * to Object[].
   */
  class MyActionFunction
    extends AER_Aware_ActionFunction
  {
    
    @Override
    protected boolean deferOptionalOutputCreation()
    {
      return true;
    }    
    
    protected final Object [] makeInputArray(int inputCount)
    {
      return new Object[inputCount];
    }
    
    
    @Override
    protected Object getValidObject(NodeSpec mns,
                                    ActionRuntime runtime)
      throws ActionException, StructureException,
             ParseException, SkipAction
    {
      // A missing node spec gives a null input at that position instead of an exception.
      if (mns == null)
      {
        return null;
      }
      
      // without a DadNode the plain object is wanted
      if (mns.dgetDadNode() == null)
      {
        return mns.rgetObject(runtime);
      }
      
      // otherwise the source node is passed on
      else
      {
        return mns.rgetSource(runtime);
      }
    }
    
    @Override
    protected final Object doWork(Object input,
                                  Object destinationNode,
                                  ActionRuntime runtime)
      throws MomNodeException, SkipAction, ActionException
    {
     
      // The sub-runtime is built from the parent runtime together with the input and destination
      // arrays.
      ActionRuntime subRuntime = d_actionSet.makeRuntime((Object[])input,(Object[]) destinationNode,  runtime);
     
      d_actionSet.rExecuteActions(subRuntime);
      
      // unlike a mapping, there is no output; the actions write to the destinations themselves
      return null;
    }
    
    /**
     * Left empty because doWork returns no output and doWorkAffectsDestination reports that the
     * work itself changes the destination.
     */
    @Override
    protected final void updateDestination(Object input,
                                           Object destinationNode,
                                           Object output,
                                           ActionRuntime runtime)
      throws MomNodeException
    {
    }

    @Override
    protected final boolean doWorkAffectsDestination()
    {
      return true;
    }
    
    @Override
    protected boolean isSingleSource()
    {
      return false;
    }

    @Override
    protected boolean isSingleDestination()
    {
      return false;
    }
    
    // the decision is made by running the action set in its own runtime
    public Object decide(ActionRuntime runtime)
      throws ActionException, SkipAction, MomNodeException
    {

      // Inputs are resolved in d_inputMNS order, so position i matches the action set's input i.
      Object[] input = new Object[d_inputCount];
      Object result = NO_RESULT;
      for (int i=0; i < d_inputCount; i++)
      {
        input[i] = getValidObject(d_inputMNS[i], runtime);
      }
      
      // No destinations are passed, so the outcome is whatever the action set leaves as the
      // sub-runtime's result.
      ActionRuntime subRuntime = d_actionSet.makeRuntime(input, null, runtime);
      
      d_actionSet.rExecuteActions(subRuntime);
      
      result = subRuntime.getResult();
      
      return result;
    }
   
  }
  
}
