/*
 * Implements the root Preferences node over a NestedMapOfStrings tree and keeps a cache from each
 * path to a pair of node and map. The constructor registers this object and its map under the
 * empty path. node attaches a new map when needed and registers a NestedMapPreferencesImplBranch
 * for it through nodeForMap. getNestedMapBranch resolves only paths already in the cache, and
 * branch nodes call it on every access, so subclasses can hook reads there. Keys and values are
 * strings; the typed getters parse them and fall back to the default on missing or non-numeric
 * text.
 */
package com.zenvavio.transformer.preferences;

import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.transformer.util.NestedMapOfStrings;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * This class provides the base implementation of the Preferences interface
 * and may be sub classed for particular implementation variations.
 * 
 * The actual structures are held in a NestedMapOfStrings. This object is the
 * root node; nodes for branches below it are created on demand and cached by path.
 * 
 * Note all keys and values are strings, as all Preferences based structures 
 * may only hold string representable content.
 *    
 */

public class NestedMapPreferencesImplementation extends Preferences
{
	/**
	 * Keys are full map names as given by getFullName; the empty path maps to this root from
	 * construction on.
	 */
	private HashMap<String, PreferencesBundle> _prefPathToPreferencesMap;

	protected String _preferenceName;

	protected static final String ROOT_PATH = "";
	
	public NestedMapPreferencesImplementation(String prefName) 
	{
		this(prefName, new NestedMapOfStrings());
	}
	
	public NestedMapPreferencesImplementation(String prefName, String leafElementName, String branchElementName) 
	{
		this(prefName, new NestedMapOfStrings(leafElementName, branchElementName));
	}
	
	public NestedMapPreferencesImplementation(String prefName, NestedMapOfStrings contents) 
	{
		_prefPathToPreferencesMap = new HashMap<String, PreferencesBundle>();

		_preferenceName           = prefName;
		
		_prefPathToPreferencesMap.put(ROOT_PATH, new PreferencesBundle(this, contents));
	}
	
	/**
	 * Returns null for any path not yet registered through nodeForMap or already removed, even
	 * when the map itself is in the tree.
	 */
	public NestedMapOfStrings getNestedMapBranch(String fullKey)
	{
		PreferencesBundle pb = _prefPathToPreferencesMap.get(fullKey);
		return (pb == null) ? null: pb.getPreferencesMap();
	}
	
	protected Preferences nodeForMap(NestedMapOfStrings nm)
	{
		if (nm == null) return null;

		// The map's full name is the cache key, so the same path always yields the same node.
		String path = nm.getFullName();

		PreferencesBundle pb = _prefPathToPreferencesMap.get(path);
		if (pb != null) {
			return pb.getPreferencesImplementation();
		}
		else {
			// New branch nodes carry this root and the preference name, so they can resolve their
			// map and print themselves.
			NestedMapPreferencesImplBranch nmpib = new NestedMapPreferencesImplBranch(this, path, _preferenceName);
			_prefPathToPreferencesMap.put(path, new PreferencesBundle(nmpib, nm));
			return nmpib;
		}
	}

	/**
	 * Removes the root's keys; child nodes and their cached nodes stay.
	 */
	public void clear()
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		// keys() returns a copied array, so removing from the map inside the loop is allowed.
		for (String key : keys()) {
			nmos.remove(key);
		}
	}

	/**
	 * Drops cache entries for every path below pathname but keeps pathname itself; for the root
	 * path it drops every entry except the root. For example, with pathname a/b the entries a/b/c
	 * and a/b/c/d go, while a/b and a/bc stay because the prefix tested is a/b/.
	 */
	protected void expungeFromMap(String pathname)
	{
		boolean startOver   = pathname.equals(ROOT_PATH);
		String  branchTarget = pathname + "/";

		Iterator<String> it = _prefPathToPreferencesMap.keySet().iterator();
		while (it.hasNext()) {
			String s = it.next();
			if (s.equals(pathname))                          continue; 
			if (startOver || s.startsWith(branchTarget)) {
				it.remove();
			} 
		}
	}
	
	public void flush()
	{
		//nop
	}

	public void removeNode() 
	{
		// Branches remove themselves through NestedMap.remove and removeFacade; the root cannot be
		// removed.
		throw new UnsupportedOperationException("Cannot remove root node");
	}

	protected void removeFacade(String pathname)
	{
		// Drops this one cache entry; entries for paths below it are left in place.
		_prefPathToPreferencesMap.remove(pathname);
	}

	public void sync()
	{
		//nop
	}

	public boolean isUserNode() 
	{
		return false;
	}

	public void exportNode(OutputStream os)
	{
		throw new UnsupportedOperationException();
	}

	public void exportSubtree(OutputStream os)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The path of the root node, which is always empty.
	 * 
	 */
	public String absolutePath()
	{
		return ROOT_PATH;
	}

	/** 
	 * The tail of the root map's name
	 */
	public String name()
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		// The root's name is taken from the root map's relative name.
		return NestedMap.tip(nmos.getRelativeName());
	}

	public String toString()
	{
		return _preferenceName + ": " + absolutePath();
	}

	public String[] childrenNames() 
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		// Entries are scanned by index; nested maps count as children and everything else as keys.
		int size = nmos.size();
		List<String> names = new ArrayList<>();
		for (int i=0; i<size; i++)
		{
			NestedMapElement element = nmos.get(i);
			if (element instanceof NestedMap) {
				names.add(element.getRelativeName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public String[] keys() 
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		int size = nmos.size();
		List<String> names = new ArrayList<>();
		for (int i=0; i<size; i++)
		{
			NestedMapElement element = nmos.get(i);
			if (! (element instanceof NestedMap) ) {
				names.add(element.getRelativeName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public void remove(String key) 
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		nmos.remove(key);
	}

	public boolean nodeExists(String pathName) 
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		// True only when the named entry in the root map is itself a nested map.
		return nmos.get(pathName) instanceof NestedMap;
	}

	public double getDouble(String key, double def)
	{
		String s = get(key, null);
		try { return s==null? def: Double.parseDouble(s); } catch (NumberFormatException e) { return def; }
	}

	public void putDouble(String key, double value)
	{
		put(key, Double.toString(value));
	}

	public float getFloat(String key, float def)
	{
		String s = get(key, null);
		try { return s==null? def: Float.parseFloat(s); } catch (NumberFormatException e) { return def; }
	}

	public void putFloat(String key, float value) 
	{
		put(key, Float.toString(value));
	}

	public int getInt(String key, int def)
	{
		String s = get(key, null);
		try { return s==null? def: Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
	}

	public void putInt(String key, int value)
	{
		put(key, Integer.toString(value));
	}

	public long getLong(String key, long def) 
	{
		String s = get(key, null);
		try { return s==null? def: Long.parseLong(s); } catch (NumberFormatException e) { return def; }
	}

	public void putLong(String key, long value)
	{
		put(key, Long.toString(value));
	}

	public boolean getBoolean(String key, boolean def) 
	{
		String s = get(key, null);
		// Any text other than true, ignoring case, reads as false.
		return s==null? def: Boolean.valueOf(s).booleanValue();
	}

	public void putBoolean(String key, boolean value)
	{
		put(key, Boolean.toString(value));
	}

	public byte[] getByteArray(String key, byte[] def)
	{
		throw new UnsupportedOperationException();
	}
	public void putByteArray(String key, byte[] value)
	{
		throw new UnsupportedOperationException();
	}

	public void addNodeChangeListener(NodeChangeListener ncl)
	{
		throw new UnsupportedOperationException();
	}

	public void removeNodeChangeListener(NodeChangeListener ncl)
	{
		throw new UnsupportedOperationException();
	}

	public void addPreferenceChangeListener(PreferenceChangeListener pcl) 
	{
		throw new UnsupportedOperationException();
	}

	public void removePreferenceChangeListener(PreferenceChangeListener pcl)
	{
		throw new UnsupportedOperationException();
	}

	public Preferences parent() 
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		// The root map must have no parent; with a null parent nodeForMap returns null, so the
		// root reports no parent.
		NestedMapOfStrings mapParent = (NestedMapOfStrings) nmos.getParent();

		if (mapParent != null) {
			throw new IllegalStateException("Root NestedMap appears not to be root at all");
		}

		return nodeForMap(mapParent);
	}

	/**
	 * Synchronized on this root, the same monitor branch nodes take around their puts.
	 */
	public synchronized void put(String key, String value)
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		nmos.put(key, value);
	}

	public Preferences node(String pathName)
	{
	    NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		// An existing map is reused, a plain value under the name is an error, and otherwise an
		// empty map is attached before its node is fetched from the cache.
		Object existing = nmos.get(pathName);

		NestedMapOfStrings map;

		if (existing instanceof NestedMapOfStrings) {
			map = (NestedMapOfStrings) existing;
		}
		else if (existing != null) {
			throw new IllegalArgumentException(pathName + " already refers to a value, not a node");
		}
		else {
			map = new NestedMapOfStrings();
			nmos.put(pathName, map);
		}

		return nodeForMap(map);	
	}

	public String get(String key, String def) 
	{
		NestedMapOfStrings nmos = getNestedMapBranch(ROOT_PATH);
		Object value = nmos.get(key);

		// Asking for a node's name as a value key is an error rather than a missing value.
		if (value instanceof NestedMap) {
			throw new IllegalArgumentException(key + " refers to a node, not a value");
		}

		if (value == null) {
			return def;
		}
		else {
			return value.toString();
		}
	}

	/**
	 * Pairs a node with the map it views, so a cache hit yields either one.
	 */
	private class PreferencesBundle
	{
		private Preferences        _prefs;
		private NestedMapOfStrings _nmos;

		private PreferencesBundle(Preferences prefs, NestedMapOfStrings nmos)
		{
			_prefs                   = prefs;
			_nmos                    = nmos;
		}

		private Preferences getPreferencesImplementation()
		{
			return _prefs;
		}

		private NestedMapOfStrings getPreferencesMap()
		{
			return _nmos;
		}
	}
}
