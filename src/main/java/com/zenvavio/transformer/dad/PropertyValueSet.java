package com.zenvavio.transformer.dad;

import com.zenvavio.annotations.UsedByReflection;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.OriginalEvent;
import com.zenvavio.transformer.configfiles.RefereeChangedEvent;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditorManager;
import com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.Factory;
import com.zenvavio.util.OrderedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PropertyValueSet extends ConfigObject
{
	private List<Property> _property;
	public static final String DEFAULT_PROPERTY_FIELD_NAME = "DefaultProperty";

	public Property getProperty(int index) {
		 return _property.get(index);
	}

	public Optional<Property> getProperty(String name) {
		return _property.stream().filter(p -> name.equals(p.getName().toString()) ).findAny();
	}

	public int getPropertyCount() {
		return _property.size();
	}

	public int indexOfProperty(Property aValue) {
		return _property.indexOf(aValue);
	}

	public void addProperty(Property aValue, ConfigUpdater originator) {
		 if (aValue == null) {
			   throw new IllegalArgumentException("Cannot add a null value to a list");
		 }
		 _property.add(aValue);
		 aValue.setContainingObject(this,"Property");
		 setChildState(aValue);

		 fireInsertedNotification("Property", getPropertyCount()-1, aValue, originator);
	}

	public void addProperty(int index, Property aValue, ConfigUpdater originator) {
		 if (aValue == null) {
			   throw new IllegalArgumentException("Cannot add a null value to a list");
		 }
		 _property.add(index,aValue);
		 aValue.setContainingObject(this,"Property");
		 setChildState(aValue);

		 fireInsertedNotification("Property", index, aValue, originator);
	}

	/**
	 * The old property is finished before it leaves the list; the deleted notification still
	 * reports its former index.
	 */
	public void removeProperty(int index, ConfigUpdater originator) {
		 Property existing = getProperty(index);
		 if (existing != null) {
			  existing.finished();
		 }
		 _property.remove(index);
		 if (existing != null) {
		 	fireDeletedNotification("Property", index, existing, originator);
		 }
	}

	public void removeProperty(Property target, ConfigUpdater originator) {
		 int index = _property.indexOf(target);
		 if (index == -1) {
			   throw new IllegalArgumentException("target object not present");
		 }
		 removeProperty(index, originator);
	}

	public void setProperty(int index, Property aValue, ConfigUpdater originator) {
		 if (aValue == null) {
			   throw new IllegalArgumentException("Cannot set a null value in a list");
		 }
		 Property existing = getProperty(index);
		 if (existing != null) {
			  existing.finished();
		 }
		 _property.set(index,aValue);
		 aValue.setContainingObject(this,"Property");
		 setChildState(aValue);

		 fireChangedNotification("Property", index, existing, aValue, originator);
	}

	public void replaceProperty(Property oldValue, Property newValue, ConfigUpdater originator) {
		 if (newValue == null) {
			   throw new IllegalArgumentException("Cannot replace a value in a list with null");
		 }
		 int index = _property.indexOf(oldValue);
		 if (index == -1) {
			   throw new IllegalArgumentException("target object not present");
		 }
		 setProperty(index, newValue, originator);
	}

	/**
	 * The removal shifts the positions first, so newIndex counts positions in the list after the
	 * element is taken out. For example, in a list of three, moving 0 to 2 puts it last.
	 */
	public void resequenceProperty(int oldIndex, int newIndex, ConfigUpdater originator) {
		 Property oldValue = _property.remove(oldIndex);
		 _property.add(newIndex,oldValue);
		 fireResequencedNotification("Property", oldIndex, oldValue, newIndex, oldValue, originator);
	}


	public void init() {
	 _property = new ArrayList<>();
	 }

	// The endConstructionImpl() method is invoked on a data-aware object after all the subobjects have been created and 
	// after all other fields have been initialised
	// initialising local descriptors is done in endConstructionImpl method
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder,parent);
		// The local descriptors are passed with their offset, so only this level's fields are
		// finished here after the superclass has done its own.
		ConfigObject.endConstruction(PropertyValueSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			PropertyValueSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),false,this);
	}

	/**
	 * The holder defers building the descriptors until first use.
	 */
	private static class PropertyValueSetDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =  new DescriptorsContainer(PropertyValueSet.class, null, makePropertyValueSetDescriptors(), makeVirtualDescriptors());
	}

	private static Collection<XMLFieldDescriptor> makePropertyValueSetDescriptors() {
		List<XMLFieldDescriptor> descriptors = new ArrayList<>();
		descriptors.add(new XMLFieldDescriptor("Property", "tmd:Property", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
		return descriptors;
	}

	// The getxxxDescriptors() method initialises the constants in DescriptorsContainer
	protected static OrderedXMLFieldDescriptors getPropertyValueSetDescriptors() {
		return PropertyValueSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
		 }

	// The getDescriptors() method must now be instantiated for each level of class
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getPropertyValueSetDescriptors();
	}

	// getFieldValuesOfTypeNested is used by ConfigObject to help get the nested children in namespace
	// list (used in updating file set and for helping to decide where to put new objects)
  protected ConfigObject[] getFieldValuesOfTypeNested() {
		// LazyList keeps a cheap form when it has a single entry; only a true ConfigObject[] is
		// returned as is, and anything else is copied into a new array.
		Object list = super.getFieldValuesOfTypeNested();
		if (_property.size() > 0) {
			list = LazyList.add(list, _property);
			}
		int size=LazyList.size(list);
		if (size == 0) {
			return EMPTY_NESTEDOBJ_ARRAY;
		}
		else {
			if (list instanceof ConfigObject[]) return (ConfigObject[])list;
			ConfigObject[] nested = new ConfigObject[size];
			for (int i=0; i<size; i++) {
				nested[i] = (ConfigObject)LazyList.get(list,i);
			}
			return nested;
		}
		}

	private PropertySet d_propertySet = null; // the value as supplied by the extended PropertySet
	private boolean d_propertySetMade = false; // true when state built at design time
	private OrderedMap d_definitionList = null; // definitions, keyed by property name
	private Property[] d_defaultList = null; // the default value list - same length as definitionList - may contain null values
	private int[] d_actualList = null; // the actual value - parallel array to definition list - value is index into enclosing
	                                      // list or -1 if there is no property to match this definition
	private Property[] d_missingProperty = null; // properties representing missing mandatory property [i]
	                                      // but we don't just add a property to the enclosing list
	                                      // because that actually means we have to write out the property
	private boolean[] d_isFixed = null; // true if definition has a fixed property;
	private boolean[] d_showInGui = null;
	private HashMap d_propertiesMap = null; // a map of the name and value of each effective property, for convenience.
	private PropertyValueSet[] d_defaultInvocation; // the property values associated with the referred-to bean

	// We notionally have a Property[] defaultProperty as a real object, but we cannot use the standard Java objects
	// representation for this, because ConfigFileObject has a very negative attitude to non-CFO-based lists.
	private static Collection<XMLFieldDescriptor> makeVirtualDescriptors() {
		XMLFieldDescriptor xfd = new XMLFieldDescriptor("DefaultProperty", "tmd:Property", XMLFieldDescriptor.ELEMENT_REP, 0, -1);
		return Arrays.asList(xfd);
	}
	
	/**
	 * Default clones are not in _property, so they are appended here to keep them visible as
	 * nested children; shared defaults are left out.
	 */
	@Override protected ConfigObject[] getNestedObjects() {
		ConfigObject[] superObjects = super.getNestedObjects();
		ConfigObject[] rtn = superObjects;
		if (d_defaultList != null) {
			// append the default clones owned by this object
			int cloneCount = 0;
			// Counting first sizes the array exactly; both loops must use the same test or the
			// copy overruns or leaves null slots.
			for (Property prop : d_defaultList) {
				if (prop != null) {
					if (propertyIsADefaultCloneOfMine(prop)) {
						cloneCount++;
					}
				}
			}
			if (cloneCount > 0) {
				int len = superObjects.length;
				rtn = new ConfigObject[len + cloneCount];
				System.arraycopy(superObjects, 0, rtn, 0, len);
				for (Property prop : d_defaultList) {
					if (prop != null) {
						if (propertyIsADefaultCloneOfMine(prop)) {
							rtn[len++] = prop;
						}
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * Index positions count only this object's own clones, skipping nulls and shared defaults, so
	 * they do not match d_defaultList positions.
	 */
	@UsedByReflection
	public Property getDefaultProperty(int index) {
		// find the valid default property at index
		if (d_defaultList != null) {
			int idx = 0;
			for (Property p : d_defaultList) {
				if (p != null && propertyIsADefaultCloneOfMine(p)){
					if (idx == index) return p;
					idx++;
				}
			}
		}
		return null;
	}

	@UsedByReflection
	public int getDefaultPropertyCount() {
		int count = 0;
		if (d_defaultList != null) {
			for (Property p : d_defaultList) {
				if (p != null && propertyIsADefaultCloneOfMine(p)) {
					count++;
					}
				}
			}
		return count;
	}

	/**
	 * Returns -1 when the value is not one of this object's own clones.
	 */
	@UsedByReflection
	public int indexOfDefaultProperty(Property aValue) {
		// find the index of the value among the valid default properties
		if (d_defaultList != null) {
			int idx = 0;
			for (Property p : d_defaultList) {
				if (p != null && propertyIsADefaultCloneOfMine(p)){
					if (p.equals(aValue)) return idx;
					idx++;
				}
			}
		}
		return -1;
	}

	/**
	 * This is the same as addProperty but fires no inserted notification, so listeners are not
	 * told of the change.
	 */
	public void addPropertyWithoutNotification(Property aValue) {
		 if (aValue == null) {
			   throw new IllegalArgumentException("Cannot add a null value to a list");
		 }
		 _property.add(aValue);
		 aValue.setContainingObject(this, "Property");
		 setChildState(aValue);
	}

	// DefaultProperties cannot be explicitly changed.
	@UsedByReflection
	public void addDefaultProperty(Property aValue, ConfigUpdater originator) {
		throw new UnsupportedOperationException("DefaultProperties cannot be explicitly changed");
	}
	@UsedByReflection
	public void addDefaultProperty(int index, Property aValue, ConfigUpdater originator) {
		throw new UnsupportedOperationException("DefaultProperties cannot be explicitly changed");
	}
	@UsedByReflection
	public void removeDefaultProperty(int index, ConfigUpdater originator) {
		throw new UnsupportedOperationException("DefaultProperties cannot be explicitly changed");
	}
	@UsedByReflection
	public void removeDefaultProperty(Property target, ConfigUpdater originator) {
		throw new UnsupportedOperationException("DefaultProperties cannot be explicitly changed");
	}
	@UsedByReflection
	public void setDefaultProperty(int index, Property aValue, ConfigUpdater originator) {
		throw new UnsupportedOperationException("DefaultProperties cannot be explicitly changed");
	}
	@UsedByReflection
	public void replaceDefaultProperty(Property oldValue, Property newValue, ConfigUpdater originator) {
		throw new UnsupportedOperationException("DefaultProperties cannot be explicitly changed");
	}
	@UsedByReflection
	public void resequenceDefaultProperty(int oldIndex, int newIndex, ConfigUpdater originator) {
		throw new UnsupportedOperationException("DefaultProperties cannot be explicitly changed");
	}

	protected void buildDesignTime2PostChildren() {
		buildPropertySet2();
	}

	/**
	 * After this, dgetPropertySet returns the empty set until a set is made again.
	 */
	protected void unbuildDesignTime() {
		clearMyPropertySet();
		d_propertySet = null;
		d_propertySetMade = false;
		d_defaultInvocation = null;
	}

	protected void buildRunTime() throws ConfigFileStructureException, ConfigFileContentException {
		super.buildRunTime();
		// Building the map here makes sure it is set up at run time; it is empty when there are no
		// definitions.
		dgetPropertiesMap();  // make sure map set up at run-time
	}

	// the definitions may change, so even if we've made a property set, we have to make it again.
	protected void makePropertySet(SmartReference beanRef) {
		makePropertySet(new SmartReference[] {beanRef}, new PropertyValueSet[0]);
	}

	protected void makePropertySet(PropertyDefinitionSet pdefSet) {
		makePropertySet(new PropertyDefinitionSet[] {pdefSet}, null);
	}

	protected void makePropertySet(SmartReference[] beanRef) {
		makePropertySet(beanRef,new PropertyValueSet[0]);
	}

	protected void makePropertySet(SmartReference beanRef, PropertyValueSet defaultInvocation) {
		makePropertySet(new SmartReference[] {beanRef},new PropertyValueSet[] {defaultInvocation});
	}

	protected void makePropertySet(SmartReference[] beanRef, PropertyValueSet defaultInvocation) {
		makePropertySet(beanRef,new PropertyValueSet[] {defaultInvocation});
	}

	/**
	 * Only non-null references are resolved; their referents are cast to TBeanInfo and must have
	 * all references instantiated before their definitions are read.
	 */
	protected void makePropertySet(SmartReference[] beanRef, PropertyValueSet[] defaultInvocation) {
		PropertyDefinitionSet[] definition = new PropertyDefinitionSet[beanRef.length];
		for(int i = 0;i<beanRef.length;i++) {
			 if (beanRef[i] != null) {
				  definition[i] = (TBeanInfo)beanRef[i].getObject();
					if (definition[i] != null) definition[i].instantiateAllReferences();
			 }
		}
		makePropertySet(definition,defaultInvocation);
	}

	protected void makeEmptyPropertySet() {
		makePropertySet(new PropertyDefinitionSet[0],null);
	}

	/**
	 * This rebuilds every derived array from the definitions, defaults and _property; the actual
	 * indices stay valid only while _property is not changed elsewhere.
	 */
	protected void makePropertySet(PropertyDefinitionSet[] definition,
			                           PropertyValueSet[] defaultInvocation){
		Object bdtInitiationObject = getBdtInitiationObject();
		OriginalEvent originalEvent = null;
		if (bdtInitiationObject instanceof RefereeChangedEvent) {
			RefereeChangedEvent rce = (RefereeChangedEvent)bdtInitiationObject;
			originalEvent = rce.originalEvent;
		} else if (bdtInitiationObject instanceof OriginalEvent) {
			originalEvent = (OriginalEvent)bdtInitiationObject;
		}
		// we are remaking the set because the referent has changed, but is the referent an original event tbeaninfo?
		// if so, then this family of bdts will have been remade.

		OrderedMap previousDefinitions;
		// When the event that started this rebuild came from a TBeanInfo config file, the previous
		// definitions are discarded, so the comparison below always treats the result as a new set
		// and a fresh MyPropertySet is created.
		if (originalEvent != null && originalEvent.sourceConfigFile().getObject() instanceof TBeanInfo) {
			previousDefinitions = null;
		} else {
			previousDefinitions = d_definitionList;
		}
		// Clearing first calls finished() on the default clones this object owns before their
		// array is dropped, so they leave the tree before new ones are made.
		clearMyPropertySet();
		// This is stored before the lists are built so that setPropertyDefinitions can later
		// rebuild with the same default invocations.
		d_defaultInvocation = defaultInvocation;


		buildDefinitionList(definition);

		// No definition set contributed a usable definition; the set is marked made but is empty,
		// and dgetPropertiesMap returns the empty map.
		if (d_definitionList == null) {
			d_propertySet = PropertySet.EMPTY_SET;
			d_propertySetMade = true;
			return;
			}

		int size = d_definitionList.size(); // same size as the java.util.List
		d_defaultList = new Property[size];  // may contain nulls at some indexes, but same length as java.util.list
		d_actualList = new int[size]; // parallel array to java.util.List
		d_isFixed = new boolean[size];
		d_showInGui = new boolean[size];

		// The fixed and GUI flags are indexed like d_definitionList, so index i means the same
		// definition in every parallel array.
		for (int i=0; i<size; i++) {
			d_isFixed[i] = ((PropertyDefinition)d_definitionList.get(i)).getFixedProperty() != null;
			d_showInGui[i] = ((PropertyDefinition)d_definitionList.get(i)).showInGui();
			}

		// Defaults must be built before actuals, and both before the properties map below, because
		// getEffectiveProperty falls back to d_defaultList when no actual exists.
		buildDefaultsList(defaultInvocation);
		buildActuals();

		boolean newSet;
		// The old MyPropertySet is kept only when the definition count is unchanged and every
		// definition is the identical object at the same index; any other case replaces it.
		if (previousDefinitions != null && previousDefinitions.size() == size) {
			newSet = false; // because there are, at least, the same number of definitions, then
				  // they are the same set as before, unless a definition has actually changed (by reference)
				 // so check if any have changed.
				 for (int i=0; i<size; i++) {
					 if (d_definitionList.get(i) !=  previousDefinitions.get(i)) {
						newSet = true;
						break;
					}
				}
			} else {
				newSet = true;  // no previous definitions, so it must be a new set
		}

		if (newSet) {
				// MyPropertySet reads the outer arrays directly, so even a reused instance sees
				// the arrays rebuilt above.
				d_propertySet =  new MyPropertySet();
		}

		// rebuild the map of property names to effective values
		d_propertiesMap = new HashMap(size);
		for (int i=0; i<size; i++) {
			Property p = d_propertySet.getEffectiveProperty(i);
			String name = ((PropertyDefinition)d_definitionList.get(i)).getName().toString();
			if (p != null) {
			d_propertiesMap.put(name, p.getValue());
			}
		}

		d_propertySetMade = true;

		}

		/**
		 * Definitions are merged across all sets by name. A later set replaces an earlier
		 * definition of the same name unless the types differ, which is logged and ignored, or
		 * unless the existing one is fixed while the new one is not, mandatory while the new one
		 * is optional, or not applicable.
		 */
		private void buildDefinitionList(PropertyDefinitionSet[] definition){
		for(PropertyDefinitionSet definitionSet : definition) {
			if (definitionSet != null) {
				int definitionPropertyCount = definitionSet.getPropertyDefinitionCount();
				for (int j=0; j<definitionPropertyCount; j++) {
					// The map is created lazily, so it stays null when every set is null or empty,
					// which is how makePropertySet detects that there are no definitions.
					if (d_definitionList == null) {
						d_definitionList = new OrderedMap(definitionPropertyCount);
					}
					PropertyDefinition propertyDef = definitionSet.getPropertyDefinition(j);
					// Definitions that are in error, or whose children are, are skipped entirely
					// and never appear in the list.
					if (!propertyDef.isInError() && !propertyDef.isChildInError()) {
						Name name = propertyDef.getName();
						Name type = propertyDef.getType();
						PropertyDefinition existing = (PropertyDefinition)d_definitionList.get(name.toString());
						if (existing != null) {
							if (!existing.getType().strequals(type)) {
								logError(propertyDef, definitionSet, "is incompatible with property of same name with type " + existing.getType());
								continue; // existing def wins
							} else {
								// mandatory/optional
								if ((existing.getFixedProperty() != null && propertyDef.getFixedProperty() == null) ||
									  (!existing.getOptional() && propertyDef.getOptional()) ||
									  existing.getNotApplicable()) {
									continue; // existing def wins
								}
							}
						}
						d_definitionList.put(name.toString(), propertyDef);
				}// if not in error
			} // for each definition
		} // if not null
		} // next definition set
		}

		/**
		 * The first pass takes each applicable definition's default, or failing that its fixed
		 * property. It shares the value when the editor allows it, otherwise it clones it so it is
		 * not written out unless the user changes it. The second pass lets later default
		 * invocations overwrite earlier ones and the definition defaults.
		 */
		private void buildDefaultsList(PropertyValueSet[] defaultInvocation){
		int size = d_definitionList.size(); // same size as the java.util.List
		for (int i=0; i<size; i++) {
			PropertyDefinition propertyDef = (PropertyDefinition)d_definitionList.get(i);
			if (!propertyDef.getNotApplicable()) {
				Property defaultP = propertyDef.getDefaultProperty();
				if (defaultP == null) {
					defaultP = propertyDef.getFixedProperty();
				}
				if (defaultP != null){
					// A default without an editor leaves its slot null.
					if (propertyDef.getEditor() != null) {
					if (propertyDef.getEditor().valuesAreShareable()) {
					  d_defaultList[i] = defaultP;
					} else {
						d_defaultList[i] = cloneProperty(defaultP, i); // don't write out properties unless changed by user
					}
				}
			}
			}
		}
			if (defaultInvocation != null) {
				for (PropertyValueSet aDefaultInvocation : defaultInvocation) {
					if (aDefaultInvocation != null) {
						PropertySet defaultInvocationSet = aDefaultInvocation.dgetPropertySet();
						int count = defaultInvocationSet.size();
						// use the *effective* property in the referred-to to fill the default at each compatible index
						for (int j = 0; j < count; j++) {
							Property p = defaultInvocationSet.getEffectiveProperty(j);
							if (p != null) {
								PropertyDefinition pdef = defaultInvocationSet.getPropertyDefinition(j);
								String pName = pdef.getName().toString();
								PropertyDefinition myPdef = (PropertyDefinition) d_definitionList.get(pName);
								if (myPdef != null && !myPdef.getNotApplicable()) {
									if (myPdef.getType().strequals(pdef.getType())) {
										if (p.getValue() != "- Please Specify -"){
											if (myPdef.getFixedProperty() == null) {
												// this means that a property formally in definition also won't appear as a default
												if (!p.isFromPropertyDefinition()) {
													PropertyEditor myEditor = myPdef.getEditor();
													// The index is looked up in this object's list, not
													// the referred-to set's, because the two lists may
													// order definitions differently.
													int index = d_definitionList.getIndexOf(myPdef);
													if (myEditor != null && myEditor.valuesAreShareable()) {
														d_defaultList[index] = p;
													} else {
														d_defaultList[index] = cloneProperty(p, index); // don't write out properties unless changed by user
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

	}

	/**
	 * Every actual property is first marked not obsolete, then marked obsolete when its name has
	 * no definition, the definition is not applicable or fixed, or the types differ and at least
	 * one editor is not simple. d_actualList keeps -1 for definitions without a usable actual.
	 */
	private void buildActuals(){
		Arrays.fill(d_actualList,-1);
		int actualCount = getPropertyCount();
		for (int i=0; i<actualCount; i++) {
			Property p = getProperty(i);
			p.setObsolete(false);
			int index = d_definitionList.getIndexOfKey(p.getName().toString()); // because keys are all Strings
			if (index == -1){
				p.setObsolete(true);
			} else {
				PropertyDefinition pdef = (PropertyDefinition)d_definitionList.get(index);
				if (!pdef.getNotApplicable() && ! pdef.getFixed()) {
					if (!pdef.getType().strequals(p.getType())) {
						// a type clash is resolved only if both editors are simple editors
						PropertyEditor edOfPDef = null;
						try {
							edOfPDef = PropertyEditorManager.getUtilityEditor(pdef.getType().toString());
						} catch (Factory.FactoryFailureException e) {
							TransformerEnv.displayException(e);
						}
						// With two simple editors the stored type is converted in place to the
						// definition's type, so the property stays usable.
						if (p.getEditor() instanceof SimplePropertyEditor && edOfPDef instanceof SimplePropertyEditor) {
							p.transmuteType(pdef.getType());
						} else {
							p.setObsolete(true);
						}
					}
				} else {
					p.setObsolete(true);
				}
				if (!p.isObsolete()) d_actualList[index] = i;
			}
			// Obsolete properties have their context error cleared and are made usable, so a stale
			// definition does not leave an error on a value that is no longer used.
			if (p.isObsolete()) {
				p.clearContextError();
				p.setUsable();
			}

		}

	}

	protected boolean isPropertySetMade() {
		return d_propertySetMade;
	}


	/**
	 * Before a set is made, callers get the shared empty set rather than null.
	 */
	public PropertySet dgetPropertySet() {
		if (d_propertySetMade) {
		 return d_propertySet;
		} else {
			return PropertySet.EMPTY_SET;
		}
	}

	public Map dgetPropertiesMap() {
		if (d_definitionList == null) return Collections.EMPTY_MAP;
		return d_propertiesMap;
	}

	/**
	 * Only definitions without an actual are checked. A placeholder for a missing mandatory
	 * property takes priority over the default, and errors on this object's own default clones are
	 * not reported.
	 */
	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
		if (d_definitionList == null) return;
		// scan through all the definitions report errors for any missing or default value without an actual
		int size = d_definitionList.size(); // same size as the java.util.List
		for (int i=0; i<size; i++) {
			if (d_actualList[i] == -1) {
				String sayIfDefault = "";
				Property p;
				if (d_missingProperty != null && d_missingProperty[i] != null) {
					p = d_missingProperty[i];
				} else {
					p = d_defaultList[i];
					sayIfDefault = "default ";
				}
				if (p != null && !p.isValid()) {
					if (! propertyIsADefaultCloneOfMine(p)) {
						recursion.appendErrorMessage("error in " + sayIfDefault + "value of property " + ((PropertyDefinition)d_definitionList.get(i)).getName() + " : " + p.getValidationMessage());
					}
				}
			}
		}
	}

	protected boolean autoValidateIncompleteness() {
		return true;
	}
	
	/**
	 * The current default is replaced by a fresh clone. The old one is finished first if this
	 * object owned it, and the new clone gets editor context for definition index i.
	 */
	Property cloneDefaultValue(int i) {
		Property oldP = d_defaultList[i];
		if (oldP == null) return null;
		if (propertyIsADefaultCloneOfMine(oldP)) oldP.finished();
		Property newP = cloneProperty(oldP, i);
		PropertyDefinition pdef = (PropertyDefinition) d_definitionList.get(i);
		PropertyEditor ed = newP.getEditor();
		ed.addContextToValue(newP, pdef, this, i);
		d_defaultList[i] = newP;
		return newP;
	}

	/**
	 * The clone takes the definition's name rather than the source's, is attached under the
	 * virtual "DefaultProperty" field, and is flagged virtual, so getNestedObjects and the
	 * DefaultProperty accessors treat it as owned here.
	 */
	private Property cloneProperty(Property defaultP, int index){
		if (defaultP == null) return null;
		Property pClone = (Property)defaultP.cloneSelf(); // but containing object is lost
		String pName = ((PropertyDefinition)d_definitionList.get(index)).getName().toString();
		pClone.setName(new Name(pName), null);  // the definition's key name wins
		pClone.setContainingObject(this, "DefaultProperty");
		pClone.setVirtual(true, defaultP.isFromPropertyDefinition());
		setChildState(pClone);
		return pClone;
	}

	/**
	 * All three tests are needed. A shared default belongs to another object, and a virtual
	 * property under another field name is not a default clone.
	 */
	private boolean propertyIsADefaultCloneOfMine(Property property) {
		return property.getContainingObject() == this && property.isVirtual() &&
		"DefaultProperty".equals(property.getXmlConfigName()); // check in case somehow one was made to be virtual, but which is not
	} // really a default clone of mine

	private void logError(PropertyDefinition pd, PropertyDefinitionSet pdSet, String errorMsg) {
		Name name = pd.getName();
		Name type = pd.getType();
		String cfPath = "";
		if (pdSet != null && pdSet.getConfigFile() != null) {
			cfPath = " defined in file " + pdSet.getConfigFile().getName();
		} else if (pd.getConfigFile() != null) {
			cfPath = " defined in file " + pd.getConfigFile().getName();
		}
		TransformerEnv.printError("Property named " + name + " of type " + type +  cfPath + " " + errorMsg);
	}

	/**
	 * Non-error new definitions are compared in order against the current list by their serialized
	 * XML; the set is remade and revalidated only on a count or content difference. It returns
	 * true when it rebuilt.
	 */
	boolean setPropertyDefinitions(PropertyDefinitionSet newDefinitions) {
		// d_defaultInvocation and the current list are only meaningful after a set has been made.
		if (!d_propertySetMade) throw new IllegalStateException("setPropertyDefinition called when property set not made");
		// only remake the property set if the non-error definitions differ from the current ones
		int newDefs = 0;
		for (int i=0; i<newDefinitions.getPropertyDefinitionCount(); i++) {
			PropertyDefinition newDef = newDefinitions.getPropertyDefinition(i);
			if (!newDef.isInError() && !newDef.isChildInError()) newDefs++;
		}

		boolean isRealChange = false;
		if (d_definitionList == null) {
			isRealChange = newDefs > 0; // no current definitions, so any valid new one is a real change
		} else if (newDefs != d_definitionList.size()) {
			isRealChange = true;
		} else {
			int oldDefs = 0;
			for (int i=0; i<newDefinitions.getPropertyDefinitionCount(); i++) {
				PropertyDefinition newDef = newDefinitions.getPropertyDefinition(i);
				if (!newDef.isInError() && !newDef.isChildInError()) {
					PropertyDefinition oldDef = (PropertyDefinition)d_definitionList.get(oldDefs++);
					String oldS = oldDef.writeXML("s");
					String newS = newDef.writeXML("s");
					if (!oldS.equals(newS)) {
						isRealChange = true;
						break;
					}
				}
			}
		}

		if (isRealChange) {
			makePropertySet(new PropertyDefinitionSet[] {newDefinitions}, d_defaultInvocation);
			buildPropertySet2();
			return true;
		} else {
			return false;
		}
	}



	private void clearMyPropertySet(){
		finishedWithDefaults();
		d_actualList = null;
		d_defaultList = null;
		d_definitionList = null;
		d_isFixed = null;
		d_missingProperty = null;
		d_propertiesMap = null;
		d_showInGui = null;
	}

	private void finishedWithDefaults(){ // tell the defaults they're going to be removed from the tree
		if (d_defaultList != null){
		for (int i=d_defaultList.length-1; i>=0; i--) {
			if (d_defaultList[i] != null && propertyIsADefaultCloneOfMine(d_defaultList[i])) {
				d_defaultList[i].finished();
			}
		}
	}
	}

	/**
	 * For each definition without an effective value that is mandatory, a "- Please Specify -"
	 * placeholder is created. It is held only in d_missingProperty, so it is reported and shown
	 * without being added to the written list. Local values have their errors reset and context
	 * reattached; an invalid value owned elsewhere only raises the content-error flag.
	 */
	private void buildPropertySet2() {
		boolean hasSpecificProblems = false;
		if ( d_definitionList != null) {
			boolean validateCompleteness = autoValidateIncompleteness();
			int size = d_definitionList.size(); // same size as the java.util.List
			for (int i=0; i<size; i++) {
				// Placeholders from an earlier pass are cleared so that a value supplied since
				// then replaces them.
				if (d_missingProperty != null) d_missingProperty[i] = null;
				PropertyDefinition pd = (PropertyDefinition)d_definitionList.get(i);
				// The effective property is an actual, then a missing placeholder, then a default,
				// as resolved in MyPropertySet.
				Property p = d_propertySet.getEffectiveProperty(i);
				if (p == null) {
					// no value, so make a placeholder if the property is mandatory
					if (pd.isMandatory() && validateCompleteness ) {
						p = new Property();
						p.setName(pd.getName(), null);
						try {
							p.setType(pd.getType(), null);
						} catch (ConfigDecodableDecoder.IllegalFieldValue ifv) {
							p.setUnusable(ifv.getMessage());
						}
						p.setValue("- Please Specify -", null);
						p.setContextError("No value has been supplied for mandatory property " + p.getName());
						if (d_missingProperty == null) { // don't initialise eagerly
							d_missingProperty = new Property[size];
						}
						d_missingProperty[i] = p;
						hasSpecificProblems = true;
					}
				} else {
					boolean isLocal = p.getContainingObject() == this;
					if (isLocal) {
						p.clearContextError();
						p.setUsable();
						if (p.isValid()) {
							p.getEditor().addContextToValue(p, pd, this, i);
							}
						p.resetChildErrorFlags();
					} else {
						if (!p.isValid()) hasSpecificProblems = true;
					}
				}
			}
		}
		resetChildErrorFlags();
		setHasNonPrimitiveContentError(hasSpecificProblems);
	}

	/**
	 * Returns true only when a mandatory definition of the referenced bean also exists in this set
	 * and has no effective value. Names absent from this set are not counted.
	 */
	protected boolean propertySetHasMissingProperties(SmartReference tbeanReference) {
		if (  tbeanReference == null || tbeanReference.getObject() == null) return false;
		PropertyDefinitionSet pds = (PropertyDefinitionSet)tbeanReference.getObject();
		pds.instantiateAllReferences();
		PropertySet ps = dgetPropertySet();
		for (int i=0; i<pds.getPropertyDefinitionCount(); i++) {
			PropertyDefinition pd = pds.getPropertyDefinition(i);
			// A definition actually named with the placeholder text is excluded from the mandatory
			// check.
			if (pd.isMandatory () && !pd.getName().strequals("- Please Specify -")) {
				int idx = ps.indexForName(pd.getName().toString());
				if (idx != -1) {
					Property p = ps.getEffectiveProperty(idx);
					if (p == null) return true;
				}
			}
		}
		return false;
	}



	private class MyPropertySet implements PropertySet {

		public int size() {
		 if (d_propertySetMade) {
			return PropertyValueSet.this.d_definitionList.size();
		 } else {
			 return 0;
		 }
		}

		public PropertyDefinition getPropertyDefinition(int idx){
		return (PropertyDefinition)PropertyValueSet.this.d_definitionList.get(idx);
	}

		public Property getDefaultProperty(int idx){
		return PropertyValueSet.this.d_defaultList[idx];
		}

		/**
		 * Without an actual, a missing-mandatory placeholder is returned, so it counts as the
		 * actual value.
		 */
		public Property getActualProperty(int idx){
			int indexOfExistingActual = PropertyValueSet.this.d_actualList[idx];
			if (indexOfExistingActual != -1) {
				return PropertyValueSet.this.getProperty(indexOfExistingActual);
			} else {
				if (d_missingProperty != null) {
					return d_missingProperty[idx];
				} else {
					return null;
				}
			}
		}

		public Property getEffectiveProperty(int idx){
		Property valueToUse = getActualProperty(idx);
		if (valueToUse == null) {   // for getting the effective value - if set, else default
			valueToUse = getDefaultProperty(idx);
		}
		return valueToUse;
	}

		public boolean isFixed(int idx){
		return PropertyValueSet.this.d_isFixed[idx];
		}
		public boolean showInGui(int idx){
		return PropertyValueSet.this.d_showInGui[idx];
		}
		public boolean anyNonFixed(){
		for (boolean isFixed : PropertyValueSet.this.d_isFixed) {
			if (!isFixed) {
				return true;
			}
			}
		return false;
	}
		public int indexForName(String name){
		return PropertyValueSet.this.d_definitionList.getIndexOfKey(name); // because keys are all Strings

	}

		public void setActualValue(int idx, Object actualValue, ConfigUpdater originator){
			setActualValue ((( PropertyDefinition)PropertyValueSet.this.d_definitionList.get(idx)).getName(),actualValue,originator);
	}

	/**
	 * A null value deletes an existing actual and does nothing when none exists. Otherwise the
	 * actual is changed in place or a new Property is added with notification. Fixed and
	 * not-applicable definitions are rejected.
	 */
	public void setActualValue(Name name, Object actualValue, ConfigUpdater originator){
		PropertyDefinition pdef = (PropertyDefinition)PropertyValueSet.this.d_definitionList.get(name.toString()); // because keys are all Strings
		if (pdef == null) {
			throw new IllegalArgumentException("unrecognised property name '"+name+"'");
		}
		if (pdef.getFixedProperty() != null) {
			throw new IllegalStateException("Cannot change the value of a fixed property");
		}
		if (pdef.getNotApplicable()) {
			throw new IllegalStateException("Cannot change the value of a not-applicable property");
		}
			int indexOfDefinition = PropertyValueSet.this.d_definitionList.getIndexOfKey(name.toString());
			int indexOfExistingActual = PropertyValueSet.this.d_actualList[indexOfDefinition];
			if (indexOfExistingActual == -1) {
					// add
				if (actualValue != null) {
					Property p = new Property();
					p.setName(name, originator);
					p.setType(pdef.getType(), originator);
					p.setValue(actualValue, originator);
					PropertyValueSet.this.addProperty(p, originator);
				}
			} else {
				if (actualValue != null) {
					// change
					Property p = PropertyValueSet.this.getProperty(indexOfExistingActual);
					p.setValue(actualValue, originator);
				} else {
					// delete
					PropertyValueSet.this.removeProperty(indexOfExistingActual, originator);
				}
			}
		}

		public ConfigObject getContextObject() {
		return PropertyValueSet.this;
	}

	}

}
