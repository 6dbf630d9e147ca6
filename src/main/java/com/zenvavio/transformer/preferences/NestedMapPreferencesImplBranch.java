/*
 * Gives a Preferences view of one branch of the tree held by a root
 * NestedMapPreferencesImplementation. The node keeps only its path and looks its map up through
 * the root's getNestedMapBranch on every call, so with a file-backed root each access can open a
 * save window. Once the branch is removed, the lookup yields null. With no map, reads return empty
 * arrays, false or null and removals do nothing, while put and node throw IllegalStateException.
 * Child and parent nodes come from the root's nodeForMap cache, and flush goes to the root.
 */
package com.zenvavio.transformer.preferences;

import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.transformer.util.NestedMapOfStrings;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * A Preferences node for a branch below the Root. It holds a reference to its Root
 * and looks up its contents there by its path.
 * 
 */
public class NestedMapPreferencesImplBranch extends Preferences
{
	private String                                _preferenceName;
	private String                                _pathName;
	/**
	 * Map lookups, cache entries and the lock taken by put all belong to this root.
	 */
	private NestedMapPreferencesImplementation _root;

	protected NestedMapPreferencesImplBranch(NestedMapPreferencesImplementation root, String fullPath, String prefName)
	{
		_root           = root;
		_preferenceName = prefName;
		_pathName       = fullPath;
	}
	
	/**
	 * Removes this node's keys; child nodes and their cached nodes stay, and this node stays
	 * registered.
	 */
	public void clear()
	{
		// keys() returns a fresh array, so removing entries while looping over it does not disturb
		// the loop.
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos != null) {
			for (String key : keys()) {
				nmos.remove(key);
			}
		}
	}

	public void flush()
	{
		_root.flush();
	}

	public void removeNode()
	{
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos != null) {
			// Detaches the map from its parent, then drops this path's entry from the root cache,
			// so later lookups of this path yield null.
			NestedMap.remove(nmos);
			_root.removeFacade(_pathName);
		}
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
	 * The full path of this node.
	 * 
	 */
	public String absolutePath()
	{
		return _pathName;
	}

	/** 
	 * The tail of the absolutePath()
	 */
	public String name()
	{
		// Last segment of the path, as given by NestedMap.tip.
		return NestedMap.tip(_pathName);
	}

	public String toString()
	{
		return _preferenceName + ": " + absolutePath(); 
	}

	public String[] childrenNames() 
	{
		List<String> names = new ArrayList<>();
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos != null) {
			// Entries are walked by index; child maps become child names and every other element
			// is a key, so keys and childrenNames split the entries between them.
			int size = nmos.size();
			for (int i=0; i<size; i++)
			{
				NestedMapElement element = nmos.get(i);
				if (element instanceof NestedMap) {
					names.add(element.getRelativeName());
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public String[] keys() 
	{
		List<String> names = new ArrayList<>();
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos != null) {
			int size = nmos.size();
			for (int i=0; i<size; i++)
			{
				NestedMapElement element = nmos.get(i);
				if (! (element instanceof NestedMap) ) {
					names.add(element.getRelativeName());
				}
			}			
		}
		return names.toArray(new String[names.size()]);
	}

	public void remove(String key) 
	{
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos != null) {
			nmos.remove(key);
		}
	}

	public boolean nodeExists(String pathName) 
	{
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		// True only when the named entry is a nested map; a plain value under that name, or a
		// removed node, gives false.
		return (nmos != null) ? nmos.get(pathName) instanceof NestedMap: false;
	}

	public double getDouble(String key, double def)
	{
		String s = get(key, null);
		// A stored value that is not numeric gives the default.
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
		// Any text other than true, in any case, reads as false; only a missing key gives the
		// default.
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
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos == null) return null;

		// nodeForMap returns null for a null parent, and otherwise the cached node for the
		// parent's full name, creating one if none is cached.
		NestedMapOfStrings mapParent = (NestedMapOfStrings) nmos.getParent();

		return _root.nodeForMap(mapParent);
	}

	public void put(String key, String value)
	{
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos == null) throw new IllegalStateException("Preferences node does not exist");

		// Locks on the root, the same monitor the root's synchronized methods use.
		synchronized (_root) {
			nmos.put(key, value);
		}
	}

	public Preferences node(String pathName)
	{
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		if (nmos == null) {
			throw new IllegalStateException("Preferences node does not exist");
		}
		
		// An existing child map is reused, a name already holding a value is rejected, and
		// otherwise an empty map is attached under that name before its node is fetched.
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

		// The map's full name, read after attaching it, is the cache key, so repeated calls for
		// the same child return the same node.
		return _root.nodeForMap(map);	
	}

	public String get(String key, String def) 
	{
		NestedMapOfStrings nmos = _root.getNestedMapBranch(_pathName);
		// A missing node gives null, not the default.
		if (nmos == null) return null;

		Object value = nmos.get(key);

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
}
