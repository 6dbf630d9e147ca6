/*
 * Configures a call to a LookupProviderTBean and, once built, exposes the lookup that bean
 * creates, optionally behind a cache. Two persisted fields, a smart reference to the provider
 * description and a cacheResults flag, are edited through setters that fire change notifications.
 * During the second design-time build phase the referenced provider is validated and instantiated,
 * its lookup stored as _backingMap and, when caching is on, wrapped according to the interfaces it
 * implements; unbuild drops both. dgetLookup chooses between the raw and wrapped lookup, and the
 * three nested wrapper classes each hold state that is cleared by resetCache, which is also
 * forwarded to the provider.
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
import com.zenvavio.transformer.dad.smartreferences.LookupProviderInfoReference;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.IDiscoverKeysAndValues;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.tbeans.LookupProviderTBean;
import com.zenvavio.transformer.util.CompositeKey;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the invocation of a {@link com.zenvavio.transformer.tbeans.LookupProviderTBean}
 * and provides direct runtime access to the lookup it creates.
 *
 */

public class LookupProviderTBeanInvocation
  extends PropertyValueSet
{

  /**
   * The field lookupProviderInfoReference
   * <p>
   * getter: {@link #getLookupProviderInfoReference}
   * setter: {@link #setLookupProviderInfoReference}
   */
  private LookupProviderInfoReference _lookupProviderInfoReference;
  
  
  public LookupProviderInfoReference getLookupProviderInfoReference() {
    return _lookupProviderInfoReference;
  }

  public void setLookupProviderInfoReference(LookupProviderInfoReference aValue, ConfigUpdater originator)
  {
    // A reference must have been created with this object as its container, as the String overload
    // does.
    assert aValue == null || aValue.getContainingObject() == this;
    
    LookupProviderInfoReference existing = getLookupProviderInfoReference();
    // The old reference is finished before being replaced so it stops tracking its target.
    if (existing != null)
    {
      existing.finished();
    }
    
    _lookupProviderInfoReference = aValue;
    setReferenceState(_lookupProviderInfoReference);
    fireChangedNotification("lookupProviderInfoReference", -1, existing, aValue, originator);  
  }

  /**
   * Convenience overload: a non-null name is turned into a reference owned by this object, while
   * null clears the reference.
   */
  public void setLookupProviderInfoReference(String aName, ConfigUpdater originator)
  {
    LookupProviderInfoReference ref = null;
    if (aName != null)
    {
      ref = new LookupProviderInfoReference(this,aName);
    }
    setLookupProviderInfoReference(ref, originator);
  }
  
  /**
   * The field cacheResults
   * <p>
   * getter: {@link #getCacheResults}
   * setter: {@link #setCacheResults}
   */
  private boolean _cacheResults;
  
  public boolean getCacheResults() {
    return _cacheResults;
  }
  
  /**
   * Changing the flag does not rebuild anything; the wrapper is only created during
   * buildDesignTime2PostChildren.
   */
  public void setCacheResults(boolean aValue, ConfigUpdater originator)
  {
    boolean existing = getCacheResults();
    _cacheResults = aValue;
    fireChangedNotification("cacheResults", -1, existing, aValue, originator);         
  }
  
  @Override
public void init()
  {
    super.init();
    // Defaults match the descriptors: no provider reference and caching off, which is also the
    // value used when the optional cacheResults attribute is absent.
    _lookupProviderInfoReference = null;
    _cacheResults = false;
  }
  
  @Override
protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
	super.endConstructionImpl(decoder,parent);
	
	endConstruction(LookupProviderTBeanInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), LookupProviderTBeanInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  private static class LookupProviderTBeanInvocationDescriptorsHolder
  {
	private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(LookupProviderTBeanInvocation.class, PropertyValueSet.getPropertyValueSetDescriptors(), makeLookupProviderTBeanInvocationDescriptors(), null);
  }
  
  private static Collection<XMLFieldDescriptor> makeLookupProviderTBeanInvocationDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    // The provider reference is a required attribute (count 1..1), while cacheResults is optional
    // (0..1).
    l.add(new XMLFieldDescriptor("lookupProviderInfoReference", "tmd:LookupProviderInfoReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
    l.add(new XMLFieldDescriptor("cacheResults", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
    return l;
  }

  
  protected static OrderedXMLFieldDescriptors getLookupProviderTBeanInvocationDescriptors()
  {
	  return LookupProviderTBeanInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }  

  @Override
protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getLookupProviderTBeanInvocationDescriptors();
  }

  @Override
protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    // Adds the provider reference to any smart references gathered by the parent class, then
    // converts the LazyList to an array exactly as the nested-object method in LookupProvider
    // does.
    Object list = super.getFieldValuesOfTypeSmartReference();
    
    if (_lookupProviderInfoReference != null)
    {
      list = LazyList.add(list,_lookupProviderInfoReference);
    }
    
    int size = LazyList.size(list);
    if (size == 0)
    {
      return EMPTY_SMARTREF_ARRAY;
    }
    
    if (list instanceof SmartReference[])
    {
      return (SmartReference[]) list;
    }

    SmartReference[] a = new SmartReference[size];
    for (int i=0; i<size; i++)
    {
      a[i] = (SmartReference) LazyList.get(list,i);
    }
    return a;
  }

  
  /*
   * ================ Overrides of the Design Time life cycle methods =======================
   */
  
  private ILookupKeys<Object> _backingMap = null;
  /**
   * _backingMap is the provider's raw lookup and _cachingMap its wrapper; both are rebuilt on
   * every design-time build and nulled on unbuild.
   */
  private ILookupKeys<Object> _cachingMap = null;
  
  @Override
protected void buildDesignTime1PostChildren()
  {
    super.buildDesignTime1PostChildren();
    // Phase 1 only prepares properties from the reference; the lookup itself is created in phase
    // 2.
    makePropertySet(_lookupProviderInfoReference);
  }

  /**
   * Obtains the runtime object represented by our LookupProviderInfoReference
   * and creates and configures the lookup we represent - ready to run
   */
  @Override
protected void buildDesignTime2PostChildren()
  {
    super.buildDesignTime2PostChildren();
  
    // Once an error is found, no provider is instantiated and the lookup stays null. No cache
    // wrapper is created around a null lookup.
    boolean hasError = this.isInError() || this.isChildInError();
    
    // Stays null when this object or a child is in error, when the reference is missing or
    // unresolved, or when no bean instance is produced.
    ILookupKeys<Object> lookup = null;
    if (! hasError)
    {
      if (_lookupProviderInfoReference != null)
      {
        LookupProviderInfo providerInfo = (LookupProviderInfo) _lookupProviderInfoReference.getObject();
        if (providerInfo != null)
        {
        	// The bean configuration is validated before use, and its outcome is recorded as a
        	// non-primitive content error on this object.
        	TBeanConfiguration config = new TBeanConfiguration(_lookupProviderInfoReference,this);
        	config.validate();
        	hasError = ! config.isValid();
        	LookupProviderTBean providerInstance = (LookupProviderTBean) config.getTBean();
        	
        	setHasNonPrimitiveContentError(hasError);
        	
        	if (providerInstance != null)
        	{
        		// createLookup is called on the instance even if validation failed, as long as
        		// getTBean returned one.
        		lookup = providerInstance.createLookup();
        	}
        }
      }
    }
    
    checkPrimitiveProblems();
    
    // Reset all child errors
    for (int i=getPropertyCount()-1; i >= 0; i--)
    {
      // Child error flags on every property and on this object are cleared after the checks above
      // have read them.
      Property p = getProperty(i);
      p.resetChildErrorFlags();
    }
    this.resetChildErrorFlags();
    
    // The wrapper is picked by the richest interface the lookup implements: key-and-value
    // discovery first, then key discovery, otherwise a per-key caching lookup.
    _backingMap = lookup;
    _cachingMap = null;
    if (_cacheResults && lookup != null)
    {
      if (lookup instanceof IDiscoverKeysAndValues)
      {
        _cachingMap = new CachingAllowedValuesAndDescriptions((IDiscoverKeysAndValues) lookup);
      }
      else if (lookup instanceof IDiscoverKeys)
      {
        _cachingMap = new CachingAllowedValues((IDiscoverKeys) lookup);
      }
      else
      {
        _cachingMap = new CachingLookup(lookup);
      }
    }      
  }
  
  @Override
protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    // After unbuild dgetLookup returns null whatever cacheResults is.
    _backingMap = null;
    _cachingMap = null;
  }


  /*
   * ==================== Object creation logic for this object =======================
   */
	/**
	 * <p> Provide direct runtime access to the lookup created by the
	 * referenced provider, wrapped in a cache if cacheResults is set.
	 * <p>Returns null if no lookup has been built.
	 *
	 */
	
  public ILookupKeys<Object> dgetLookup()
  {
		// Expose the lookup according to the caching model
		return _cacheResults ? _cachingMap : _backingMap;
  }
  
  
  /*
   * ================ Privates =======================
   */

  private Object keyForCache(Object keySupplied)
  {
    // For example, a two-part key such as {"GB","EUR"} has size 2 and is cast to Object[] and
    // wrapped in a CompositeKey, while a size-1 key is used unchanged as the map key.
    if (LazyList.size(keySupplied) == 1)
    {
      return keySupplied;
    }
    // Wrap multi-part keys so they can be used as cache keys
    return new CompositeKey((Object[]) keySupplied);
  }
  
  /**
   * A Lookup wrapper that caches the values returned by the provider.
   * Cache entries are keyed by {@link #keyForCache}, so multi-part
   * keys are held as a CompositeKey.
   *
   */    
  
  private class CachingLookup
    implements ILookupKeysAndValues<Object, Object>, ILookupKeys<Object>
  {
    /**
     * _cacheMap is created lazily on the first getValue call and discarded by resetCache.
     */
    private ILookupKeys<Object> _provider;
    private Map<Object,Object> _cacheMap;
    
    CachingLookup(ILookupKeys<Object> provider)
    {
      _provider = provider;
    }
    
    
    public boolean containsKey(Object key)
    {
      // Providers that cannot return values are asked directly, so only value lookups are cached.
      if (!(_provider instanceof ILookupKeysAndValues))
      {
        return _provider.containsKey(key);
      }
      return getValue(key) != null;
    }
    
    public Object getValue(Object key)
    { 
      if (_provider instanceof ILookupKeysAndValues)
      {
        Object keyToCache = keyForCache(key);
        
        Object value = null;
        // The first call only creates the map, so it always goes to the provider.
        if (_cacheMap == null)
        {
          _cacheMap = new HashMap<Object,Object>();
        }
        else
        {
          value = _cacheMap.get(keyToCache);
        }
        
        // A cached null counts as a miss, so keys with no value are asked of the provider again on
        // each call.
        if (value == null)
        {
          value = ((ILookupKeysAndValues) _provider).getValue(key);
          _cacheMap.put(keyToCache, value);
        }
        
        return value;
      }
      
      throw new IllegalStateException("Provider "+ _provider.getClass() + " does not implement ILookupKeysAndValues");
    }
    
    public Class getValueClass()
    { 
      if (_provider instanceof ILookupKeysAndValues)
      {
        return ((ILookupKeysAndValues) _provider).getValueClass();
      }
      
      throw new IllegalStateException("Provider "+ _provider.getClass() + " does not implement ILookupKeysAndValues");      
    }
    
    public Class getKeyClass()
    { 
      // Falls back to Object when no provider is held.
      return (_provider != null) ? _provider.getKeyClass() : Object.class;
    }

    public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet()
    { 
      return (_provider != null) ? _provider.getKeyAndValuePropertyDefinitionSet() : null;
    }
    
    public void resetCache()
    {
      // Dropping the map lets the next getValue refill it from the provider after the provider
      // resets its own cache.
      _cacheMap = null;
      if (_provider != null) _provider.resetCache();
    }
  }

  /**
   * Caches the keys of the provider. State 1: keys not yet fully
   * fetched; state 2: all keys fetched from the provider.
   */
  private static class CachingAllowedValues
    implements IDiscoverKeys<Object>, ILookupKeys<Object>
  {
    private IDiscoverKeys<Object> _provider;
    /**
     * Starts in state 1, where _keys holds only keys confirmed by containsKey; getKeys moves to
     * state 2, where _keys is the provider's full key set.
     */
    private short _state = 1;
    private Set<Object> _keys;
    
    CachingAllowedValues(IDiscoverKeys<Object> provider)
    {
      _provider = provider;
    }
    
    public Set<Object> getKeys()
    { 
      if (_state == 1)
      {
        _state = 2;
        _keys = _provider.getKeys();
      }
      return _keys;
    }
    
    /**
     * In state 1, a key found by the provider is remembered, but a missing key is not, so repeated
     * misses still reach the provider.
     */
    public boolean containsKey(Object key)
    { 
      if (_state == 1)
      {
        if (_keys == null)
        {
          _keys = new LinkedHashSet<Object>();
        }
        if (_keys.contains(key))
        {
          return true;
        }
        
        boolean contains = ((ILookupKeys) _provider).containsKey(key);
        if (contains)
        {
          _keys.add(key);
        }
        
        return contains;
      }
      
      // In state 2 the answer comes only from the full key set fetched by getKeys.
      return _keys.contains(key);
    }
    
    public Class getKeyClass()
    { 
      return _provider.getKeyClass();
    }
    
    public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet()
    { 
      return _provider.getKeyAndValuePropertyDefinitionSet();
    }
    
    public void resetCache()
    {
      // Back to state 1 with no keys, so the next call goes to the provider again.
      _state = 1;
      _keys = null;
      _provider.resetCache();
    }
  }
  
  /**
   * Caches the keys and values of the provider. State 1: map not yet
   * fully fetched; state 2: whole map fetched from the provider.
   */
  private static class CachingAllowedValuesAndDescriptions
    implements IDiscoverKeysAndValues<Object, Object>,
               ILookupKeysAndValues<Object, Object>,
               IDiscoverKeys<Object>, ILookupKeys<Object>
  {
    private IDiscoverKeysAndValues<Object,Object> _provider;
    /**
     * State 1 means _map holds only values fetched key by key; state 2 means _map is the
     * provider's whole map.
     */
    private short _state = 1;
    private Map<Object, Object> _map;
    
    CachingAllowedValuesAndDescriptions(IDiscoverKeysAndValues<Object, Object> provider)
    {
      _provider = provider;
    }
    
    public boolean containsKey(Object key)
    { 
      // A key mapped to null counts as absent.
      return getValue(key) != null;
    }
    
    public Map<Object,Object> getMap()
    { 
      // Unlike getKeys, this does not replace a null provider map, so callers may receive null.
      if (_state == 1)
      {
        _state = 2;
        _map = _provider.getMap();
      }
      return _map;
    }
    
    public Set<Object> getKeys()
    { 
      if (_state == 1)
      {
        _state = 2;
        _map = _provider.getMap();
        // A null map from the provider becomes an empty map so keySet can be returned; for
        // example, a provider with no data yields an empty key set.
        if (_map == null)
        {
          _map = new HashMap<Object,Object>();
        }
      }
      return _map.keySet();
    }
    
    public Object getValue(Object key)
    { 
      if (_state == 1)
      {
        // When the provider supports single-key lookups, each answer is cached, null included, and
        // the state stays 1.
        if (_provider instanceof ILookupKeysAndValues)
        {
          if (_map == null)
          {
            _map = new HashMap<Object,Object>();
          }
          if (_map.containsKey(key))
          { 
            return _map.get(key);
          }

          Object o = ((ILookupKeysAndValues)_provider).getValue(key);
          _map.put(key,o);
          return o;
        }
        // Without single-key lookups the whole map is fetched once and every later call reads from
        // it.
        _state = 2;
        _map = _provider.getMap();
      }
      return _map.get(key);
    }
    
    public Class getValueClass()
    { 
      return _provider.getValueClass();
    }
    
    public Class getKeyClass()
    { 
      return _provider.getKeyClass();
    }
    
    public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet()
    { 
      return _provider.getKeyAndValuePropertyDefinitionSet();
    }
    
    public void resetCache()
    {
      // Resetting returns to per-key mode and makes the provider reset as well.
      _state = 1;
      _map = null;
      _provider.resetCache();
    }
  }
  
  
}
