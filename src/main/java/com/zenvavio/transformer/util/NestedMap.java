package com.zenvavio.transformer.util;

import com.zenvavio.annotations.UsedByReflection;
import com.zenvavio.util.StringUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * A class implementing a map like behaviour with the
 * ability to address subelements of nested instances of this class
 * by chaining the keys using a separator.
 *
 * The behaviour balances features of Hashtables and TreeNodes.
 *
 * Ordering of the root element and any intermediate branches
 * can be controlled - because leaves can be added as soon as
 * this the intermediate branches exist (they are automatically
 * added by the chaining put method if the do not already exist).
 *
 * However, if the ordering of the first element in any chain
 * is critical then this can be controlled by explicity adding
 * this element using a put(key, new NestedMap(....)) call.
 *
 */

public class NestedMap implements NestedMapElement {
	public static final String DEFAULT_SEPARATOR_AS_STRING = "/";
	public static final char DEFAULT_SEPARATOR = '/';
	private char _separator = DEFAULT_SEPARATOR;

	private String _relativeName;

	private NestedMap _parent = null;

	private boolean _shouldAutoDelete = true;

	// if this flag is true the this NestedMap contains no sub maps
	// (it may represent a branch which contains only leaves)
	private boolean _hasLeavesOnly = true;

	// a list which contains a mix of NestedMap and NestedMapElement
	// the NestedMap instances represent branches in the map
	// This is normally a simple ArrayList.
	private List<NestedMapElement> _list;

	private boolean _sorted;
	private NestedMapKeySearcher _searcher;
	private NestedMapInsertionExaminer _insertionExaminer;
	private Comparator<String> _comparator;

	@UsedByReflection
	private ArrayList<NestedMapListenerWithInterest> _listenerList;

	// the object which has declared it will remove this map; while set, events are not propagated up from here
	private Object _willRemove = null;
	
    public NestedMap() {
    	this(false);
    }
    
    public NestedMap(boolean sorted) {
    	this(sorted, String.CASE_INSENSITIVE_ORDER);
    }

	public NestedMap(boolean sorted, Comparator<String> comp) {
		_list = new ArrayList<NestedMapElement>();
		_comparator = comp;
		initPolicies(sorted);
	}

	public NestedMap(boolean sorted, Comparator<String> comp, NestedMapInsertionExaminer insertionPolicy, NestedMapKeySearcher searchPolicy) {
		_list = new ArrayList<NestedMapElement>();
		_comparator = comp;
		_sorted = sorted;
		_insertionExaminer = insertionPolicy;
		_searcher = searchPolicy;
	}

	public NestedMap(int capacity) {
		this(false, capacity);
	}

	public NestedMap(boolean sorted, int capacity) {
		_list = new ArrayList<NestedMapElement>(capacity);
		_comparator = String.CASE_INSENSITIVE_ORDER;
		initPolicies(sorted);
	}

	public void setInsertionPolicy(NestedMapInsertionExaminer insertionPolicy) {
		_insertionExaminer = insertionPolicy;
	}

	public void setSearchPolicy(NestedMapKeySearcher searchPolicy) {
		_searcher = searchPolicy;
	}

	private void initPolicies(boolean sorted) {
		_sorted = sorted;

		_searcher = sorted ? NestedMapKeySearcher.SORTED : NestedMapKeySearcher.UNSORTED;
		_insertionExaminer = sorted ? NestedMapInsertionExaminer.SORTED : NestedMapInsertionExaminer.UNSORTED;
	}

	protected void setSeparator(char separator) {
		_separator = separator;
	}

	/**
	 * Provide an immutable List view of the contents of this level of the NestedMap.
	 * Subclasses may want to show the sub contents (this would enable a filtered view to be
	 * a subset of the contents)
	 * @return the contents
	 */
	protected List<NestedMapElement> getList() {
		List<NestedMapElement> elements = new ArrayList<NestedMapElement>(_list.size());
		elements.addAll(_list);
		// The copy is wrapped so callers can neither change this map through it nor see later
		// changes to it.
		return Collections.unmodifiableList(elements);
	}

	public char getSeparator() {
		return _separator;
	}

	public void attachedToParent(NestedMap parent, String relativeName) {
		_parent = parent;
		_relativeName = relativeName;
	}

	public final NestedMap getParent() {
		return _parent;
	}

	public NestedMap getRoot() {
		if (null == _parent) return this;

		NestedMap ancestor = _parent;
		while (null != ancestor.getParent()) {
			ancestor = ancestor.getParent();
		}
		return ancestor;
	}


	public Comparator<String> getComparator() {
		return _comparator;
	}

	public String getRelativeName() {
		// A detached map reports no relative name even if one was set earlier.
		if (null == _parent) return null;

		return _relativeName;
	}

	public void removedFromParent() {
		fireParentLostEvent();
		_parent = null;
		_relativeName = null;
	}

	public final void addListener(NestedMapListener listener) {
		getRoot().addListener(new NestedMapListenerWithInterest(listener, this));
	}

	public void removeListener(NestedMapListener listener) {
		getRoot().removeListener(new NestedMapListenerWithInterest(listener,this));
	}

	/**
	 * Adds an element to this NestedMap using as a key the relative name provided
	 * in the NestedMapElement instance
	 * @param element the element to add
	 * @return the old value corresponding to the key, or null if no such value
	 */
	public NestedMapElement put(NamedNestedMapElement element) throws NestedMapException {
		return putElement(element.getName(), element);
	}

	/**
	 * Adds an element to this NestedMap
	 * @param name the name of the string
	 * @param element the element to add
	 * @return the old value corresponding to the key, or null if no such value
	 */
	public NestedMapElement put(String name, NestedMapElement element) throws NestedMapException {
		return putElement(name, element);
	}

	/**
	 * Provide all the relative names of the elements at this level
	 * @return a collection of all the element names at this level in order
	 * if the NestedMap instance is sorted (otherwise in the order they were added)
	 */

	public final List<String> keys() {
		List<String> keys = new ArrayList<String>(size());
		for (NestedMapElement element : _list) {
			keys.add(element.getRelativeName());
		}
		return keys;
	}

	/**
	 * The number of direct elements in this branch
	 * @return an integer representing the number of elements
	 */
	public int size() {
		return _list.size();
	}

	/**
	 * A convenience method
	 * @return if the NestedMap is empty then this will return <code>true</code>
	 */
	public boolean isEmpty() {
		return _list.isEmpty();
	}

	/**
	 * Return the branch mapped to this key
	 * @param key the key
	 * @return the branch mapped to this key, or null if there is none
	 */
	public NestedMap getBranch(String key) throws NestedMapException {
		NestedMapElement child = get(key);
		return branch(child);
	}

	/*
	 * Get an object from the underlying structure. This implementation works only
	 * when the keys are Strings. If the Object is not of type String, then it is
	 * converted into one based on its toString() method. Otherwise this method is
	 * the same as get(String)
	 *
	 * @param o the object containing the key 
	 * @return the object corresponding to the key
	 */
	public NestedMap getBranch(Object o) throws NestedMapException {
		// A non-null key is turned into a string with toString; null goes on as a null key.
		return (o != null) ? getBranch(o.toString()) : getBranch((String) null);
	}
	/**
	 * Return the object with key
	 * @param key the key
	 * @return null if the key is not in the map,
	 *         the Object which corresponds to this key if the key
	 *         is at the level of this NestedMap,
	 *         a sub NestedMap if there are further hierarchy levels
	 *         matching the key (a '/' will indicate the separation
	 *         between the hierarchy levels)
	 */
	public NestedMapElement get(String key) throws NestedMapException {
		return getFirst(key, null);
	}

	public NestedMapElement get(Object key) throws NestedMapException {
		return (key == null) ? null : get(key.toString());
	}



	/**
	 * Return the element with key, using the comparator provided potentially overriding the one established
	 * when this instance was created (if the comparator is different).
	 * If no keys at this level match and there are associated leaves, then null is returned.
	 * This method does not resolve the issue of duplicate leaves at the same level in the tree.
	 * @param key the key
	 * @return null if the key is not in the map,
	 *         the Object which corresponds to this key if the key
	 *         is at the level of this NestedMap,
	 *         a sub NestedMap if there are further hierarchy levels
	 *         matching the key (a '/' will indicate the separation
	 *         between the hierarchy levels)
	 */
	public NestedMapElement getFirst(String key, Comparator<String> comparator) throws NestedMapException {
		if (StringUtils.isBlank(key)) return this;

		NestedMapKey targetKey = new NestedMapKey(key);
		NestedMap branch = this;
		for (;;) {
			String mykey = targetKey.pop(branch.getSeparator());

			NestedMapElement child = branch.mapGet(mykey, comparator);
			// The walk stops when a level has no match or when the key is used up; a non-branch
			// child reached before the key ends makes branch() throw LeafException.
			if ((child == null) || (targetKey.toString() == null)) {
				return child;
			}

			// Each step reads the separator of the branch it is now in, so nested branches with
			// different separators are walked correctly.
			branch = branch(child);
		}
	}

	public Object getAll(String key, Comparator<String> comparator) throws NestedMapException {
		if (StringUtils.isBlank(key)) return this;

		NestedMapKey targetKey = new NestedMapKey(key);
		char sep = getSeparator();

		// represents a list of branches to return
		Object branches = this;

		// represents a list of children (contentious children) at this level
		Object children = null;

		for (;;) {
			String mykey = targetKey.pop(sep);
			children = null;

			int branchCount = LazyList.size(branches);
			for (int i = 0; i < branchCount; i++) {
					NestedMap branch = (NestedMap) LazyList.get(branches, i);
					// When a different comparator is supplied, every entry at this level is tested
					// with it, because the searcher's ordering only holds for the branch's own
					// comparator; this can collect several matching children.
					if ((comparator != null) && (!branch._comparator.equals(comparator))) {
						// if we have provided a new comparator, we cannot exploit the searching rules
						// we must save any child that is equal under this comparator
						int blSize = branch._list.size();
						for (int j = 0; j < blSize; j++) {
							NestedMapElement element = branch._list.get(j);
							int comparison = comparator.compare(element.getRelativeName(), mykey);
							if (comparison == 0) {
								children = LazyList.add(children, element);
							}
						}
					} else {
						// mapGet may return null; LazyList.add ignores null, so only a found child is added.
						children = LazyList.add(children, branch.mapGet(mykey, comparator));
					}
			}

			int childCount = LazyList.size(children);
			// The result is the matching children themselves when the key is used up, or the empty
			// lazy list when nothing matched.
			if ((targetKey.toString() == null) || (childCount == 0)) {
				return children;
			}

			branches = null;
			for (int i = 0; i < childCount; i++) {
				NestedMap branch = branch((NestedMapElement) LazyList.get(children, i));
				branches = LazyList.add(branches, branch);
				if (i == 0) {
					// One separator is used for the whole next level, so sibling branches with
					// different separators are rejected below rather than popped inconsistently.
					sep = branch.getSeparator();
				} else {
					if (!(branch.getSeparator() == sep)) {
						throw new IllegalStateException(
							"Cannot support different separators between siblings: " + branch.getRelativeName()
								+ " has separator " + branch.getSeparator() + " not " + sep);
					}
				}
			}
		}
	}



	/**
	 * Return the object associated with this index in the NestedMap
	 * @param index the position in this level of the NestedMap
	 * @return the NestedMapElement at this index
	 */
	public NestedMapElement get(int index) {
		return _list.get(index);
	}

	/**
	 * Find the index of the element in the List maintained internally
	 * @param elem the object instance to find the index for
	 * @return the index of this instance
	 **/
	public int indexOfElement(NestedMapElement elem) {
		return _list.indexOf(elem);
	}


	/**
	 * Find the index of the key in the List maintained internally
	 * @param simpleKey a key in the NestedMap - this must not be a string
	 *                  including a separator
	 * @return if the simpleKey is found in the NestedMap at this level
	 *         then the index will be >= 0,
	 *         otherwise it will be < 0
	 */
	public int indexOfKey(String simpleKey) {
		return _searcher.getIndexForKey(simpleKey, _comparator, _list);
	}

	protected final void setShouldAutoDelete(boolean autoDelete) {
		_shouldAutoDelete = autoDelete;
	}

	public final boolean shouldAutoDelete() {
		return _shouldAutoDelete;
	}

	/**
	 * Allows parts of the map to be deleted.
	 * If this NestedMap has a parent then it will remove this map if
	 * it is empty.
	 * @param key the key to discard
	 * @return the NestedMapElement instance which has been discarded
	 */
	public NestedMapElement remove(String key) throws NestedMapException {
		if ((key == null) || (key.length() == 0)) return null;

		NestedMapElement removedElement = null;

		NestedMap owner = this;
		NestedMapKey targetKey = new NestedMapKey(key);

		for (;;) {
			String ownerKey = targetKey.pop(owner.getSeparator());
			NestedMapElement child = owner.mapGet(ownerKey);

			if (child == null) {
				removedElement = null;
				break;
			}

			// A null remainder means the key had no further separator, so child is the final
			// target, whether it is a leaf or a whole branch.
			if (targetKey.toString() == null) {
				// we have got to the leaf of the tree
				removedElement = child;
				// The entry is removed by identity through indexOfElement, not by key, so a
				// duplicate key at this level cannot cause a different element to be removed.
				owner.mapRemove(owner.indexOfElement(child));
				owner.removeLeaf(ownerKey, child);

				break;

				// removedElement (potentially) now also represents the owning
				// intermediate branch map which has just become empty
				// and therefore needs to be removed from its parent
			}

			owner = owner.branch(child);
		}

		// if we've removed a child agressively prune the map tree
		// removing any branches which have become empty
		if (removedElement != null) {
			// Pruning climbs from the deepest owner but stops at this map, so the map remove was
			// called on is never deleted from its own parent even when it becomes empty.
			while (owner.isEmpty() && owner.shouldAutoDelete() && owner != this) {
				removedElement = owner;
				owner = owner.getParent();
				owner.mapRemove(owner.indexOfElement(removedElement));
			}

			// Only one removal event is fired, from the highest pruned owner, naming the topmost
			// branch that was dropped rather than the leaf itself.
			owner.fireElementsRemovedEvent(owner, removedElement);
		}

		return removedElement;
	}

	/**
	 * Remove this element from its parent, if this element has a parent
	 * @param nme the NestedMapElement object to remove
	 * @return the NestedMapElement that was removed
	 */
	public static NestedMapElement remove(NestedMapElement nme) throws NestedMapException {
		NestedMap nmeParent = nme.getParent();
		if (null == nmeParent) {
			throw new IllegalArgumentException("element is not attached to a NestedMap");
		}
		return nmeParent.remove(nme.getRelativeName());
	}

	/**
	 * Removes the element at the given index of this level of the map.
	 * @param index the index to discard
	 * @return the NestedMapElement instance which has been discarded
	 */
	public NestedMapElement remove(int index) {
		NestedMapElement oldValue = mapRemove(index);

		if (oldValue != null) {
			fireElementsRemovedEvent(this, oldValue);
		}

		return oldValue;
	}

	/**
	 * A convenience method requiring that registered NestedMapListener
	 * instances test if this remover is themselves
	 * @param remover a unique object to assist to identify this element
	 *                will be destroyed and for which listeners want to
	 *                be properly informed, or null to say no longer will
	 *                be removed
	 */
	public void willRemove(Object remover) {
		// Clearing a previously declared remover fires a structure change from this map, since
		// events from below were held back while it was set.
		if ((_willRemove != null) && (remover == null)) {
			_willRemove = null;
			fireStructureChangeEvent(this);
		} else {
			_willRemove = remover;
		}
	}

	/**
	 * Return the remover declared when this object has been declared to be going to be removed.
	 * @return the Object declared going to be removed or null if not going to be removed
	 */
	public Object willBeRemovedBy() {
		return _willRemove;
	}

	/**
	 * Clear the list
	 */
	public void removeAll() {
		List<NestedMapElement> oldValues = new ArrayList<NestedMapElement>(_list.size());
		oldValues.addAll(_list);

		int size = _list.size();
		// oldValues is copied before the list is cleared so the removal event can report every
		// element that was removed.
		if (size == 0) return;

		// Elements are removed from the end so the remaining indices stay valid while the loop
		// runs.
		for (int i = size - 1; i >= 0; i--) {
			mapRemove(i);
		}

		fireElementsRemovedEvent(this, oldValues.toArray(new NestedMapElement[oldValues.size()]));
	}

	/**
	 * Provide an array of the the keys used to access the elements
	 * directly contained within this map
	 * @return a String[] containing an entry for each element in the map
	 **/
	public String[] relativeNamesToArray() {
		return relativeNamesToArray(0);
	}


	/**
	 * Provide an array of the the keys used to access the elements
	 * directly contained within this map from a provided index
	 * @return a String[] containing an entry for each element in the map from firstIndex on
	 *
	 **/
	protected final String[] relativeNamesToArray(int firstIndex) {
		int size = _list.size();
		// firstIndex must lie between 0 and size; a larger value gives a negative array length and
		// throws.
		String[] a = new String[size - firstIndex];
		for (int i = 0; i < a.length; i++) {
			a[i] = _list.get(i+firstIndex).getRelativeName();
		}
		return a;
	}

	/**
	 * Return a SortedMap view of this structure (keys are Strings, values are NestedMapElements -
	 * you must know which are branches and which are leaves for navigation) if this NestedMap
	 * instance is sorted
	 *
	 *@exception IllegalStateException is thrown if this instance is not sorted
	 *
	 * @return a SortedMap
	 */
	public SortedMap<String, NestedMapElement> getSortedMap() {
		return getSortedMap(0);
	}


	/**
	 * Return a SortedMap view of this structure (keys are Strings, values are NestedMapElements -
	 * you must know which are branches and which are leaves for navigation) if this NestedMap
	 * instance is sorted and accept any firstIndex as the first view item of the map
	 *
	 *@exception IllegalStateException is thrown if this instance is not sorted
	 *
	 * @return a SortedMap
	 */
	protected SortedMap<String, NestedMapElement> getSortedMap(int firstIndex) {
		if (_sorted) {
			return new NestedMapAsSortedMap(firstIndex);
		}

		throw new IllegalStateException("getSortedMap called on NestedMap which is not sorted");
	}

	/**
	 * Returns the full name of this NestedMap, from below the root
	 * NestedMap down to this map
	 * @return a String representation of the full name
	 */
	public String getFullName() throws NestedMapException {
		// The root has an empty full name, and direct children of the root have just their
		// relative name, so the root name never appears as a prefix.
		if (_parent == null) return "";

		if (_parent.getParent() == null) return getRelativeName();

		// Joining uses the grandparent's separator, the one that separated the parent's name
		// within its own parent.
		return _parent.getParent().fullKey(_parent.getFullName(), getRelativeName());
	}

	/**
	 * Deprecated use getAncestorsAndSelfAsList()  which guarantees that the starts from root down to here
	 * @return the NestedMaps in the tree from the root to here in order from their root
	 */
	@Deprecated
	public NestedMap[] getAncestorsAndSelf() throws NestedMapException {
		return getAncestorsAndSelf(null);
	}

	/**
	 * Returns a list of all the ancestors in the ancestor path (including this one
	 * as the root) in order from the root to this NestedMap.
	 * @return a list starting from the root to this NestedMap
	 */
	public List<NestedMap> getAncestorsAndSelfAsList() {
		return getAncestorsAndSelfAsList(null);
	}

	/**
	 * Returns a list of all the ancestors in the ancestor path (including this one
	 * as the root) in order from the root to this NestedMap.
	 * @param limit the lowest NestedMap ancestor to search to;
	 *  if it is not met then the ancestors go up to the root of the tree
	 * @return a list starting from the root to this NestedMap
	 */
	public List<NestedMap> getAncestorsAndSelfAsList(NestedMap limit) {
		List<NestedMap> ancestors = new ArrayList<NestedMap>();
		NestedMap ancestor = this;
		boolean keepGoing = true;

		while (keepGoing) {
			// The limit itself is included in the result; if it is never met the list runs up to
			// the root.
			if (ancestor == limit) keepGoing = false;
			// Inserting at the front gives root-first order, e.g. for root, a and a/b called on b
			// the result is root, a, b.
			ancestors.add(0, ancestor);

			if (keepGoing) {
				ancestor = ancestor.getParent();
				if (ancestor == null) keepGoing = false; // force exit if have hit the top of the tree without meeting limit
			}
		}
		return ancestors;
	}

	/**
	 * Deprecated use getAncestorsAndSelfAsList(NestedMap) which guarantees that the starts from root down to here
	 * @return the NestedMaps in the tree as an array in order from the provided limit
	 */
	@Deprecated
	public NestedMap[] getAncestorsAndSelf(NestedMap limit) {
		List<NestedMap> ancestorsAndSelf = getAncestorsAndSelfAsList(limit);
		return ancestorsAndSelf.toArray(new NestedMap[ancestorsAndSelf.size()]);
	}

	/**
	 * A convenience method for models which have hierarchical structure to avoid
	 * the use of literal strings for keys with the separator
	 * @param ancestorKeys the hierarchical keys to add at the front of the key list
	 * @param mykey the last part of the hierarchical key
	 * @return a String representation of the full key as a concatenation of ancestor keys
	 * and my key, joined by this map's separator
	 */
	public String fullKey(String ancestorKeys, String mykey) {
		return joinKeys(_separator, new String[] {ancestorKeys, mykey});
	}

	/**
	 * A convenience method for models which have hierarchical structure to avoid
	 * the use of literal strings for keys with the separator
	 * @param strings an array of strings to join together
	 * @return a String representation of the full key as a concatenation of ancestor keys
	 * and my key, joined by this map's separator
	 */
	public String fullKey(String... strings) {
		return joinKeys(_separator, strings);
	}

	public String fullKey(Object... keys) {
		if (null == keys) return null;

		List<String> stringKeys = new ArrayList<>();
		for (Object key : keys) {
			if (key instanceof Object[]) {
				//flatten
				for (Object o : (Object[]) key) {
					// Only one level of Object[] nesting is flattened; a null key or a null
					// element inside an array throws NullPointerException.
					stringKeys.add(o.toString());
				}
			} else {
				stringKeys.add(key.toString());
			}
		}
		return fullKey(stringKeys.toArray(new String[stringKeys.size()]));

	}

	/**
	 * A convenience method for models which have hierarchical structure to avoid
	 * the use of literal strings for keys with the '/' separator
	 * @param s1 first string
	 * @param s2 second string
	 * @return a String representation of the full key using the default separator
	 */
	public static String joinKeys(String s1, String s2) {
		return joinKeys(DEFAULT_SEPARATOR, new String[] {s1, s2});
	}

	/**
	 * A convenience method for models which have hierarchical structure to avoid
	 * the use of literal strings for keys with the '/' separator
	 * @param s an array of strings to join together
	 * @return a String representation of the full key using the default separator
	 */
	public static String joinKeys(String... s) {
		return joinKeys(DEFAULT_SEPARATOR, s);
	}

	/**
	 * A convenience method for models which have hierarchical structure to avoid
	 * the use of literal strings for keys with the '/' separator
	 * @param keys a collection of keys
	 * @return a String representation of the full key using the default separator
	 */
	public static String joinKeys(Collection<String> keys) {
		if (keys != null) {
			return joinKeys(keys.toArray(new String[keys.size()]));
		}
		return null;
	}

	
	/**
	 * A convenience method to provide a String representing the relative names of objects
	 * in a list which is potentially hierarchical using the '/' separator as the
	 * separator between levels in the hierarchy.
	 * @return a String representing the full hierarchical path of this NestedMapElement instance
	 */
	public String getFullPath() {
		// Uses the default '/' separator regardless of this map's own separator; the root's
		// relative name is null, which joinKeys skips as blank.
		return getParent() != null ? joinKeys(getParent().getFullPath(), getRelativeName()) : getRelativeName();
	}

	public static String tip(String tail) {
		// Both tip and getParentPath look only for '/', not for a custom separator; a path without
		// '/' is returned unchanged by both.
		int idx = tail.lastIndexOf('/');
		return (idx != -1) ? tail.substring(idx + 1, tail.length()) : tail;
	}
	
	/**
	 * Remove the tip element of the full path
	 */	
	public static String getParentPath(String path) {
		int index = path.lastIndexOf('/');
		return (index != -1) ? path.substring(0, index) : path;
	}


	
	
	/**
	 * Get a List of elements down to the leaf. Note if the tail key points to a NestedMap
	 * then the last value in the list will be this NestedMap. If the tail key refers to an
	 * element (a leaf) then the List will contain its parent path followed by the leaf.
	 * @param keyString the key string to search for
	 * @return a List of NestedMapElements
	 */
	public List<NestedMapElement> getPath(String keyString) {
		List<NestedMapElement> path = new ArrayList<NestedMapElement>();
		if (null == keyString) {
			path.add(this);
			return path;
		}
		// The leaf branch of the path uses getAncestorsAndSelfAsList with this map as the limit,
		// so the path starts at this map, not at the tree root.
		NestedMapElement child = get(keyString);
		if (null == child) return path;

		if (child instanceof NestedMap) {
			path.addAll(((NestedMap) child).getAncestorsAndSelfAsList(this));
		} else {
			path.addAll(child.getParent().getAncestorsAndSelfAsList(this));
			path.add(child);
		}
		return path;
	}
	

	public String tail(String keyString) {
		NestedMapKey k = new NestedMapKey(keyString);
		return k.popEnd(_separator);
	}
	

	/**
	 * Perform a recursion on this element an all its children
	 * @param recursion an instance of a NestedMapRecursion to
	 *    implement callback methods
	 */
	public void recurse(NestedMapRecursion recursion) throws NestedMapException {
		recurse(recursion, this);
	}

	/**
	 * Perform a recursion on this element and all its children
	 * @param recursion the recursion instance
	 * @param origin the origin of the recursion, passed on to every callback
	 */
	public void recurse(NestedMapRecursion recursion, NestedMap origin) throws NestedMapException {

		boolean shouldContinue = recursion.branchPreCallback(origin, this);
		if (shouldContinue) {
			// getList gives a copy, so a callback may change this branch without disturbing the
			// iteration in progress.
			for (NestedMapElement child : getList()) {
				if (child instanceof NestedMap) {
					NestedMap branch = (NestedMap) child;
					branch.recurse(recursion, origin);
				} else {
					recursion.leafCallback(origin, child);
				}
			}
		}
		// branchPostCallback is always called, even when branchPreCallback stops the descent, so
		// paired set-up and tear-down in a recursion stay balanced.
		recursion.branchPostCallback(origin, this);
	}

	public void prettyishPrint(PrintStream pw) {
		recurse(new PrettyishPrint(pw));
	}

	/*
	 * Join together strings with the provided separator char
	 * @return the resulting String
	 */
	private static String joinKeys(char separator, String... keys) {
		// A leading blank part is replaced by the next one instead of producing a leading
		// separator, e.g. ("", "a", "b") with '/' gives "a/b"; blank parts later on are kept.
		if (keys.length == 0) return null;

		String s1 = keys[0];

		for (int i=1; i<keys.length; i++) {
			if (StringUtils.isBlank(s1)) {
				s1 = keys[i];
			} else {
				s1 = s1 + separator + keys[i];
			}
		}
		return s1;
	}


	private NestedMapElement mapGet(String simpleKey) {
		return mapGet(simpleKey, null);
	}

	private NestedMapElement mapGet(String simpleKey, Comparator<String> compo) {
		Comparator<String> effectiveComparator = (compo == null) ? _comparator : compo;

		// A comparator other than the map's own forces the unsorted searcher, because the sorted
		// searcher relies on the list being ordered by _comparator.
		NestedMapKeySearcher searcher = effectiveComparator.equals(_comparator) ?
			_searcher : NestedMapKeySearcher.UNSORTED;

		int idx = searcher.getIndexForKey(simpleKey, effectiveComparator, _list);
		return (idx < 0) ? null : _list.get(idx);
	}

	private NestedMapElement mapPut(String simpleKey, NestedMapElement newElement) {

		// _hasLeavesOnly only changes from true to false; removing every branch later does not set
		// it back.
		if (_hasLeavesOnly) {
			if (newElement instanceof NestedMap) {
				_hasLeavesOnly = false;
			}
		}

		NestedMapInsertionExaminer.Result result =
			_insertionExaminer.examineInsertionRequest(simpleKey, newElement, _comparator, _list);

		int insertionPoint = result.getInsertionPoint();
		boolean shouldReplace = result.isReplacement();

		NestedMapElement returnValue;
		// On replacement the old element is detached before the new one takes its slot, so its
		// parent and name are cleared and its parent-lost listeners are told.
		if (shouldReplace) {
			returnValue = _list.get(insertionPoint);
			returnValue.removedFromParent();
			_list.set(insertionPoint, newElement);
		} else {
			returnValue = null;
			// A negative insertion point from the examiner means append at the end of the list.
			if (insertionPoint < 0) {
				_list.add(newElement);
			} else {
				_list.add(insertionPoint, newElement);
			}
		}

		// The new element is attached after it is in the list, so childAttached sees it already
		// placed.
		newElement.attachedToParent(this, simpleKey);
		childAttached(simpleKey, newElement);
		return returnValue;
	}

	// removes the element from the map and does not check for empty tree
	// if this is to be done then it must be done by the calling method.
	private NestedMapElement mapRemove(int i) {
		NestedMapElement element = _list.get(i);
		// The get above throws for an index out of range, so this null check only covers a null
		// entry stored in the list.
		if (element == null) return null;

		_list.remove(i);
		element.removedFromParent();
		return element;
	}

	private NestedMap branch(NestedMapElement it) throws NestedMapException {
		if (it == null) {
			return null;
		}

		if (it instanceof NestedMap) {
			return (NestedMap) it;
		}

		// The exception names the full key of the leaf, e.g. for full name "a" and leaf "b" with
		// '/' it reports "a/b".
		throw new LeafException(fullKey(getFullName(), it.getRelativeName()));
	}

	private NestedMapElement putElement(String name, NestedMapElement element) throws NestedMapException {
		// An element may belong to only one map; it must be removed from its old parent before it
		// is put again.
		if (element.getParent() != null) {
			throw new ParentException();
		}

		if (this==element) {
			throw new NestedMapException("Cannot put NestedMap into itself");
		}

		if (null == name) {
			throw new InvalidKeyException("Null is not a valid key");
		} else if ("".equals(name)) {
			throw new InvalidKeyException("An empty string is not a valid key");
		}

		return insert(new NestedMapKey(name), element, false);
	}

	/**
	 * This method provides the ability to subclass NestedMap such that
	 * a sub class may be the branch class rather than this class, or it
	 * could be used to actually retrieve a branch from anywhere.
	 * @param relativeName the name of the new branch to create
	 * @return a branch named relativeName
	 */
	protected NestedMap createBranch(String relativeName) {
		// New branches take this map's sorting, comparator, policies and separator, so the same
		// rules apply at every level.
		NestedMap branch = new NestedMap(_sorted, _comparator, _insertionExaminer, _searcher);
		branch.setSeparator(getSeparator());
		return branch;
	}

	/**
	 * This method is a callback that allows a subclass that has overridden
	 * createBranch() to do something with the new branch (if necessary)
	 * @param relativeName the name of the new branch to attach
	 * @param child the new branch to attach
	 */
	protected void childAttached(String relativeName, NestedMapElement child) {
		// do nothing
	}

	protected void removeLeaf(String relativeName, NestedMapElement leaf) {
		// do  nothing
	}

	protected boolean allowInsert(String relativeName, NestedMapElement leaf) {
		return true;
	}

	private NestedMapElement insert(NestedMapKey target, NestedMapElement value, boolean isNew) throws NestedMapException {
		String mykey = target.pop(getSeparator());

		// Empty segments such as the middle of "a//b" or a leading separator are rejected here, at
		// any depth.
		if (StringUtils.isBlank(mykey)) throw new InvalidKeyException(mykey);

		// Only the map where the top-level insert began fires an event; levels created or reached
		// on the way down are called with isNew true or have fireEvent cleared.
		boolean fireEvent = !isNew;
		NestedMapElement returnValue;

		if (target.toString() == null) {
			// this must be at the leaf of the tree

			// this can be put. this will return any old value and it will not have been attached to the tree

			if (allowInsert(mykey, value)) {
				returnValue = mapPut(mykey, value);
			} else {
				fireEvent = false;
				returnValue = null;
			}
		} else {
			// this is foo/(i.e. foo/) ... so we are going to have to go deeper

			NestedMapElement child = mapGet(mykey);

			if (child == null) {
				// this was a new branch !
				NestedMap branch = createBranch(mykey);
				mapPut(mykey, branch);
				// The new branch is put into this map before the rest of the key is inserted, so
				// it already has its parent and separator chain when deeper levels are built.
				branch.insert(target, value, true);
				returnValue = null;
			} else {
				// Inserting into an existing branch fires no event at this level; the deeper level
				// where the value lands fires it, because it is called with isNew false.
				fireEvent = false;
				NestedMap branch = branch(child);
				returnValue = branch.insert(target, value, false);
			}
		}

		if (fireEvent) {
			// A replaced value is reported as a structure change, a fresh value as an insertion.
			if (returnValue != null) {
				fireStructureChangeEvent(this);
			} else {
				fireElementsInsertedEvent(this, value);
			}
		}

		return returnValue;
	}

	private void addListener(NestedMapListenerWithInterest listenerWithInterest) {
		// Listeners are held only at the root; addListener(NestedMapListener) forwards there,
		// keeping this map as the interest.
		if (_parent != null) {
			throw new IllegalStateException("listeners may only be added to a NestedMap which is at the root of a tree");
		}

		ensureListenerListExists();
		_listenerList.add(listenerWithInterest);
	}

	private void ensureListenerListExists() {
		if (_listenerList == null) {
			_listenerList = new ArrayList<NestedMapListenerWithInterest>();
		}
	}

	private void removeListener(NestedMapListenerWithInterest listener) {
		if (_listenerList != null) {
			_listenerList.remove(listener);
		}
	}

	@UsedByReflection
	private NestedMapListenerWithInterest[] getNestedMapListeners() {
		// Listeners are always read from the root, so any map in the tree fires to the same
		// registered set.
		ArrayList<NestedMapListenerWithInterest> listenerList = getRoot()._listenerList;
		if (listenerList != null) {
			return listenerList.toArray(new NestedMapListenerWithInterest[listenerList.size()]);
		} else {
			return new NestedMapListenerWithInterest[0];
		}
	}

	private enum EventType {INSERTED,REMOVED,STRUCTURE_CHANGED}

	private void fireStructureChangeEvent(NestedMap changed) {
		fireChangeEvent(EventType.STRUCTURE_CHANGED, changed);
	}

	private void fireElementsInsertedEvent(NestedMap modifiedMap, NestedMapElement... inserted) {
		fireChangeEvent(EventType.INSERTED, modifiedMap, inserted);
	}

	private void fireElementsRemovedEvent(NestedMap modifiedMap, NestedMapElement... removed) {
		fireChangeEvent(EventType.REMOVED, modifiedMap, removed);
	}

	private void fireChangeEvent(EventType event, NestedMap modifiedMap, NestedMapElement... children) {
		NestedMapListenerWithInterest[] listeners = getNestedMapListeners();
		if (listeners.length == 0) return;

		for (NestedMapListenerWithInterest listener : listeners) {
			NestedMapListener nmListener = listener.getListener();
			NestedMap interest = listener.getNestedMap();

			// for this event, this listener should be informed,
			// if it has interest at the map or any of its ancetors
			NestedMap nm = this;
			// Walking stops at the first ancestor marked by willRemove, so listeners whose
			// interest lies above a branch that is about to be destroyed are not told of changes
			// made inside it.
			while (nm != null && nm.willBeRemovedBy() == null) {	// don't backtrack if a branch is declared to be destroyed
				// Each listener is informed at most once per event, and only when its interest is
				// this map or one of its ancestors; changes above the interest map never reach it.
				if (interest != nm) {
					nm = nm.getParent();
				} else {
					if (nmListener != null) {
						switch (event) {
							case INSERTED:
								nmListener.elementsInserted(new NestedMapEvent(interest, modifiedMap, children));
								break;
							case REMOVED:
								nmListener.elementsRemoved(new NestedMapEvent(interest, modifiedMap, children));
								break;
							case STRUCTURE_CHANGED:
								// Structure-change events carry the modified map as both source
								// and interest and no children, unlike insert and remove events,
								// which report the listener's interest map.
								nmListener.structureChanged(new NestedMapEvent(modifiedMap, modifiedMap));
								break;
							default:
								throw new IllegalArgumentException("Unknown event type, " + event);
						}
					}
					break;
				}
			}
		}
	}


	@UsedByReflection
	private Collection<NestedMapListener> getListenersFor(NestedMap map) {
		NestedMapListenerWithInterest[] listeners = getNestedMapListeners();
		Collection<NestedMapListener> foundListeners = new ArrayList<NestedMapListener>();
		for (NestedMapListenerWithInterest listener : listeners) {
			if (map == listener.getNestedMap()) {
				foundListeners.add(listener.getListener());
			}
		}
		return foundListeners;
	}


	/**
	 * This runs before _parent is cleared in removedFromParent, so getRoot still finds the old
	 * root that holds the listeners.
	 */
	private void fireParentLostEvent() {
		NestedMapListenerWithInterest[] listeners = getNestedMapListeners();
		if (listeners.length == 0) return;

		NestedMapEvent event = null;

		for (NestedMapListenerWithInterest listener : listeners) {
			if (this == listener.getNestedMap()) {
				// Listeners whose interest is this map are dropped from the root when it is
				// detached, so they receive parentLost once and then no more events.
				getRoot().removeListener(listener);
				if (event == null) event = new NestedMapEvent(this, this);
				if (listener.getListener() != null) {
					listener.getListener().parentLost(event);
				}
			}
		}

		// propagate to all children
		for (NestedMapElement child : _list) {
			// Detachment is passed down to every sub-branch so that listeners on deeper maps are
			// also told and removed.
			if (child instanceof NestedMap) ((NestedMap) child).fireParentLostEvent();
		}
	}


	private static class NestedMapListenerWithInterest implements EventListener {
		private NestedMapListener _listener;
		private NestedMap _interest;

		NestedMapListenerWithInterest(NestedMapListener listener, NestedMap interest) {
			_listener = listener;
			_interest = interest;
		}

		NestedMap getNestedMap() {
			return _interest;
		}

		NestedMapListener getListener() {
			return _listener;
		}

		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			NestedMapListenerWithInterest that = (NestedMapListenerWithInterest) o;
			// Interest maps are compared with equals, which NestedMap does not override, so only
			// the same map instance matches; this is what lets removeListener find a pair built
			// afresh.
			if (!_interest.equals(that._interest))
				return false;
			return _listener != null ? _listener.equals(that._listener) : that._listener == null;
		}

		public int hashCode() {
			int result = (_listener != null ? _listener.hashCode() : 0);
			result = 31 * result + _interest.hashCode();
			return result;
		}
	}

	protected class NestedMapAsSortedMap implements SortedMap<String, NestedMapElement> {
		int _firstIndex;

		NestedMapAsSortedMap(int firstIndex) {
			_firstIndex = firstIndex;
		}

		public int size() {
			return NestedMap.this.size() - _firstIndex;
		}

		public boolean isEmpty() {
			return size() == 0;
		}

		public boolean containsKey(Object key) {
			return NestedMap.this.indexOfKey((String) key) > -1;
		}

		public boolean containsValue(Object value) {
			return NestedMap.this.indexOfElement((NestedMapElement) value) > -1;
		}

		public NestedMapElement get(Object key) {
			int idx = NestedMap.this.indexOfKey((String) key);
			// Keys found before _firstIndex are treated as absent, so the view hides the leading
			// part of the list.
			return (idx >= _firstIndex) ? NestedMap.this.get(idx) : null;
		}

		public NestedMapElement put(String key, NestedMapElement value) {
			throw new UnsupportedOperationException();
		}

		public NestedMapElement remove(Object key) {
			throw new UnsupportedOperationException();
		}

		public void putAll(Map t) {
			throw new UnsupportedOperationException();
		}

		public void clear() {
			throw new UnsupportedOperationException();
		}

		public Set<String> keySet() {
			throw new UnsupportedOperationException();
		}

		public Collection<NestedMapElement> values() {
			throw new UnsupportedOperationException();
		}

		public Set<Entry<String, NestedMapElement>> entrySet() {
			return new EntrySet();
		}

		public Comparator<String> comparator() {
			return NestedMap.this._comparator;
		}

		public SortedMap<String, NestedMapElement> subMap(String fromKey, String toKey) {
			throw new UnsupportedOperationException();
		}

		public SortedMap<String, NestedMapElement> headMap(String toKey) {
			throw new UnsupportedOperationException();
		}

		public SortedMap<String, NestedMapElement> tailMap(String fromKey) {
			throw new UnsupportedOperationException();
		}

		public String firstKey() {
			int size = size();
			if (size == 0) return null;
			return NestedMap.this._list.get(_firstIndex).getRelativeName();
		}

		public String lastKey() {
			int size = size();
			if (size == 0) return null;
			return NestedMap.this._list.get(_firstIndex + size -1).getRelativeName();
		}


		protected class EntrySet implements Set<Entry<String, NestedMapElement>> {

			public int size() {
				return NestedMapAsSortedMap.this.size();
			}

			public boolean isEmpty() {
				return NestedMapAsSortedMap.this.isEmpty();
			}

			public boolean contains(Object value) {
				// contains takes an element, not a Map.Entry, and matches only elements at or
				// after _firstIndex.
				return NestedMap.this.indexOfElement((NestedMapElement) value) >= _firstIndex;
			}

			public Iterator<Entry<String, NestedMapElement>> iterator() {
				return new MyIterator();
			}

			public Entry<String, NestedMapElement>[] toArray() {
				throw new UnsupportedOperationException();
			}

			public <T> T[] toArray(T[] a) {
				throw new UnsupportedOperationException();
			}

			public boolean add(Entry<String, NestedMapElement> o) {
				throw new UnsupportedOperationException();
			}

			public boolean remove(Object o) {
				throw new UnsupportedOperationException();
			}

			public boolean containsAll(Collection c) {
				throw new UnsupportedOperationException();
			}

			public boolean addAll(Collection c) {
				throw new UnsupportedOperationException();
			}

			public boolean retainAll(Collection c) {
				throw new UnsupportedOperationException();
			}

			public boolean removeAll(Collection c) {
				throw new UnsupportedOperationException();
			}

			public void clear() {
				throw new UnsupportedOperationException();
			}


			private class MyIterator implements Iterator<Map.Entry<String, NestedMapElement>> {
				int _index = _firstIndex;
				NestedMapElement _currentElement = null;
				/**
				 * One entry object is reused for every step, so an entry must be read before next
				 * is called again.
				 */
				IteratorElement _entry = new IteratorElement();

				public boolean hasNext() {
					// The bound is the live list size, so elements added while iterating are
					// visited too.
					return _index < NestedMap.this._list.size();
				}

				public Map.Entry<String, NestedMapElement> next() {
					if (hasNext()) {
						_currentElement = NestedMap.this._list.get(_index++);
						return _entry;
					}
					// next returns null when exhausted instead of throwing NoSuchElementException.
					return null;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}


				private class IteratorElement implements Map.Entry<String, NestedMapElement> {
					public String getKey() {
						return _currentElement.getRelativeName();
					}

					public NestedMapElement getValue() {
						return _currentElement;
					}

					public NestedMapElement setValue(NestedMapElement value) {
						throw new UnsupportedOperationException();
					}
				}
			}
		}
	}


	/**
	 * Create a NestedMapKey for the given key string
	 * @param keyString the key string to create the key for
	 * @return a NestedMapKey that implements the chaining logic
	 */
	public NestedMapKey makeKey(String keyString) {
		return new NestedMapKey(keyString);
	}


	public static class Recursion implements NestedMapRecursion {
		/**
		 * Called automatically when this object is processed during the recursion
		 * @param origin the origin of the recursion
		 * @param branch the branch to process
		 * @return true if the recursion is to continue to recurse further down the tree
		 */
		public boolean branchPreCallback( NestedMap origin, NestedMap branch) {
			return true;
		}

		/**
		 * Called automatically when this object is processed during the recursion
		 * @param origin the origin of the recursion
		 * @param branch the branch to process
		 */
		public void branchPostCallback( NestedMap origin, NestedMap branch) {
			// do nothing
		}

		/**
		 * Called automatically to process leaves encountered during the recursion
		 *
		 * @param leaf the leaf to process
		 */
		public void leafCallback( NestedMap origin, NestedMapElement leaf) {
			// do nothing
		}
	}

	private class PrettyishPrint implements NestedMapRecursion {
		private PrintStream _pw;
		private String _indentation="";

		PrettyishPrint(PrintStream pw) {
			_pw = pw;
		}

		public boolean branchPreCallback( NestedMap origin, NestedMap branch) {
		_pw.println(_indentation+branch.getRelativeName());
		_indentation = _indentation + " ";
			return true;
		}

		public void leafCallback( NestedMap origin, NestedMapElement value) {
			_pw.println(_indentation+value.getRelativeName()+"="+value);
		}

		public void branchPostCallback( NestedMap origin, NestedMap branch) {
		// Removes the single space added in branchPreCallback, keeping the indentation in step
		// with depth.
		_indentation= _indentation.substring(0, _indentation.length() -1);
		}
	}
}
