/*
 * Holds one reference chosen among five kinds (business object type, named component, component
 * type, message definition, SQL query definition) and, at design time, resolves it to the DadNode
 * it points at. Each setter keeps the choice exclusive: setting one kind while another is set
 * finishes and clears the other and fires a choice-replaced notification; otherwise it fires a
 * changed notification. One fixed order, Bot first and SqlQuery last, decides which field counts
 * as current in getCurrentChoice, getXmlConfigNameOfCurrentChoice and getRef. The
 * setReferenceForMdg overloads pick a kind and a name from the member counts of a message
 * definition group.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.dad.smartreferences.SqlQueryDefinitionReference;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DadNodeReference extends ConfigObject
{

  
  private BusinessObjectTypeReference _botReference;
  private NamedComponentReference _componentReference;
  private NamedComponentTypeReference _typeReference;
  private MessageDefinitionReference _messageReference;
  private SqlQueryDefinitionReference _sqlQueryReference;
  /**
   * Resolved target of the reference. It is filled by buildDesignTime1PostChildren and reset to
   * null by unbuildDesignTime; it is package-private, so classes in this package can read it
   * directly.
   */
  DadNode d_dadReferee;
  
  
  public BusinessObjectTypeReference getBotReference()
  { return _botReference; }

  public void setBotReference(BusinessObjectTypeReference aValue, ConfigUpdater originator)
  {
    // Checked only when assertions are enabled: a reference passed in must already be owned by
    // this object, which the String overload ensures by constructing it with this.
    assert aValue==null || aValue.getContainingObject()==this;
    BusinessObjectTypeReference existing = getBotReference();
    
    // Stays "Bot" unless another kind is being displaced, and this name later decides which
    // notification fires.
    String oldFieldName = "Bot";
    Object existingChoice = null;
    // The exclusivity check runs only when this field goes from unset to set, so replacing one Bot
    // reference with another, or clearing it, leaves the other fields alone. While the object is
    // under construction the check is skipped, so decoding neither clears nor notifies about other
    // fields.
    if (aValue!=null && existing==null)
    {
      if (!isUnderConstruction())
      {
        existingChoice = getCurrentChoice();
        if (existingChoice != null)
        {
          // Read before clearAllChoices, because afterwards every field is null and the name would
          // be lost.
          oldFieldName = getXmlConfigNameOfCurrentChoice();
          if (existingChoice instanceof Finishable)
          {
            ((Finishable)existingChoice).finished();
          }
          // Also nulls this field, which is already null on this path.
          clearAllChoices();
        }
      }
    }
    
    // The displaced value of this same field is finished before it is dropped.
    if (existing!=null) existing.finished();
    
    _botReference = aValue;
    setReferenceState(aValue);
    
    // Example: with Message set, setBotReference(x) makes oldFieldName "Message", so listeners get
    // a choice-replaced notification from Message to Bot that carries the old message reference.
    // If nothing was set, or Bot itself is replaced, a changed notification at index -1 fires
    // instead.
    if ("Bot".equals(oldFieldName))
    {
      fireChangedNotification("Bot", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "Bot", existingChoice, aValue, originator);
    }
  }
  /**
   * A null name passes null on, which clears this field and fires a changed notification from the
   * old value to null without touching the other kinds.
   */
  public void setBotReference(String aName, ConfigUpdater originator)
  {
    BusinessObjectTypeReference ref = null;
    if (aName!=null) ref = new BusinessObjectTypeReference(this, aName);
    setBotReference(ref, originator);
  }

  
  public NamedComponentReference getComponentReference()
  { return _componentReference; }

  /**
   * Same steps as setBotReference, applied to the Component field.
   */
  public void setComponentReference(NamedComponentReference aValue, ConfigUpdater originator)
  {
    assert aValue==null || aValue.getContainingObject()==this;
    NamedComponentReference existing = getComponentReference();
    
    String oldFieldName = "Component";
    Object existingChoice = null;
    if (aValue!=null && existing==null)
    {
      if (!isUnderConstruction())
      {
        existingChoice = getCurrentChoice();
        if (existingChoice != null)
        {
          oldFieldName = getXmlConfigNameOfCurrentChoice();
          if (existingChoice instanceof Finishable)
          {
            ((Finishable)existingChoice).finished();
          }
          clearAllChoices();
        }
      }
    }
    
    if (existing!=null) existing.finished();
    
    _componentReference = aValue;
    setReferenceState(aValue);
    
    if ("Component".equals(oldFieldName))
    {
      fireChangedNotification("Component", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "Component", existingChoice, aValue, originator);
    }
  }
  public void setComponentReference(String aName, ConfigUpdater originator)
  {
    NamedComponentReference ref = null;
    if (aName!=null) ref = new NamedComponentReference(this, aName);
    setComponentReference(ref, originator);
  }

  
  public NamedComponentTypeReference getTypeReference()
  { return _typeReference; }

  /**
   * Same steps as setBotReference, applied to the Type field.
   */
  public void setTypeReference(NamedComponentTypeReference aValue, ConfigUpdater originator)
  {
    assert aValue==null || aValue.getContainingObject()==this;
    NamedComponentTypeReference existing = getTypeReference();
    
    String oldFieldName = "Type";
    Object existingChoice = null;
    if (aValue!=null && existing==null)
    {
      if (!isUnderConstruction())
      {
        existingChoice = getCurrentChoice();
        if (existingChoice != null)
        {
          oldFieldName = getXmlConfigNameOfCurrentChoice();
          if (existingChoice instanceof Finishable)
          {
            ((Finishable)existingChoice).finished();
          }
          clearAllChoices();
        }
      }
    }
    
    if (existing!=null) existing.finished();
    
    _typeReference = aValue;
    setReferenceState(aValue);
    
    if ("Type".equals(oldFieldName))
    {
      fireChangedNotification("Type", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "Type", existingChoice, aValue, originator);
    }
  }
  public void setTypeReference(String aName, ConfigUpdater originator)
  {
    NamedComponentTypeReference ref = null;
    if (aName!=null) ref = new NamedComponentTypeReference(this, aName);
    setTypeReference(ref, originator);
  }

  
  public MessageDefinitionReference getMessageReference()
  { return _messageReference; }

  /**
   * Same steps as setBotReference, applied to the Message field.
   */
  public void setMessageReference(MessageDefinitionReference aValue, ConfigUpdater originator)
  {
    assert aValue==null || aValue.getContainingObject()==this;
    MessageDefinitionReference existing = getMessageReference();
    
    String oldFieldName = "Message";
    Object existingChoice = null;
    if (aValue!=null && existing==null)
    {
      if (!isUnderConstruction())
      {
        existingChoice = getCurrentChoice();
        if (existingChoice != null)
        {
          oldFieldName = getXmlConfigNameOfCurrentChoice();
          if (existingChoice instanceof Finishable)
          {
            ((Finishable)existingChoice).finished();
          }
          clearAllChoices();
        }
      }
    }
    
    if (existing!=null) existing.finished();
    
    _messageReference = aValue;
    setReferenceState(aValue);
    
    if ("Message".equals(oldFieldName))
    {
      fireChangedNotification("Message", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "Message", existingChoice, aValue, originator);
    }
  }
  public void setMessageReference(String aName, ConfigUpdater originator)
  {
    MessageDefinitionReference ref = null;
    if (aName!=null) ref = new MessageDefinitionReference(this, aName);
    setMessageReference(ref, originator);
  }

  
  public SqlQueryDefinitionReference getSqlQueryReference()
  { return _sqlQueryReference; }

  /**
   * Same steps as setBotReference, applied to the SqlQuery field.
   */
  public void setSqlQueryReference(SqlQueryDefinitionReference aValue, ConfigUpdater originator)
  {
    assert aValue==null || aValue.getContainingObject()==this;
    SqlQueryDefinitionReference existing = getSqlQueryReference();
    
    String oldFieldName = "SqlQuery";
    Object existingChoice = null;
    if (aValue!=null && existing==null)
    {
      if (!isUnderConstruction())
      {
        existingChoice = getCurrentChoice();
        if (existingChoice != null)
        {
          oldFieldName = getXmlConfigNameOfCurrentChoice();
          if (existingChoice instanceof Finishable)
          {
            ((Finishable)existingChoice).finished();
          }
          clearAllChoices();
        }
      }
    }
    
    if (existing!=null) existing.finished();
    
    _sqlQueryReference = aValue;
    setReferenceState(aValue);
    
    if ("SqlQuery".equals(oldFieldName))
    {
      fireChangedNotification("SqlQuery", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "SqlQuery", existingChoice, aValue, originator);
    }
  }
  public void setSqlQueryReference(String aName, ConfigUpdater originator)
  {
    SqlQueryDefinitionReference ref = null;
    if (aName!=null) ref = new SqlQueryDefinitionReference(this, aName);
    setSqlQueryReference(ref, originator);
  }

  
  /**
   * Returns the first non-null field in the order Bot, Component, Type, Message, SqlQuery, or null
   * when none is set. The order matters only when more than one field is set, which the setters
   * allow while the object is under construction.
   */
  public Object getCurrentChoice()
  {
    Object result;
    result = null;
    if (result==null && getBotReference()!=null) result = getBotReference();
    if (result==null && getComponentReference()!=null) result = getComponentReference();
    if (result==null && getTypeReference()!=null) result = getTypeReference();
    if (result==null && getMessageReference()!=null) result = getMessageReference();
    if (result==null && getSqlQueryReference()!=null) result = getSqlQueryReference();
    return result;
  }
  
  
  /**
   * Uses the same order as getCurrentChoice, so the name returned always matches the object it
   * returns; these are also the field names in the descriptors.
   */
  public String getXmlConfigNameOfCurrentChoice()
  {
    String result;
    result = null;
    if (result==null && getBotReference()!=null) result = "Bot";
    if (result==null && getComponentReference()!=null) result = "Component";
    if (result==null && getTypeReference()!=null) result = "Type";
    if (result==null && getMessageReference()!=null) result = "Message";
    if (result==null && getSqlQueryReference()!=null) result = "SqlQuery";
    return result;
  }
  
  
  /**
   * Only nulls the fields; finishing the displaced value and firing notifications are left to the
   * calling setter.
   */
  private void clearAllChoices()
  {
    _botReference = null;
    _componentReference = null;
    _typeReference = null;
    _messageReference = null;
    _sqlQueryReference = null;
  }
  
  
  /**
   * Starts with no choice set.
   */
  @Override
  public void init()
  {
    _botReference = null;
    _componentReference = null;
    _typeReference = null;
    _messageReference = null;
    _sqlQueryReference = null;
  }
  
  
  /**
   * The superclass finishes its own fields first. Then this class's local descriptors and their
   * offset are passed to ConfigObject.endConstruction for this object.
   */
  @Override
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);

    ConfigObject.endConstruction(
      DadNodeReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), 
      DadNodeReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), 
      true, 
      this);

  }

  
  /**
   * The JVM initializes this holder class, and so builds the descriptors, on the first access to
   * DESCRIPTORS_CONTAINER, not when DadNodeReference itself loads.
   */
  private static class DadNodeReferenceDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
      DadNodeReference.class, 
      null, 
      makeDadNodeReferenceDescriptors(), 
      null);
  }

  
  /**
   * One element descriptor per choice, in the same order the choice-resolution methods use; the
   * names are the same strings the setters pass in their notifications.
   */
  private static Collection<XMLFieldDescriptor> makeDadNodeReferenceDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("Bot", "tmd:BusinessObjectTypeReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("Component", "tmd:NamedComponentReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("Type", "tmd:NamedComponentTypeReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("Message", "tmd:MessageDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("SqlQuery", "tmd:SqlQueryDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    return l;
  }

  
  protected static OrderedXMLFieldDescriptors getDadNodeReferenceDescriptors()
  {
    return DadNodeReferenceDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  
  @Override
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getDadNodeReferenceDescriptors();
  }
  
  
  /**
   * Appends each set reference to whatever the superclass collected. An empty result returns the
   * shared EMPTY_SMARTREF_ARRAY, a LazyList value that is already a SmartReference[] is returned
   * as is, and anything else is copied element by element into a new array.
   */
  @Override
  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    Object list = super.getFieldValuesOfTypeSmartReference();
    if (_botReference!=null) list = LazyList.add(list, _botReference);
    if (_componentReference!=null) list = LazyList.add(list, _componentReference);
    if (_typeReference!=null) list = LazyList.add(list, _typeReference);
    if (_messageReference!=null) list = LazyList.add(list, _messageReference);
    if (_sqlQueryReference!=null) list = LazyList.add(list, _sqlQueryReference);
    int size = LazyList.size(list);
    if (size==0) return EMPTY_SMARTREF_ARRAY;
    if (list instanceof SmartReference[]) return (SmartReference[])list;
    SmartReference[] a = new SmartReference[size];
    for (int i = 0;  i<size;  i++) a[i] = (SmartReference)LazyList.get(list, i);
    return a;
  }

  
  /**************************************************************************************************************/
  /*                                                                                                            */
  /*                                              DESIGN TIME                                                   */
  /*                                                                                                            */
  /**************************************************************************************************************/

  
  @Override
  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    // Drops the resolved referee, so getDadReferee returns null until the next build.
    d_dadReferee = null;
  }
  
  
  @Override
  protected void buildDesignTime1PostChildren()
  {
    super.buildDesignTime1PostChildren();
    // Reset first so that a referee from an earlier build does not survive a failed resolution.
    d_dadReferee = null;
    SmartReference ref = getRef();
    ConfigObject co = ref==null ? null : ref.getObject();
    // Maps the referenced object to a DadNode: a business object type gives its simple DadNode, a
    // DadNode is used directly, and a SQL query definition gives its result set row node. Any
    // other object leaves the referee null here.
    if (co instanceof BusinessObjectType)
    {
      d_dadReferee = ((BusinessObjectType)co).getSimpleDadNode();
    }
    else if (co instanceof DadNode)
    {
      d_dadReferee = (DadNode)co;
    }
    else if (co instanceof SqlQueryDefinition)
    {
      d_dadReferee = ((SqlQueryDefinition)co).dgetResultSetRowDadNode();
    }
    // Falls back to the shared stub when there is no reference, it resolves to nothing or to
    // another type, or the lookup returned null, so after a build getDadReferee is never null.
    if (d_dadReferee==null)
    {
      d_dadReferee = DadNodeStub.getInstance();
    }

    // Instantiate the referent's references now.
    if (co == null) return;
    // Only a resolved target has its own references instantiated; an unresolved reference stops
    // here with the stub already in place.
    co.instantiateAllReferences();
  }
  
  
  public DadNode getDadReferee()
  {
    return d_dadReferee;
  }
  
  
  /**
   * Returns the first set reference among the choices, or null if none is set.
   */
  public SmartReference getRef()
  {
    // Same precedence as getCurrentChoice but typed as SmartReference; the early return for Bot
    // gives the same result as making Bot the first branch of the chain.
    SmartReference ref = null;
    if (getBotReference()!=null)
    {
      return getBotReference();
    }
    if (getComponentReference()!=null)
    {
      ref = getComponentReference();
    }
    else if (getTypeReference()!=null)
    {
      ref = getTypeReference();
    }
    else if (getMessageReference()!=null)
    {
      ref = getMessageReference();
    }
    else if (getSqlQueryReference()!=null)
    {
      ref = getSqlQueryReference();
    }
    return ref;
  }
  
  
  /**
   * Set the reference on this object to point to a member of the unqualified MDG
   * of its definition group, if there is one.
   */
  public void setReferenceForMdg(ConfigUpdater originator)
  {
    // Does nothing when this object belongs to no definition group or that group has no
    // unqualified message definition group.
    MessageDefinitionGroup mdg = null;
    DefinitionGroup dg = DefinitionGroup.getGroupForObject(this);
    if (dg!=null)
    {
       mdg = dg.getUnqualifiedMDG(this);
    }
    if (mdg!=null)
    {
      setReferenceForMdg(mdg, originator);
    }
  }

  
  /**
   * Set the reference on this object to point to a member of the given .tfpm.
   */
  public void setReferenceForMdg(MessageDefinitionGroup mdg, ConfigUpdater originator)
  {
    // Looks up the config file group of the properties object and casts it to the configfilegroups
    // type; a group of any other type makes the cast throw ClassCastException.
    ConfigFileGroup cfg = ConfigFileGroup.configFileGroupForPropertiesObject(mdg);
    setReferenceForMdg((com.zenvavio.transformer.configfiles.configfilegroups.MessageDefinitionGroup)cfg, originator);
  }

  
  /**
   * Set the reference on this object to point to a member of the given .tfpm. If the
   * group has a single candidate it is referenced by name, otherwise a placeholder
   * name is used.
   */
  public void setReferenceForMdg(com.zenvavio.transformer.configfiles.configfilegroups.MessageDefinitionGroup mdg, ConfigUpdater originator)
  {
    // Member counts per category; a null group counts as zero in all of them and so ends in the
    // final branch.
    int msgCount;
    int compCount;
    int typeCount;
    
    if (mdg==null)
    {
      msgCount = 0;
      compCount = 0;
      typeCount = 0;
    }
    else
    {
      msgCount = mdg.memberCount(GroupName.MESSAGE_DEFINITIONS.toString());
      compCount = mdg.memberCount(GroupName.COMPONENTS.toString());
      typeCount = mdg.memberCount(GroupName.COMPONENT_TYPES.toString());
    }

    // Messages take precedence over components, and components over types. A category with exactly
    // one member is referenced by that member's name; more than one gets the "- Please Specify -"
    // placeholder. Example: 0 messages and 3 components give a Component reference named "- Please
    // Specify -"; 0, 0 and 1 type give a Type reference to that type's name.
    if (msgCount==1)
    { // Message references
      ConfigFileGroup cfg = (ConfigFileGroup)mdg.get(GroupName.MESSAGE_DEFINITIONS.toString());
      // Relies on getNames holding the single member's name at index 0 when the count is one.
      setMessageReference(cfg.getNames()[0], originator);
    }
    else if (msgCount>1)
    {
      setMessageReference("- Please Specify -", originator);
    }
    else if (compCount==1)
    { // Component references
      ConfigFileGroup cfg = (ConfigFileGroup)mdg.get(GroupName.COMPONENTS.toString());
      setComponentReference(cfg.getNames()[0], originator);
    }
    else if (compCount>1)
    {
      setComponentReference("- Please Specify -", originator);
    }
    else if (typeCount==1)
    { // ComponentType references
      ConfigFileGroup cfg = (ConfigFileGroup)mdg.get(GroupName.COMPONENT_TYPES.toString());
      setTypeReference(cfg.getNames()[0], originator);
    }
    else if (typeCount>1)
    {
      setTypeReference("- Please Specify -", originator);
    }
    else
    { // MDG root message
      // No members in any category, or no group at all, falls back to a Message reference with the
      // placeholder.
      setMessageReference("- Please Specify -", originator);
    }
  }


}
