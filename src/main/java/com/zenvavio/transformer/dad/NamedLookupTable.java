/*
 * Holds the configuration of one named lookup table: a description, a lookup provider, a pluggable
 * flag, a name and a reference to its definition group. Each setter records the old value, stores
 * the new one and fires a change notification under the same field name the XML descriptors use.
 * Decoding and tree traversal go through the lazily built descriptor list and the three
 * getFieldValuesOfType* methods. All lookup operations delegate to the provider's lookup, and a
 * cache generation token is bumped on build and on resetCache and zeroed on unbuild.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.IDiscoverKeysAndValues;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class

    NamedLookupTable

    extends

    ConfigObject

    implements

    HasDescription,

    ILookupKeys,

    ILookupKeysAndValues,

    IDiscoverKeys,

    IDiscoverKeysAndValues,

    DGRelated

{

/**
 * The old value is read before overwriting so the notification carries both the previous and the
 * new description.
 */
private Description _description;@Override public Description getDescription(){return _description;}@Override public void setDescription(Description param$$v,ConfigUpdater param$$orig){final Description param$$old=getDescription();_description=param$$v;fireChangedNotification("Description",-1,param$$old,param$$v,param$$orig);}

/**
 * The outgoing provider is told it is finished before the field changes, and a new non-null
 * provider is attached to this object as its "LookupProvider" child before listeners hear of it;
 * passing null just detaches the old one.
 */
private LookupProvider _lookupProvider;public LookupProvider getLookupProvider(){return _lookupProvider;}public void setLookupProvider(LookupProvider param$$v,ConfigUpdater param$$orig){final LookupProvider param$$old=getLookupProvider();if(param$$old!=null){param$$old.finished();}_lookupProvider=param$$v;if(param$$v!=null){param$$v.setContainingObject(this,"LookupProvider");setChildState(param$$v);}fireChangedNotification("LookupProvider",-1,param$$old,param$$v,param$$orig);}

/**
 * The notification name is lowercase "pluggable", matching its descriptor, and both values are
 * boxed for the generic notification call.
 */
private boolean _pluggable;public boolean getPluggable(){return _pluggable;}public void setPluggable(boolean param$$v,ConfigUpdater param$$orig){final boolean param$$old=getPluggable();_pluggable=param$$v;fireChangedNotification("pluggable",-1,Boolean.valueOf(param$$old),Boolean.valueOf(param$$v),param$$orig);}

private Name _name;@Override public Name getName(){return _name;}@Override public void setName(Name param$$v,ConfigUpdater param$$orig){final Name param$$old=getName();_name=param$$v;fireChangedNotification("name",-1,param$$old,param$$v,param$$orig);}

/**
 * The assert requires the reference to be owned by this object, as the String overload guarantees.
 * setReferenceState runs even when the new value is null.
 */
private DefinitionGroupReference _groupReference;@Override public DefinitionGroupReference getGroupReference(){return _groupReference;}public void setGroupReference(DefinitionGroupReference param$$v,ConfigUpdater param$$orig){assert param$$v==null||param$$v.getContainingObject()==this;final DefinitionGroupReference param$$old=getGroupReference();if(param$$old!=null){param$$old.finished();}_groupReference=param$$v;setReferenceState(param$$v);fireChangedNotification("group",-1,param$$old,param$$v,param$$orig);}

   @Override
   public void setGroupReference(String param$$v, ConfigUpdater param$$orig)

   {

      // A null string clears the group reference; otherwise the text is wrapped in a reference
      // owned by this object.
      DefinitionGroupReference refVal = null;

      if (param$$v != null)

      {

         refVal = new DefinitionGroupReference(this,param$$v);

      }

      setGroupReference(refVal,param$$orig);

   }

   /**
    * Fields are reset directly, so no notifications fire and no finished() call is made on any
    * existing provider or reference.
    */
   @Override
   public void init()

   {

      _description = null;

      _lookupProvider = null;

      _pluggable = false;

      _name = null;

      _groupReference = null;

   }

   @Override
   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parentObject) throws ConfigFileStructureException

   {

      // The superclass processing runs first; only this class's local descriptors, starting at
      // their offset in the container, are then checked.
      super.endConstructionImpl(decoder,parentObject);

      // Do any checking and processing that required an endConstructionImpl() in the NamedLookupTable hierarchy

      endConstruction(

         NamedLookupTableDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),

         NamedLookupTableDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),false,this);

   }

   /**
    * The descriptor container is built only when this nested class is first used, and the JVM
    * initialises it once.
    */
   private static class NamedLookupTableDescriptorsHolder

   {

      private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(NamedLookupTable.class,null,makeNamedLookupTableDescriptors(),null);

   }

   private static Collection<XMLFieldDescriptor> makeNamedLookupTableDescriptors()

   {

      List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();

      // The order here is the descriptor order. Description and LookupProvider are elements, the
      // rest are attributes, and each first argument matches the name passed to
      // fireChangedNotification.
      descriptors.add(new XMLFieldDescriptor("Description","tmd:Description",XMLFieldDescriptor.ELEMENT_REP,0,1));

      descriptors.add(new XMLFieldDescriptor("LookupProvider","tmd:LookupProvider",XMLFieldDescriptor.ELEMENT_REP,1,1));

      descriptors.add(new XMLFieldDescriptor("pluggable","xs:boolean",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));

      descriptors.add(new XMLFieldDescriptor("name","tmd:Name",XMLFieldDescriptor.ATTRIBUTE_REP,1,1));

      descriptors.add(new XMLFieldDescriptor("group","tmd:DefinitionGroupReference",XMLFieldDescriptor.ATTRIBUTE_REP,1,1));

      return descriptors;

   }

   protected static OrderedXMLFieldDescriptors getNamedLookupTableDescriptors() {return NamedLookupTableDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();}

   @Override
   protected OrderedXMLFieldDescriptors getDescriptors() {return NamedLookupTable.getNamedLookupTableDescriptors();}

   /**

    * Assemble array of all ConfigObject values for fields declared as TYPE_ELEMENT

    * of this configuration object.  This method is used during tree traversal, therefore, null or empty strings

    * are not included.

    */

   @Override
   protected ConfigObject[] getFieldValuesOfTypeNested()

   {

      // Only the lookup provider is a nested object here. If the accumulated value is already a
      // ConfigObject[], it is returned as is; otherwise each element is copied out by index.
      Object tmp = super.getFieldValuesOfTypeNested(); // inherit superclass fields

      if (_lookupProvider != null)

         tmp = LazyList.add(tmp,_lookupProvider);

      final int size = LazyList.size(tmp);

      if (size == 0)

      {

         return EMPTY_NESTEDOBJ_ARRAY;

      }

      if (tmp instanceof ConfigObject[])

      {

         return (ConfigObject[])tmp;

      }

      ConfigObject[] values = new ConfigObject[size];

      for (int i = 0; i < size; i++)

         values[i] = (ConfigObject)LazyList.get(tmp,i);

      return values;

   }

   @Override
   protected SmartReference[] getFieldValuesOfTypeSmartReference()

   {

      // The group reference is the only smart reference this class adds to the superclass's.
      Object tmp = super.getFieldValuesOfTypeSmartReference(); // inherit superclass fields

      if (_groupReference != null)

         tmp = LazyList.add(tmp,_groupReference);

      final int size = LazyList.size(tmp);

      if (size == 0)

      {

         return EMPTY_SMARTREF_ARRAY;

      }

      if (tmp instanceof SmartReference[])

      {

         return (SmartReference[])tmp;

      }

      SmartReference values[] = new SmartReference[size];

      for (int i = 0; i < size; i++)

         values[i] = (SmartReference)LazyList.get(tmp,i);

      return values;

   }

   @Override
   protected ValidatedValue[] getFieldValuesOfTypeSimple()

   {

      // Only description and name are added; the primitive pluggable flag is never part of this
      // array.
      Object tmp = super.getFieldValuesOfTypeSimple(); // inherit superclass fields

      // all user defined & predefined fields

      if (_description != null)

         tmp = LazyList.add(tmp,_description);

      if (_name != null)

         tmp = LazyList.add(tmp,_name);

      final int size = LazyList.size(tmp);

      if (size == 0)

      {

         return EMPTY_SIMPLE_ARRAY;

      }

      if (tmp instanceof ValidatedValue[])

      {

         return (ValidatedValue[])tmp;

      }

      ValidatedValue values[] = new ValidatedValue[size];

      for (int i = 0; i < size; i++)

         values[i] = (ValidatedValue)LazyList.get(tmp,i);

      return values;

   }

   /**
    * The token starts at 0, returns to 0 on unbuild, and after any bump lies between 1 and
    * Integer.MAX_VALUE - 1.
    */
   private AtomicInteger d_cacheGenerationToken = new AtomicInteger(0);

   @Override
   protected void buildDesignTime2PostChildren()

   {

      super.buildDesignTime2PostChildren();

      // The token is bumped only after the children have been built, so anything cached before the
      // rebuild sees a new generation.
      bumpCacheGenerationToken();

   }

   @Override
   protected void unbuildDesignTime()

   {

      // The token is zeroed before the superclass tears the object down.
      d_cacheGenerationToken.set(0);

      super.unbuildDesignTime();

   }

   // for ILookupKeys, ILookupKeysAndValues, IDiscoverKeys, IDiscoverKeysAndValues, DGRelated

   @Override
   public Class getKeyClass()

   {

      // Returns null when the provider currently has no lookup.
      if (getLookup() != null)

         return getLookup().getKeyClass();

      return null;

   }

   @Override
   public Class getValueClass()

   {

      // A lookup that cannot return values, or a null lookup, yields Object.class rather than
      // null.
      ILookupKeys look = getLookup();

      if (look instanceof ILookupKeysAndValues)

         return ((ILookupKeysAndValues)look).getValueClass();

      else

         return Object.class;

   }

   @Override
   public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet()

   {

      ILookupKeys<Object> look = getLookup();

      if (look == null)

         return null;

      return look.getKeyAndValuePropertyDefinitionSet();

   }

   /**
    * Every lookup method depends on this call, which assumes a provider is set. The lookup it
    * returns may still be null, and callers test for that.
    */
   private ILookupKeys<Object> getLookup()

   {

      return _lookupProvider.getLookup();

   }

   /**
    * This synchronizes on the table. It returns null when the lookup is null or only supports
    * keys.
    */
   @Override
   public synchronized Object getValue(Object key)

   {

      ILookupKeys look = getLookup();

      if (look instanceof ILookupKeysAndValues)

         return ((ILookupKeysAndValues)look).getValue(key);

      else

         return null;

   }

   @Override
   public synchronized boolean containsKey(Object key)

   {

      // When there is no lookup, the result is false rather than an exception.
      ILookupKeys<Object> look = getLookup();

      return look != null && look.containsKey(key);

   }

   /**
    * The run-time path has four parts: group type element, group name, the lookup-tables group,
    * then the config id. The object found there is cast to this class.
    */
   public static NamedLookupTable getNamedLookupTableRunTime(Project project, String groupTypeElem, String groupName, String configId)

      throws ConfigFileStructureException, ConfigFileContentException

   {

      String[] location = new String[]{

         groupTypeElem,

         groupName,

         GroupName.LOOKUP_TABLES.toString(),

         configId};

      ConfigObject obj = project.getRunTimeObject(location);

      return (NamedLookupTable)obj;

   }

   @Override
   public synchronized void resetCache()

   {

      // The generation is bumped before the underlying lookup's cache is cleared. A null lookup
      // still gets the bump.
      bumpCacheGenerationToken();

      ILookupKeys look = getLookup();

      if (look != null)

         look.resetCache();

   }

   /**
    * When the counter stands at Integer.MAX_VALUE - 1 (2147483646), compareAndSet moves it to 1.
    * Otherwise it is simply incremented, so a bump never reaches MAX_VALUE or wraps negative.
    */
   private void bumpCacheGenerationToken()

   {

      // invalidate previously cached info

      // Note, do not allow this to go negative (it could over a long period)

      if (!d_cacheGenerationToken.compareAndSet(Integer.MAX_VALUE - 1,1))

         d_cacheGenerationToken.getAndIncrement();

   }

@Override
public String getCanonicalConfigFileName()

{

   // The file name comes from this object's group placement under the lookup-tables group.
   return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this,GroupName.LOOKUP_TABLES);

}

public PropertyDefinitionSet getInputOutputPropertyDefinitionSet()

{

   // Inputs and outputs of a lookup table are its keys and values, so this returns the same set.
   return getKeyAndValuePropertyDefinitionSet();

}

/**
 * This is an alias for getValue and takes the same lock.
 */
public Object lookup(Object key) { return getValue(key); }

@Override
@SuppressWarnings("unchecked")

public Set getKeys()

{

   // Returns null, not an empty set, when the lookup cannot enumerate its keys.
   ILookupKeys<Object> look = getLookup();

   if (look instanceof IDiscoverKeys)

   {

      IDiscoverKeys disc = (IDiscoverKeys)look;

      return disc.getKeys();

   }

   return null;

}

@Override
@SuppressWarnings("unchecked")

public Map getMap()

{

   // Returns null when the lookup cannot list its key/value pairs, including when there is no
   // lookup.
   ILookupKeys<Object> look = getLookup();

   if (look instanceof IDiscoverKeysAndValues)

   {

      IDiscoverKeysAndValues disc = (IDiscoverKeysAndValues)look;

      return disc.getMap();

   }

   return null;

}

}
