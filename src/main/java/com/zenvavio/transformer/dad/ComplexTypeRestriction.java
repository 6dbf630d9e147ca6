/*
 * Keeps an ordered list of ChildRestriction objects and a variant flag, and reports every list or
 * flag change through ConfigObject's notifications after attaching the child to this object. XML
 * field descriptors are built once, on first use, through a static holder class. At design time
 * buildRestriction resolves the containing NamedType's referenced type and indexes the
 * restrictions by child path. It wraps the referee's complex content in two
 * ComplexContentRestriction views, one from the component view tree and one from the mapping view
 * tree, and hands both to NonXsdShadow.walkTree; restrictions left without a shadow are then
 * marked unmatched. buildRunTime and dgetComplexContent read the views that this build produced.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a list of ChildRestrictions describing how a restricting NamedType
 * differs from the type it restricts.
 * 
 */
public class ComplexTypeRestriction extends ConfigObject {

	// Fields
	/**
	 * Specialization information for DadNodes with children
	 */
	private java.util.List<ChildRestriction> _childRestriction;
	/**
	 * Written as an optional xs:boolean attribute; init resets it to false.
	 */
	private boolean _variant;

	// Field Accessors
	public ChildRestriction getChildRestriction(final int index) {
		// ArrayList.get throws IndexOutOfBoundsException for an index outside 0..size-1; the
		// remove and set methods rely on this to reject a bad index before they change anything.
		return _childRestriction.get(index);
	}

	public int getChildRestrictionCount() {
		return _childRestriction.size();
	}

	public int indexOfChildRestriction(final ChildRestriction aValue) {
		return _childRestriction.indexOf(aValue);
	}

	public void addChildRestriction(final ChildRestriction aValue, final ConfigUpdater originator) {
		if (aValue == null) {
			throw new IllegalArgumentException("Cannot add a null value to a list");
		}
		_childRestriction.add(aValue);
		aValue.setContainingObject(this, "ChildRestriction");
		setChildState(aValue);
		// The event fires after the append, so count - 1 is the new position: adding to a list of
		// 2 reports index 2.
		fireInsertedNotification("ChildRestriction", getChildRestrictionCount() - 1, aValue, originator);
	}

	public void addChildRestriction(final int index, final ChildRestriction aValue, final ConfigUpdater originator) {
		if (aValue == null) {
			throw new IllegalArgumentException("Cannot add a null value to a list");
		}
		// The index must lie in 0..size; ArrayList throws before the child is attached or any
		// event fires.
		_childRestriction.add(index, aValue);
		aValue.setContainingObject(this, "ChildRestriction");
		setChildState(aValue);
		fireInsertedNotification("ChildRestriction", index, aValue, originator);
	}

	public void removeChildRestriction(final int index, final ConfigUpdater originator) {
		final ChildRestriction target = getChildRestriction(index);
		if (target != null) {
			// The old child is finished before it leaves the list, and the deletion event carries
			// the removed object and its former index.
			target.finished();
		}
		_childRestriction.remove(index);
		if (target != null) {
			fireDeletedNotification("ChildRestriction", index, target, originator);
		}
	}

	public void removeChildRestriction(final ChildRestriction target, final ConfigUpdater originator) {
		// indexOf uses equals and finds the first match, so only the first occurrence of an equal
		// value is removed.
		final int index = _childRestriction.indexOf(target);
		if (index == -1) {
			throw new IllegalArgumentException("target object not present");
		}
		removeChildRestriction(index, originator);
	}

	public void setChildRestriction(final int index, final ChildRestriction aValue, final ConfigUpdater originator) {
		if (aValue == null) {
			throw new IllegalArgumentException("Cannot set a null value in a list");
		}
		final ChildRestriction target = getChildRestriction(index);
		if (target != null) {
			// The replaced child is finished before the new one is attached; the change event
			// carries both the old and the new value.
			target.finished();
		}
		_childRestriction.set(index, aValue);
		aValue.setContainingObject(this, "ChildRestriction");
		setChildState(aValue);
		fireChangedNotification("ChildRestriction", index, target, aValue, originator);
	}

	public void replaceChildRestriction(final ChildRestriction oldValue, final ChildRestriction newValue,
			final ConfigUpdater originator) {
		if (newValue == null) {
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		}
		final int index = _childRestriction.indexOf(oldValue);
		if (index == -1) {
			throw new IllegalArgumentException("target object not present");
		}
		setChildRestriction(index, newValue, originator);
	}

	public void resequenceChildRestriction(final int oldIndex, final int newIndex, final ConfigUpdater originator) {
		// newIndex counts positions in the list after the removal: moving 0 to 2 in [a,b,c] gives
		// [b,c,a]. The same object is passed as old and new value, and its containment is left
		// unchanged.
		final ChildRestriction oldValue = _childRestriction.remove(oldIndex);
		_childRestriction.add(newIndex, oldValue);
		fireResequencedNotification("ChildRestriction", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	public boolean getVariant() {
		return _variant;
	}

	public void setVariant(final boolean aValue, final ConfigUpdater originator) {
		final boolean oldValue = getVariant();
		_variant = aValue;
		// Index -1 marks a scalar field rather than a list position; both values are boxed for the
		// event.
		fireChangedNotification("variant", -1, Boolean.valueOf(oldValue), Boolean.valueOf(aValue), originator);
	}

	// Methods, XMLDecodable
	@Override
	public void init() {
		// Every accessor assumes this list is non-null, so init must run before any other call.
		_childRestriction = new ArrayList<ChildRestriction>();
		_variant = false;
	}

	@Override
	protected void endConstructionImpl(final ConfigDecodableDecoder decoder, final ConfigDecodable parent)
			throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		// The superclass handles inherited fields first; only this class's local descriptors,
		// starting at their offset, are applied here.
		ConfigObject.endConstruction(ComplexTypeRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptors(), ComplexTypeRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptorsOffset(), false, this);
	}

	/**
	 * The JVM builds DESCRIPTORS_CONTAINER the first time this holder class is used; the null
	 * second argument means no parent descriptors are inherited.
	 */
	private static class ComplexTypeRestrictionDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				ComplexTypeRestriction.class, null, makeComplexTypeRestrictionDescriptors(), null);
	}

	private static java.util.Collection<XMLFieldDescriptor> makeComplexTypeRestrictionDescriptors() {
		final java.util.List<XMLFieldDescriptor> descriptorsList = new java.util.ArrayList<XMLFieldDescriptor>();

		descriptorsList.add(new XMLFieldDescriptor("ChildRestriction", "tmd:ChildRestriction", XMLFieldDescriptor.ELEMENT_REP, 0, -1));

		descriptorsList.add(new XMLFieldDescriptor("variant", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));

		return descriptorsList;
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getComplexTypeRestrictionDescriptors();
	}

	protected static OrderedXMLFieldDescriptors getComplexTypeRestrictionDescriptors() {
		return ComplexTypeRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	// Methods - Nested objects
	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		Object list = super.getFieldValuesOfTypeNested();
		if (_childRestriction.size() > 0) {
			list = LazyList.add(list, _childRestriction);
		}
		final int size = LazyList.size(list);
		if (size == 0) {
			return EMPTY_NESTEDOBJ_ARRAY;
		}
		if (list instanceof ConfigObject[]) {
			return (ConfigObject[]) list;
		} else {
			final ConfigObject[] array = new ConfigObject[size];
			for (int i = 0; i < size; i++) {
				array[i] = (ConfigObject) LazyList.get(list, i);
			}
			return array;
		}
	}

	// Methods

	private static final Logger LOGGER = LoggerFactory
			.getLogger(NonXsdShadow.class);

	/**
	 * Restriction view over the referee's component view tree; stays null until a build finds
	 * complex content, and is reused across builds with only its underlying content replaced.
	 */
	private ComplexContentRestriction d_complex;
	/**
	 * Companion view over the mapping view tree; dgetComplexContent(true) returns this one.
	 */
	private ComplexContentRestriction d_complexHideProhibited;

	@Override
	protected void unbuildDesignTime() {
		// Dropping both views makes the next buildRestriction create new ones.
		d_complex = null;
		d_complexHideProhibited = null;
	}

	protected void buildRestriction() {
		// Get the containing NamedType and the type it refers to
		final NamedType nt = (NamedType) getContainingObject();
		// Requires the containing object to be a NamedType whose type reference resolves to a
		// NamedComponentType; the casts throw ClassCastException otherwise.
		final NamedComponentType referee = (NamedComponentType) nt.getTypeReference().getObject();

		// Prepare for the Restriction
		final TypeSpecification refereeTypeSpec = referee.getDefinedTypeSpecification();
		final boolean requiresRestriction = referee.getRequiresRestriction();
		// Counted before the walk; both unmatched passes visit only indices below this count.
		final int restrictionCount = _childRestriction.size();

		LOGGER.trace("Building Restriction for " + ComponentDefinition.getDadNode(this).getName() + " in file "
				+ getRootObject().getName() + " referee is " + referee.getName());

		final ComplexContentInterface baseComplexContent = refereeTypeSpec.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
		if (baseComplexContent != null) {

			// Build structures for faster access
			final HashMap<String, ChildRestriction> restrictionsForPathMap = new HashMap<String, ChildRestriction>();
			for (final ChildRestriction cr : _childRestriction) {
				final ChildRestriction dupl = restrictionsForPathMap.get(cr.getChildPath());
				// When a path appears twice, a restricting entry wins over a non-restricting one:
				// for [A restricting "x", B not restricting "x"] the map keeps A and nothing is
				// logged. Two restricting entries keep the first and log an error.
				if ((dupl == null) || dupl.isNotRestricting()) {
					restrictionsForPathMap.put(cr.getChildPath(), cr);
				} else if (!cr.isNotRestricting()) {
					final ConfigFile cf = getDefiningConfigFile();
					LOGGER.error("Duplicate ChildRestrictions for " + cr.getChildPath()
							+ (cf == null ? "" : " in " + cf.getName()));
				}
				// Every entry, including duplicates left out of the map, is reset, so the later
				// check sees only shadows set by this walk.
				cr.setUnmatched(false);
				// Remove existing shadow (if any)
				cr.setShadow(null);
			}

			// Init the Restriction
			if (d_complex == null) {
				d_complex = new ComplexContentRestriction(nt);
			}
			d_complex.setUnderlying(baseComplexContent);

			// Init the Restriction used for hideProhibited
			{
				if (d_complexHideProhibited == null) {
					d_complexHideProhibited = new ComplexContentRestriction(nt);
				}
				// Always set.
				final ComplexContentInterface c = refereeTypeSpec.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
				// The mapping view content must exist whenever the component view content does.
				if (c == null) {
					throw new NullPointerException("It is invalid to have a null complex content");
				}
				d_complexHideProhibited.setUnderlying(c);
			}

			final HashSet<DadNode> visitedNodes = new HashSet<DadNode>();

			// The walk starts with the referee already in the visited set.
			visitedNodes.add(referee);

			NonXsdShadow.walkTree(visitedNodes, nt, baseComplexContent, d_complex, d_complexHideProhibited, null,
					restrictionsForPathMap, requiresRestriction);

			// If there are any childRestrictions not used set them to unmatched
			for (int i = restrictionCount - 1; i >= 0; i--) {
				final ChildRestriction cr = _childRestriction.get(i);
				// Any entry the walk gave no shadow, such as a duplicate absent from the map, is
				// flagged unmatched.
				if (cr.getShadow() == null) {
					cr.setUnmatched(true);
				}
			}
		} else {
			// The referee has no complex content, so both views are discarded and every
			// restriction is unmatched with its shadow cleared.
			d_complex = null;
			d_complexHideProhibited = null;

			for (int i = restrictionCount - 1; i >= 0; i--) {
				final ChildRestriction cr = _childRestriction.get(i);
				cr.setUnmatched(true);
				// Remove existing shadow (if any)
				cr.setShadow(null);
			}
		}

		// Runs after either branch, since the shadows and flags have changed.
		clearFieldCaches();
	}

	/**
	 * Adds a ChildRestriction without firing an insertion notification.
	 */
	public void addChildRestrictionBackdoor(final ChildRestriction cr) {
		// The same attachment steps as addChildRestriction, but with no null check and no
		// insertion event.
		_childRestriction.add(cr);
		cr.setContainingObject(this, "ChildRestriction");
		setChildState(cr);
	}

	/** Ensures the DOM children of each restricted child are built */
	@Override
	protected void buildRunTime() throws ConfigFileStructureException, ConfigFileContentException {
		// Does nothing before a successful buildRestriction; every child of the view is cast to
		// NonXsdShadow.
		if (d_complex != null) {
			final int count = d_complex.dgetChildCount();
			for (int i = 0; i < count; i++) {
				((NonXsdShadow) d_complex.getChild(i)).ensureDomChildrenBuilt();
			}
		}
	}

	ComplexContentInterface dgetComplexContent(final boolean hideProhibited) {
		// With hideProhibited set, this returns the mapping view, or falls back to d_complex when
		// that view is null; both are null before any build.
		if (hideProhibited) {
			if (d_complexHideProhibited == null) {
				return d_complex;
			} else {
				return d_complexHideProhibited;
			}
		}
		return d_complex;
	}

	NamedType.DeferredResolutionCallback getDeferredResolutionCallback() {
		// Each call makes a new callback, which ignores its argument and reruns buildRestriction
		// on this object.
		return new MyDeferredResolutionCallback();
	}

	class MyDeferredResolutionCallback implements NamedType.DeferredResolutionCallback {
		@Override
		public void callback(final ComponentDefinition cd) {
			buildRestriction();
		}
	}
}
