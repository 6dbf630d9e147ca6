/*
 * Holds the lookup configuration that is satisfied by exactly one of two alternatives, a lookup
 * table or an invocation of a lookup provider, and hands out the resulting ILookupKeys at run
 * time. Each setter keeps only one alternative populated: setting a non-null value while the
 * object is fully built finishes and drops whatever other choice was present, then fires either a
 * plain change or a choice-replaced notification. getCurrentChoice and
 * getXmlConfigNameOfCurrentChoice report the populated choice, checking the table first. The
 * descriptor list, the nested-object list and getLookup all expose the same two fields to the
 * configuration framework.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides runtime access to the behaviour of a lookup service.
 *
 * <p>Terminology - a <i>Lookup Service</i> is one that provides a map from
 * keys to values. It is useful to view the Keys as the input and the
 * Value as the output.
 *
 * <p>The lookup is supplied by one of two choices: a {@link LookupTable}
 * or a {@link LookupProviderTBeanInvocation}. Access is through
 * an {@link ILookupKeys}.
 *
 */

public class LookupProvider
  extends ConfigObject
{

  /**
   * The field lookupTable
   *
   * getter: {@link #getLookupTable}
   * setter: {@link #setLookupTable}
   */
  private LookupTable     _lookupTable;
  
  /**
   * The second alternative; kept null whenever _lookupTable has been set through its setter
   * outside construction.
   */
  private LookupProviderTBeanInvocation _lookupProviderTBeanInvocation;




  public LookupTable getLookupTable() {
    return _lookupTable;
  }

  /**
   * Replaces the table choice; for example, with an invocation already set, passing a new table
   * finishes and clears the invocation and fires a choice-replaced notification from
   * "LookupProviderTBeanInvocation" to "LookupTable".
   */
  public void setLookupTable(LookupTable aValue, ConfigUpdater originator)
  {
    LookupTable existing = getLookupTable();
    
    String oldFieldName = "LookupTable";
    Object existingChoice = null;
    
    // The other choice is only displaced when a table is newly added to a built object; during
    // construction both fields may be filled without interfering, and replacing one table with
    // another keeps the other choice untouched.
    if (aValue != null
      && existing == null
      && ! isUnderConstruction()
      )
    {
      existingChoice = getCurrentChoice();
      if (existingChoice != null)
      {
        // Read the old choice's name before clearing, because afterwards
        // getXmlConfigNameOfCurrentChoice no longer sees it.
        oldFieldName = getXmlConfigNameOfCurrentChoice();
        if (existingChoice instanceof Finishable)
        {
          ((Finishable) existingChoice).finished();
        }
        // Clears both fields directly, without the per-field setters, so no extra change
        // notifications are fired for the displaced choice.
        clearAllChoices();
      }
    }
    
    // The table being replaced is finished even when the new value is null, so clearing the choice
    // also releases it.
    if (existing != null)
    {
      existing.finished();
    }
    
    _lookupTable = aValue;
    if (_lookupTable != null)
    {
      _lookupTable.setContainingObject(this, "LookupTable");
      setChildState(_lookupTable);
    }
    
    // oldFieldName keeps its default only when no other choice was displaced, so a same-field
    // change and a switch between alternatives produce different notification types.
    if ("LookupTable".equals(oldFieldName))
    {
      fireChangedNotification("LookupTable", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "LookupTable", existingChoice, aValue, originator);
    }
  }
  public LookupProviderTBeanInvocation getLookupProviderTBeanInvocation() {
    return _lookupProviderTBeanInvocation;
  }

  /**
   * Mirror of setLookupTable for the invocation choice; any table present is finished and cleared
   * before the new invocation is stored.
   */
  public void setLookupProviderTBeanInvocation(LookupProviderTBeanInvocation aValue, ConfigUpdater originator)
  {
    LookupProviderTBeanInvocation existing = getLookupProviderTBeanInvocation();
    
    String oldFieldName = "LookupProviderTBeanInvocation";
    Object existingChoice = null;
    
    if (aValue != null
      && existing == null
      && ! isUnderConstruction()
      )
    {
      existingChoice = getCurrentChoice();
      if (existingChoice != null)
      {
        oldFieldName = getXmlConfigNameOfCurrentChoice();
        if (existingChoice instanceof Finishable)
        {
          ((Finishable) existingChoice).finished();
        }
        clearAllChoices();
      }
    }
    
    if (existing != null)
    {
      existing.finished();
    }
    
    _lookupProviderTBeanInvocation = aValue;
    if (_lookupProviderTBeanInvocation != null)
    {
      _lookupProviderTBeanInvocation.setContainingObject(this, "LookupProviderTBeanInvocation");
      setChildState(_lookupProviderTBeanInvocation);
    }
    
    if ("LookupProviderTBeanInvocation".equals(oldFieldName))
    {
      fireChangedNotification("LookupProviderTBeanInvocation", -1, existing, aValue, originator);
    }
    else
    {
      fireChoiceReplacedNotification(oldFieldName, "LookupProviderTBeanInvocation", existingChoice, aValue, originator);
    }
  }

  /**
   * The table wins when both fields are set, which can happen while the object is still under
   * construction.
   */
  public Object getCurrentChoice()
  {
    if (getLookupTable() != null)
    {
      return getLookupTable();
    }
    else if (getLookupProviderTBeanInvocation() != null)
    {
      return getLookupProviderTBeanInvocation();
    }
    return null;
  }
  /**
   * Returns names matching the XML field names used in the descriptors and notifications, or null
   * when neither choice is set.
   */
  public String getXmlConfigNameOfCurrentChoice()
  {
    if (getLookupTable() != null)
    {
      return "LookupTable";
    }
    else if (getLookupProviderTBeanInvocation() != null)
    {
      return "LookupProviderTBeanInvocation";
    }
    return null;
  }
  /**
   * Only nulls the fields; callers are responsible for calling finished() on the dropped object
   * first.
   */
  private void clearAllChoices()
  {
    _lookupTable = null;
    _lookupProviderTBeanInvocation = null;
  }

  @Override
public void init()
  {
    // Defaults to no choice, so getLookup returns null until one is set.
    _lookupTable = null;
    _lookupProviderTBeanInvocation = null;
  }

  @Override
protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
	super.endConstructionImpl(decoder,parent);
	
	endConstruction(LookupProviderDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), LookupProviderDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true, this);
  }

  /**
   * The descriptors container lives in a nested holder so it is built only when the holder class
   * is first used, per Java's lazy class initialisation.
   */
  private static class LookupProviderDescriptorsHolder
  {
	  private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(LookupProvider.class, null, makeLookupProviderDescriptors(), null);
  }
	  
  private static Collection<XMLFieldDescriptor> makeLookupProviderDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    // Both alternatives are serialised as child elements with minimum and maximum count 1.
    l.add(new XMLFieldDescriptor("LookupTable", "tmd:LookupTable", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("LookupProviderTBeanInvocation", "tmd:LookupProviderTBeanInvocation", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    return l;
  }


  protected static OrderedXMLFieldDescriptors getLookupProviderDescriptors()
  {
	  return LookupProviderDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }  

  @Override
protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getLookupProviderDescriptors();
  }


  @Override
protected com.zenvavio.transformer.configfiles.ConfigObject[] getFieldValuesOfTypeNested()
  {
    // Starts from the parent's nested objects and appends whichever choices are set, in
    // table-then-invocation order.
    Object list = super.getFieldValuesOfTypeNested();
    
    if (_lookupTable != null)
    {
      list = LazyList.add(list,_lookupTable);
    }
    if (_lookupProviderTBeanInvocation != null)
    {
      list = LazyList.add(list,_lookupProviderTBeanInvocation);
    }
    
    int size = LazyList.size(list);
    if (size == 0)
    {
      // A shared empty array is returned instead of allocating one when nothing is nested.
      return EMPTY_NESTEDOBJ_ARRAY;
    }
    
    // If LazyList already holds the values as a ConfigObject array it is returned directly;
    // otherwise each element is copied into a new array.
    if (list instanceof ConfigObject[])
    {
      return (ConfigObject[]) list;
    }

    ConfigObject[] a = new ConfigObject[size];
    for (int i=0; i<size; i++)
    {
      a[i] = (ConfigObject) LazyList.get(list,i);
    }
    return a;
  }

  
	/**
	 * <p> Provide direct runtime access to the lookup of whichever of the two
	 * choices is set, or null if neither is.
	 *
	 */  
  public ILookupKeys<Object> getLookup()
  {
		// Same precedence as getCurrentChoice: a set table hides the invocation's lookup.
		if (_lookupTable != null)
		{
			return _lookupTable.getLookup();
		}
		if (_lookupProviderTBeanInvocation != null)
		{
			return _lookupProviderTBeanInvocation.dgetLookup();
		}
		return null;
  }

}
