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
import com.zenvavio.transformer.dad.smartreferences.NamedConditionDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class definition for ConditionTestDefinition, which is a wrapper around a reusable boolean rule.
 */
@SuppressWarnings("squid:S2160")
public class ConditionTestDefinition extends NamedActionSetTestDefinition {


   public  NamedConditionDefinitionReference getTargetReference()  { return _targetReference; }
   /**
    *  Set the attribute accessed through mutator getTargetReference().<br/>
    *  See setTarget() for an higher level alternative.
    *  @see #setTarget(String, String, ConfigUpdater)
    */
   public  void setTargetReference(NamedConditionDefinitionReference aValue, ConfigUpdater originator) 
   {
      // The reference must already belong to this object; a reference built for another container
      // would be wrongly attached.
      assert (aValue == null || aValue.getContainingObject() == this);
      NamedConditionDefinitionReference oldValue = getTargetReference();
      if (oldValue != null)
      {
        // The old reference is finished before it is replaced, so it stops tracking its target.
        oldValue.finished();
      }
      _targetReference = aValue;
      setReferenceState(aValue);
      // Notifies with index -1, meaning the field is single-valued, passing both old and new
      // values.
      fireChangedNotification("target", -1, oldValue, aValue, originator);
   }
  
   /**
    *  Set the reference field using the name supplied.
    *  A null name clears the reference.
    */
   public  void setTargetReference(String aName, ConfigUpdater originator)
   {
     NamedConditionDefinitionReference ref = null;
     if (aName != null)
     {
       // A null name leaves ref null, so the shared setter clears the reference.
       ref = new NamedConditionDefinitionReference(this, aName);
     }
     setTargetReference(ref, originator);
   }
   
   /** Field _targetReference.*/
   private NamedConditionDefinitionReference _targetReference;
  
   /** 
    *  Resets all attributes and subobjects of the receiver
    *  to their initial state (same as new)
    */
   public void init()
   {
     super.init();
     // The field is cleared directly, so no finished() call and no change notification happen
     // here.
     _targetReference = null;
   }
  
  
   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
      super.endConstructionImpl(decoder, parent);
      ConfigObject.endConstruction(ConditionTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ConditionTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }
  
  
   /**
    *  Private class used to defer the building of our static list of XMLFieldDescriptors 
    *  until it is actually needed by ConfigDecodableDecoder
    */
   private static class ConditionTestDefinitionDescriptorsHolder
   {
      private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
          new DescriptorsContainer(
             ConditionTestDefinition.class,
             NamedActionSetTestDefinition.getNamedActionSetTestDefinitionDescriptors(),
             makeConditionTestDefinitionDescriptors(),
             null);
   }
  
  
   private static Collection<XMLFieldDescriptor> makeConditionTestDefinitionDescriptors()
   {
      List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
      // Declares the single "target" field of this type, a reference to a named condition
      // definition.
      descriptors.add(new XMLFieldDescriptor("target", "tmd:NamedConditionDefinitionReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
      return descriptors;
   }
  
  
    /** Return the full set of XMLFieldDescriptors for this type's XML fields */
   protected static OrderedXMLFieldDescriptors getConditionTestDefinitionDescriptors()
   {
      return ConditionTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
   }
   
    /** Return the descriptor of our concrete class */
   protected OrderedXMLFieldDescriptors getDescriptors()
   {
      return getConditionTestDefinitionDescriptors();
   }
  
  
   
   /** Return an array containing all of the child SmartReferences */
   protected SmartReference[] getFieldValuesOfTypeSmartReference()
   {
      Object list = super.getFieldValuesOfTypeSmartReference();
      // LazyList grows only when a target is set, so a test with no target contributes no
      // references.
      if (_targetReference != null) list = LazyList.add(list, _targetReference);
      int size = LazyList.size(list);
      
      // Returns the shared empty array instead of allocating one when there are no references.
      if (size == 0)
         return(EMPTY_SMARTREF_ARRAY);
      
      // If the lazy list is already an array of the right type it is returned as is, without
      // copying.
      if (list instanceof SmartReference[])
         return (SmartReference[])list;
      
      SmartReference[] refs = new SmartReference[size];
      for (int i = 0; i < size; i++)
         refs[i] = (SmartReference)LazyList.get(list, i);
   
      return (refs);
   }
   
   public Object[] getOutputMomArrayForTest(Object[] inputMom)
   {
      // A condition test produces no output message, so there is no output array.
      return null;
   }
   
   public boolean executeNAS(Object[] inputMom, Object[] outputMom) throws ActionException
   {
      // Throws NullPointerException when the target name does not resolve, because getTarget()
      // then returns null.
      ConditionDefinition cd = (ConditionDefinition)getTarget();
      return(cd.evaluate(inputMom, createRuntimeContextImp()));
   }
   
   
   /** 
    *  Answer the target reference as a generic SmartReference.
    */
   public         SmartReference getGenericTargetReference()  { return _targetReference; }

  
   /**
    *  Answer the ConditionDefinition that is being tested by this
    *  Caller is responsible for casting the result to the correct type
    */
   public NamedActionSet getTarget()
   {
      // Assumes a target reference is set; with none this throws NullPointerException.
      ConfigFile cf = _targetReference.configFileForName();
      return (cf == null ? null : (ConditionDefinition)cf.getObject());      
   }
   
   /**
    *  Set the reference to the ConditionDefinition that is to be tested
    */
   public void setTarget(String name, String type, ConfigUpdater originator)
   {
      // The type argument is ignored, because the target is always a condition definition.
      setTargetReference(name, originator);
   }


}
