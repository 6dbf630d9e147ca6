/*
 * Holds one external-object-manager definition read from a config file: a description, a name, a
 * package-list string, five single-valued smart references and an ordered list of
 * simple-object-converter references. Every setter swaps the stored value and fires a change,
 * insert, delete or resequence notification carrying the originator. The names in those
 * notifications match the XML field names declared in the descriptor list. At design time, phase 1
 * registers the five single references as a property set. Phase 2 marks the references usable,
 * checks for errors and turns each reference into a TBean. If nothing is in error it combines
 * those TBeans into an ExternalObjectManager, and unbuilding drops every built object again.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.ClassImporterInfoReference;
import com.zenvavio.transformer.dad.smartreferences.ComponentTypeNamerInfoReference;
import com.zenvavio.transformer.dad.smartreferences.FieldDiscovererInfoReference;
import com.zenvavio.transformer.dad.smartreferences.GroupNamerInfoReference;
import com.zenvavio.transformer.dad.smartreferences.RootObjectFactoryInfoReference;
import com.zenvavio.transformer.dad.smartreferences.SimpleObjectConverterInfoReference;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.transformer.externalobjects.tbeans.ClassImporterTBean;
import com.zenvavio.transformer.externalobjects.tbeans.ComponentTypeNamer;
import com.zenvavio.transformer.externalobjects.tbeans.FieldDiscovererTBean;
import com.zenvavio.transformer.externalobjects.tbeans.GroupNamer;
import com.zenvavio.transformer.externalobjects.tbeans.RootObjectFactoryTBean;
import com.zenvavio.transformer.externalobjects.tbeans.SimpleObjectConverterTBean;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fields prefixed with an underscore hold the configured values; fields prefixed with d_ hold
 * objects derived from them during the design-time build and are reset on each rebuild or unbuild.
 */
public class ExternalObjectManagerDefinition extends PropertyValueSet implements HasDescription, RootObject {

    @Override
    public Description getDescription() {
        return _description;
    }

    @Override
    public void setDescription(Description aValue, ConfigUpdater originator) {
        Description existing = getDescription();
        _description = aValue;
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }

    public FieldDiscovererInfoReference getFieldDiscovererReference() {
        return _fieldDiscovererReference;
    }

    /**
     * The reference must already be owned by this object (checked only when assertions are on).
     * The previous reference is told it is finished before it is replaced. setReferenceState is
     * applied to the new value even when it is null, which is how the field is cleared.
     */
    public void setFieldDiscovererReference(FieldDiscovererInfoReference aValue, ConfigUpdater originator) {
        assert (aValue == null || aValue.getContainingObject() == this);
        FieldDiscovererInfoReference existing = getFieldDiscovererReference();
        if (existing != null) {
            existing.finished();
        }
        _fieldDiscovererReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("FieldDiscoverer", -1, existing, aValue, originator);
    }

    /**
     * A null name clears the field; any other name is wrapped in a new reference owned by this
     * object and goes through the same replace-and-notify path.
     */
    public void setFieldDiscovererReference(String aName, ConfigUpdater originator) {
        FieldDiscovererInfoReference ref = null;
        if (aName != null) {
            ref = new FieldDiscovererInfoReference(this, aName);
        }
        setFieldDiscovererReference(ref, originator);
    }

    public GroupNamerInfoReference getGroupNamerReference() {
        return _groupNamerReference;
    }

    /**
     * Same replace sequence as the field-discoverer setter: assert ownership, finish the old
     * reference, store, set reference state, notify under "GroupNamer".
     */
    public void setGroupNamerReference(GroupNamerInfoReference aValue, ConfigUpdater originator) {
        assert (aValue == null || aValue.getContainingObject() == this);
        GroupNamerInfoReference existing = getGroupNamerReference();
        if (existing != null) {
            existing.finished();
        }
        _groupNamerReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("GroupNamer", -1, existing, aValue, originator);
    }

    public void setGroupNamerReference(String aName, ConfigUpdater originator) {
        GroupNamerInfoReference ref = null;
        if (aName != null) {
            ref = new GroupNamerInfoReference(this, aName);
        }
        setGroupNamerReference(ref, originator);
    }

    public ComponentTypeNamerInfoReference getComponentTypeNamerReference() {
        return _componentTypeNamerReference;
    }

    /**
     * Same replace sequence as the field-discoverer setter, notified under "ComponentTypeNamer".
     */
    public void setComponentTypeNamerReference(ComponentTypeNamerInfoReference aValue, ConfigUpdater originator) {
        assert (aValue == null || aValue.getContainingObject() == this);
        ComponentTypeNamerInfoReference existing = getComponentTypeNamerReference();
        if (existing != null) {
            existing.finished();
        }
        _componentTypeNamerReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("ComponentTypeNamer", -1, existing, aValue, originator);
    }

    public void setComponentTypeNamerReference(String aName, ConfigUpdater originator) {
        ComponentTypeNamerInfoReference ref = null;
        if (aName != null) {
            ref = new ComponentTypeNamerInfoReference(this, aName);
        }
        setComponentTypeNamerReference(ref, originator);
    }

    public RootObjectFactoryInfoReference getRootObjectFactoryReference() {
        return _rootObjectFactoryReference;
    }

    /**
     * Same replace sequence as the field-discoverer setter, notified under "RootObjectFactory".
     */
    public void setRootObjectFactoryReference(RootObjectFactoryInfoReference aValue, ConfigUpdater originator) {
        assert (aValue == null || aValue.getContainingObject() == this);
        RootObjectFactoryInfoReference existing = getRootObjectFactoryReference();
        if (existing != null) {
            existing.finished();
        }
        _rootObjectFactoryReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("RootObjectFactory", -1, existing, aValue, originator);
    }

    public void setRootObjectFactoryReference(String aName, ConfigUpdater originator) {
        RootObjectFactoryInfoReference ref = null;
        if (aName != null) {
            ref = new RootObjectFactoryInfoReference(this, aName);
        }
        setRootObjectFactoryReference(ref, originator);
    }

    public ClassImporterInfoReference getClassImporterReference() {
        return _classImporterReference;
    }

    /**
     * Same replace sequence as the field-discoverer setter, notified under "ClassImporter".
     */
    public void setClassImporterReference(ClassImporterInfoReference aValue, ConfigUpdater originator) {
        assert (aValue == null || aValue.getContainingObject() == this);
        ClassImporterInfoReference existing = getClassImporterReference();
        if (existing != null) {
            existing.finished();
        }
        _classImporterReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("ClassImporter", -1, existing, aValue, originator);
    }

    public void setClassImporterReference(String aName, ConfigUpdater originator) {
        ClassImporterInfoReference ref = null;
        if (aName != null) {
            ref = new ClassImporterInfoReference(this, aName);
        }
        setClassImporterReference(ref, originator);
    }

    /**
     * Indexes straight into the backing ArrayList, so an index outside 0..count-1 throws
     * IndexOutOfBoundsException.
     */
    public SimpleObjectConverterInfoReference getSimpleObjectConverterReference(int index) {
        return _simpleObjectConverterReference.get(index);
    }

    public int getSimpleObjectConverterReferenceCount() {
        return (_simpleObjectConverterReference.size());
    }

    public int indexOfSimpleObjectConverterReference(SimpleObjectConverterInfoReference aValue) {
        return _simpleObjectConverterReference.indexOf(aValue);
    }

    /**
     * Appends to the end, so the notification index is the new last position: with two entries
     * already present, the added reference is reported at index 2.
     */
    public void addSimpleObjectConverterReference(SimpleObjectConverterInfoReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _simpleObjectConverterReference.add(aValue);
        setReferenceState(aValue);
        fireInsertedNotification("SimpleObjectConverter", getSimpleObjectConverterReferenceCount() - 1, aValue, originator);
    }

    /**
     * Inserts before the given position; the list accepts 0..size inclusive and throws for
     * anything else before any notification is fired.
     */
    public void addSimpleObjectConverterReference(int index, SimpleObjectConverterInfoReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _simpleObjectConverterReference.add(index, aValue);
        setReferenceState(aValue);
        fireInsertedNotification("SimpleObjectConverter", index, aValue, originator);
    }

    /**
     * The reference is finished before it leaves the list, and the delete notification carries it
     * with the index it used to occupy. An out-of-range index throws from the lookup before
     * anything changes.
     */
    public void removeSimpleObjectConverterReference(int index, ConfigUpdater originator) {
        SimpleObjectConverterInfoReference existing = getSimpleObjectConverterReference(index);
        if (existing != null) {
            existing.finished();
        }
        _simpleObjectConverterReference.remove(index);
        if (existing != null) {
            fireDeletedNotification("SimpleObjectConverter", index, existing, originator);
        }
    }

    /**
     * Finds the first entry equal to target by indexOf; only that entry is removed even if
     * duplicates exist.
     */
    public void removeSimpleObjectConverterReference(SimpleObjectConverterInfoReference target, ConfigUpdater originator) {
        int index = _simpleObjectConverterReference.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        removeSimpleObjectConverterReference(index, originator);
    }

    /**
     * Nulls are rejected, so the list never holds null entries; the displaced reference is
     * finished and the change notification carries old and new values at the same index.
     */
    public void setSimpleObjectConverterReference(int index, SimpleObjectConverterInfoReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot set a null value in a list");
        }
        SimpleObjectConverterInfoReference existing = getSimpleObjectConverterReference(index);
        if (existing != null) {
            existing.finished();
        }
        _simpleObjectConverterReference.set(index, aValue);
        setReferenceState(aValue);
        fireChangedNotification("SimpleObjectConverter", index, existing, aValue, originator);
    }

    /**
     * Locates the first match of oldValue and delegates to the indexed setter, so finishing and
     * notification happen exactly as for a set by index.
     */
    public void replaceSimpleObjectConverterReference(SimpleObjectConverterInfoReference oldValue, SimpleObjectConverterInfoReference newValue, ConfigUpdater originator) {
        if (newValue == null) {
            throw new IllegalArgumentException("Cannot replace a value in a list with null");
        }
        int index = _simpleObjectConverterReference.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        setSimpleObjectConverterReference(index, newValue, originator);
    }

    /**
     * newIndex is applied after the removal, so it counts positions in the shortened list: moving
     * index 0 to 2 in [A, B, C] gives [B, C, A]. The same reference stays in the list, so it is
     * not finished and no reference state is set; the notification reports it as both the old and
     * the new value.
     */
    public void resequenceSimpleObjectConverterReference(int oldIndex, int newIndex, ConfigUpdater originator) {
        SimpleObjectConverterInfoReference oldValue = _simpleObjectConverterReference.remove(oldIndex);
        _simpleObjectConverterReference.add(newIndex, oldValue);
        fireResequencedNotification("SimpleObjectConverter", oldIndex, oldValue, newIndex, oldValue, originator);
    }

    public String getPackageList() {
        return _packageList;
    }

    /**
     * Stored as plain text and handed unchanged to the ExternalObjectManager when it is built.
     */
    public void setPackageList(String aValue, ConfigUpdater originator) {
        String existing = getPackageList();
        _packageList = aValue;
        fireChangedNotification("PackageList", -1, existing, aValue, originator);
    }

    @Override
    public Name getName() {
        return _name;
    }

    @Override
    public void setName(Name aValue, ConfigUpdater originator) {
        Name existing = getName();
        _name = aValue;
        fireChangedNotification("name", -1, existing, aValue, originator);
    }

    @Override
    public void init() {
        super.init();
        _description = null;
        _fieldDiscovererReference = null;
        _groupNamerReference = null;
        _componentTypeNamerReference = null;
        _rootObjectFactoryReference = null;
        _classImporterReference = null;
        _simpleObjectConverterReference = new ArrayList<SimpleObjectConverterInfoReference>();
        _packageList = null;
        _name = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ExternalObjectManagerDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                ExternalObjectManagerDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * Nested holder class, so the combined descriptor container is built the first time it is
     * used. It joins the inherited PropertyValueSet descriptors with the ones made below.
     */
    private static class ExternalObjectManagerDefinitionDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER
                = new DescriptorsContainer(
                ExternalObjectManagerDefinition.class,
                PropertyValueSet.getPropertyValueSetDescriptors(),
                ExternalObjectManagerDefinition.makeExternalObjectManagerDefinitionDescriptors(),
                null);
    }

    /**
     * List order is the order of these fields in the XML. Each field name equals the name used in
     * the matching change notification. Only name is written as an attribute; every other field is
     * an element.
     */
    private static Collection<XMLFieldDescriptor> makeExternalObjectManagerDefinitionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("FieldDiscoverer", "tmd:FieldDiscovererInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("GroupNamer", "tmd:GroupNamerInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("ComponentTypeNamer", "tmd:ComponentTypeNamerInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("RootObjectFactory", "tmd:RootObjectFactoryInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("ClassImporter", "tmd:ClassImporterInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("SimpleObjectConverter", "tmd:SimpleObjectConverterInfoReference", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("PackageList", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getExternalObjectManagerDefinitionDescriptors() {
        return ExternalObjectManagerDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getExternalObjectManagerDefinitionDescriptors();
    }

    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();
        if (_fieldDiscovererReference != null) {
            list = LazyList.add(list, _fieldDiscovererReference);
        }
        if (_groupNamerReference != null) {
            list = LazyList.add(list, _groupNamerReference);
        }
        if (_componentTypeNamerReference != null) {
            list = LazyList.add(list, _componentTypeNamerReference);
        }
        if (_rootObjectFactoryReference != null) {
            list = LazyList.add(list, _rootObjectFactoryReference);
        }
        if (_classImporterReference != null) {
            list = LazyList.add(list, _classImporterReference);
        }
        if (_simpleObjectConverterReference.size() > 0) {
            list = LazyList.add(list, _simpleObjectConverterReference);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SMARTREF_ARRAY;
        }
        if (list instanceof SmartReference[]) {
            return (SmartReference[]) list;
        }
        SmartReference[] array = new SmartReference[size];
        for (int i = 0; i < size; i++) {
            array[i] = (SmartReference) LazyList.get(list, i);
        }
        return array;
    }

    @Override
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        if (_description != null) {
            list = LazyList.add(list, _description);
        }
        if (_name != null) {
            list = LazyList.add(list, _name);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        }
        if (list instanceof ValidatedValue[]) {
            return (ValidatedValue[]) list;
        }
        ValidatedValue[] array = new ValidatedValue[size];
        for (int i = 0; i < size; i++) {
            array[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return array;
    }

    @Override
    protected void unbuildDesignTime() {
        super.unbuildDesignTime();
        nullifyTBeanDrefs();
        d_eom = null;
    }

    private void nullifyTBeanDrefs() {
        d_discoverer = null;
        d_groupNamer = null;
        d_typeNamer = null;
        d_rootObjectFactory = null;
        d_classImporter = null;
        d_socs = null;
    }

    @Override
    protected void buildDesignTime1PostChildren() {
        super.buildDesignTime1PostChildren();
        makePropertySet(new SmartReference[]{_fieldDiscovererReference, _groupNamerReference, _componentTypeNamerReference, _rootObjectFactoryReference, _classImporterReference});
    }

    @Override
    protected void buildDesignTime2PostChildren() {
        nullifyTBeanDrefs();
        d_eom = null;
        for (SmartReference ref : getFieldValuesOfTypeSmartReference()) {
            ref.setUsable(TBEAN_VALIDATION_SCOPE);
        }
        checkPrimitiveProblems();
        super.buildDesignTime2PostChildren();
        // TBeans are instantiated only when neither this object nor a child is in error. A
        // reference whose TBean cannot be made is marked unusable and its slot stays null.
        if (!isInError() && !isChildInError()) {
            d_discoverer = (FieldDiscovererTBean) instantiateTBean(_fieldDiscovererReference);
            d_typeNamer = (ComponentTypeNamer) instantiateTBean(_componentTypeNamerReference);
            d_groupNamer = (GroupNamer) instantiateTBean(_groupNamerReference);
            d_rootObjectFactory = (RootObjectFactoryTBean) instantiateTBean(_rootObjectFactoryReference);
            d_classImporter = (ClassImporterTBean) instantiateTBean(_classImporterReference);
            int socCount = getSimpleObjectConverterReferenceCount();
            d_socs = new SimpleObjectConverterTBean[socCount];
            for (int i = 0; i < socCount; i++) {
                d_socs[i] = (SimpleObjectConverterTBean) instantiateTBean(getSimpleObjectConverterReference(i));
            }
        }
        //Clear Child Error Flags
        for (int i = getPropertyCount() - 1; i >= 0; i--) {
            Property p = getProperty(i);
            p.resetChildErrorFlags();
        }
        // After the property and own child-error flags are reset, primitive problems are checked
        // again. The manager is created only if that second check also finds no error, because
        // createEOM reads from every TBean.
        resetChildErrorFlags();
        checkPrimitiveProblems();
        if (!isInError() && !isChildInError()) {
            createEOM();
        }
    }

    /**
     * Returns null until a phase-2 build succeeds, and again after an unbuild or a failed rebuild.
     */
    public ExternalObjectManager dgetEternalObjectManager() {
        return (d_eom);
    }

    private void createEOM() {
        // Takes one extracted object from each single TBean, plus the project, the package list
        // and the whole converter TBean array.
        d_eom = new ExternalObjectManager(getProject(),
                d_typeNamer.getClassnameComponentTypeCorrespondence(),
                d_discoverer.getFieldDiscoverer(),
                d_groupNamer.getMdgPackageCorrespondence(),
                d_rootObjectFactory.getRootObjectFactory(),
                d_classImporter.getClassImporter(),
                getPackageList(),
                d_socs);
    }

    /**
     * The reference's target is cast to TBeanInfo; an unresolved reference yields null and no
     * configuration is built. Otherwise a TBeanConfiguration is validated and asked for its TBean.
     * A null result, from either path, marks the reference unusable in the TBean validation scope,
     * and null is returned.
     */
    private TBean instantiateTBean(SmartReference ref) {
        TBean tbean = null;
        TBeanInfo tbeanInfo = (TBeanInfo) ref.getObject();
        if (tbeanInfo != null) {
            TBeanConfiguration config = new TBeanConfiguration(ref, this);
            config.validate();
            tbean = config.getTBean();
        }
        if (tbean == null) {
            ref.setUnusable(ref + " has errors", TBEAN_VALIDATION_SCOPE);
        }
        return (tbean);
    }

    @Override
    public String getCanonicalConfigFileName() {
        // The file name is derived from this object within the external-object-manager definitions
        // group, not from any group the object might belong to.
        return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.EXTERNAL_OBJECT_MANAGER_DEFINITIONS);
    }

    private Description _description;
    private FieldDiscovererInfoReference _fieldDiscovererReference;
    private GroupNamerInfoReference _groupNamerReference;
    private ComponentTypeNamerInfoReference _componentTypeNamerReference;
    private RootObjectFactoryInfoReference _rootObjectFactoryReference;
    private ClassImporterInfoReference _classImporterReference;
    private List<SimpleObjectConverterInfoReference> _simpleObjectConverterReference;
    private String _packageList;
    private Name _name;

    /**
     * A single identity object shared by all instances. Usable and unusable marks placed under it
     * are kept apart from those placed under any other scope.
     */
    private static final Object TBEAN_VALIDATION_SCOPE = new Object();
    private FieldDiscovererTBean d_discoverer;
    private ComponentTypeNamer d_typeNamer;
    private GroupNamer d_groupNamer;
    private RootObjectFactoryTBean d_rootObjectFactory;
    private ClassImporterTBean d_classImporter;
    private SimpleObjectConverterTBean[] d_socs;
    private ExternalObjectManager d_eom;
}
