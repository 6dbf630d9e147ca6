/*
 * An abstract test definition that targets a component, a component type or a message definition,
 * and that links to a message-definition group and a message tester info. The target is a nested
 * child that its setter attaches to this object under the name Target. The group and tester are
 * smart references that must already belong to this object. Each two-argument setter finishes the
 * replaced value and fires a change notification. Construction, descriptors and field enumeration
 * follow the superclass's pattern, adding Target as an element and the two references as
 * attributes. At design time the root object of the target's config file is resolved and kept as
 * the input DadNode.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.MDGRelatedReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MessageTesterInfoReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class MDGRelatedTestDefinition
	extends TestDefinition
	implements MDGRelated
{

	// Attributes -----------------------------------------------------------

	private ComponentOrTypeReference _target;
	/**
	 * These two are smart references and are reported by getFieldValuesOfTypeSmartReference,
	 * unlike the target, which is reported as a nested object by getFieldValuesOfTypeNested.
	 */
	private MessageDefinitionGroupReference _groupReference;
	private MessageTesterInfoReference _testerReference;

	// Bean-style interface -------------------------------------------------

	public ComponentOrTypeReference getTarget()                        { return _target; }
	/**
	 * There is no assert here because the setter itself attaches the new target to this object
	 * under the name Target and sets its child state, so an unattached ComponentOrTypeReference or
	 * null is accepted.
	 */
	public void setTarget(ComponentOrTypeReference aValue, ConfigUpdater originator)        { ComponentOrTypeReference existing = getTarget();
																	          if (existing != null)  existing.finished();
																	          _target = aValue;
																	          if (aValue != null)   { aValue.setContainingObject(this, "Target"); setChildState(aValue); }
																	          fireChangedNotification("Target", -1, existing, aValue, originator);
																            }
	
	public MessageDefinitionGroupReference getGroupReference()              { return _groupReference; }
	/**
	 * The reference must already be contained by this object, the old one is finished, and the
	 * notification uses the attribute name group.
	 */
	public void setGroupReference(MessageDefinitionGroupReference aValue, ConfigUpdater originator)       { assert (aValue == null || aValue.getContainingObject()==this);
																	          MessageDefinitionGroupReference existing = getGroupReference();
																	          if (existing != null)  existing.finished();
																	          _groupReference = aValue;
																	          setReferenceState(aValue);
																	          fireChangedNotification("group",  -1, existing, aValue, originator);
																            }
	public void setGroupReference(String aName, ConfigUpdater originator)
	{ MessageDefinitionGroupReference ref = null;
	  // The new reference is created with this object as its container, so the assert in the main
	  // setter holds; a null name clears the field and still notifies.
	  if (aName != null)
	  { ref = new MessageDefinitionGroupReference(this, aName); }
	  setGroupReference(ref, originator);
	}
	 
	public MessageTesterInfoReference getTesterReference()              { return _testerReference; }
	/**
	 * Same contract as the group setter; the notification name testerReference matches its XML
	 * attribute descriptor.
	 */
	public void setTesterReference(MessageTesterInfoReference aValue, ConfigUpdater originator)       { assert (aValue == null || aValue.getContainingObject()==this);
																	          MessageTesterInfoReference existing = getTesterReference();
																	          if (existing != null)  existing.finished();
																	          _testerReference = aValue;
																	          setReferenceState(aValue);
																	          fireChangedNotification("testerReference",  -1, existing, aValue, originator);
																            }

	public void setTesterReference(String aName, ConfigUpdater originator)
	{ MessageTesterInfoReference ref = null;
	  if (aName != null)
	  { ref = new MessageTesterInfoReference(this, aName); }
	  setTesterReference(ref, originator);
	}
	
	// ConfigObject interface -------------------------------------------------

	public void init()
	{ super.init();
	  // These resets bypass the setters, so no old value is finished and no notification fires.
	  _target = null;
	  _groupReference = null;
	  _testerReference = null;
	}

	 protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
					throws ConfigFileStructureException
	{ super.endConstructionImpl(decoder, parent);
	  // This runs after the TestDefinition levels, so this class's three local descriptors are
	  // completed last.
	  ConfigObject.endConstruction(MDGRelatedTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
	                  MDGRelatedTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
	                  false,
	                  this);
	}

	// Descriptors ---------------------------------------------------------

	private static class MDGRelatedTestDefinitionDescriptorsHolder { private static final DescriptorsContainer
																   DESCRIPTORS_CONTAINER = new DescriptorsContainer(MDGRelatedTestDefinition.class
																												   ,TestDefinition.getTestDefinitionDescriptors()
																												   ,makeMDGRelatedTestDefinitionDescriptors()
																												   ,null
																												   ); }

	private static Collection<XMLFieldDescriptor> makeMDGRelatedTestDefinitionDescriptors()
	{ List<XMLFieldDescriptor> l = new ArrayList<>();
	  { l.add(new XMLFieldDescriptor("Target", "tmd:ComponentOrTypeReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1)); }
	  { l.add(new XMLFieldDescriptor("group",
									 "tmd:MessageDefinitionGroupReference",
									 XMLFieldDescriptor.ATTRIBUTE_REP,
									 1,
									 1)); }
	  { l.add(new XMLFieldDescriptor("testerReference",
							   	     "tmd:MessageTesterInfoReference",
									 XMLFieldDescriptor.ATTRIBUTE_REP,
									 1,
									 1)); }
	  return l; }

	/**
	 * The holder is initialized on first access, building the container from TestDefinition's
	 * descriptors plus the Target, group and testerReference entries.
	 */
	protected static OrderedXMLFieldDescriptors getMDGRelatedTestDefinitionDescriptors() { return MDGRelatedTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); }
	protected        OrderedXMLFieldDescriptors getDescriptors()                    { return getMDGRelatedTestDefinitionDescriptors(); }
	 
	// Other methods ----------------------------------------------------------------

	protected ConfigObject[] getFieldValuesOfTypeNested()
	{ Object list = super.getFieldValuesOfTypeNested();
	  // Only the target is added as a nested child. For example, a superclass with no nested
	  // objects plus a set target gives a size of 1 and a one-element array; with a null target
	  // the shared empty array is returned.
	  if (_target != null)          list = LazyList.add(list, _target);
	  int size = LazyList.size(list);
        if(size == 0)
        {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        else
		if(list instanceof ConfigObject[])
        {
            return (ConfigObject[])list;
        }
        else
        {
            ConfigObject[] a = new ConfigObject[size];
            for(int i = 0; i < size; i++)
            {
                a[i] = (ConfigObject)LazyList.get(list, i);
            }
            
		return a;
        }
    	}
	
	protected SmartReference[] getFieldValuesOfTypeSmartReference()
	{ Object list = super.getFieldValuesOfTypeSmartReference();
	  // Group is appended before tester, so with both set and no superclass references the result
	  // is [group, tester]; null references are skipped.
	  if (_groupReference !=null)   list = LazyList.add(list, _groupReference);
	  if (_testerReference !=null)  list = LazyList.add(list, _testerReference);
	  int size = LazyList.size(list);
		if(size == 0)
		{
			return EMPTY_SMARTREF_ARRAY;
		}
		else if(list instanceof SmartReference[])
		{
			return (SmartReference[])list;
		}
		else
		{
			SmartReference[] a = new SmartReference[size];
        for(int i = 0; i < size; i++)
        {
            a[i] = (SmartReference)LazyList.get(list, i);
        }
        
		return a;
		}
	 }

	// Design-time build -------------------------------------------------------
	 
	private DadNode d_inputDad;

	/**
	 * Returns null until buildDesignTime1PostChildren resolves a target file, and null again after
	 * unbuildDesignTime.
	 */
	public DadNode             dgetInputDadNode()                                   { return d_inputDad; }

	protected void unbuildDesignTime() 
	{ super.unbuildDesignTime();
	  d_inputDad     = null;
	}

	/**
	 * Runs after the superclass step and its children. It needs a target with a node reference
	 * whose config file has a root object. It instantiates all references in that root before
	 * storing it, so the kept DadNode already has its references resolved. The root must be a
	 * DadNode, or the cast throws.
	 */
	protected void buildDesignTime1PostChildren() 
	{ super.buildDesignTime1PostChildren();
	  // build against the Target ref
	  if ((getTarget() != null) && (getTarget().getNodeRef() != null))
	  { ConfigFile cf = getTarget().getNodeRef().getConfigFile();
	    if (cf!=null && cf.getObject()!=null)
	    { cf.getObject().instantiateAllReferences();
	      d_inputDad = (DadNode)(cf.getObject());
	    }
	  }
	}         

	// Interfaces methods

	@Override public void setTarget(String name, String type, ConfigUpdater originator)
	{ ComponentOrTypeReference cotr = new ComponentOrTypeReference();
	  // The type string is compared with GroupName constants to choose a component, component type
	  // or message reference. A null or unmatched type still installs an empty
	  // ComponentOrTypeReference, replacing any previous target.
	  if (GroupName.COMPONENTS.toString().equals(type))              cotr.setComponentReference(name,originator);
	   else if (GroupName.COMPONENT_TYPES.toString().equals(type))   cotr.setTypeReference(name,originator);
	   else if (GroupName.MESSAGE_DEFINITIONS.toString().equals(type)) cotr.setMessageReference(name,originator);
	  setTarget(cotr,originator);
	}
	
	/**
	 * Returns null when there is no target or the target has no node reference; otherwise it
	 * returns whatever that reference resolves to.
	 */
	@Override public ConfigObject getTargetObject()
	{ SmartReference tgtRef = getGenericTargetReference();
	  if (tgtRef!=null) return tgtRef.getObject();
	  else return null;
	}

	@Override public SmartReference getGenericTargetReference()
	{ return (_target != null) ? _target.getNodeRef() : null; }
	
	@Override public SmartReference getGenericGroupReference()
	{ return _groupReference; }
	
	@Override public MDGRelatedReference getGenericTesterReference()
	{ return _testerReference; }

	@Override public Name getName()
	{ Name n = super.getName();
	  // Falls back to the config file's relative name when no name is set, so an unnamed
	  // definition stored in a file still has a name; with no name and no file it returns null.
	  if (n==null && getConfigFile()!=null)	n = new Name(getConfigFile().getRelativeName()); 
	  return n;
	}
}
