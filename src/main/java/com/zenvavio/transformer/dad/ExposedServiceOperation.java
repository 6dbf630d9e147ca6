/*
 * Holds the configuration of one exposed service operation. This covers an optional description,
 * ordered input and output rule-set references, a target choice, name and service-name attributes,
 * and a reference to the performer type. Its mutators keep each reference's state in step and fire
 * change, insert, delete or resequence notifications under the same field keys the XML descriptors
 * declare. Design-time building first remaps old OutputValidation options, then builds and
 * validates the performer from the operation-type reference and checks exposed-group constraints.
 * Runtime building groups consecutive same-class rule sets into typed arrays, which
 * rApplyInputRules and rApplyOutputRules then apply in order as enrichment or validation.
 */
package com.zenvavio.transformer.dad;

import com.ellaria.translator.tbeans.InputFormat;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.dad.smartreferences.ServicePerformerInfoReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.tbeans.serviceperformers.ServicePerformer;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Fields prefixed with an underscore are the persisted configuration and are the only ones
 * reported by the getFieldValuesOfType methods. d_performerInstance is rebuilt in the design-time
 * passes, and the r_ lists are rebuilt in buildRunTime.
 */
public class ExposedServiceOperation extends PropertyValueSet implements DGRelated, HasDescription {

    private Description _description;
    /**
     * Both rule-set lists are created empty by init and never hold null, because every add and set
     * method below rejects null before touching the list.
     */
    private List<RuleSetReference> _inputRuleSetReference;
    private List<RuleSetReference> _outputRuleSetReference;
    private ServiceOperationTargetChoice _serviceOperationTargetChoice;
    private Name _name;
    private Name _serviceName;
    /**
     * Set only through setOperationTypeReference, which asserts that the reference was created
     * with this object as its container.
     */
    private ServicePerformerInfoReference _operationTypeReference;

    private ServicePerformer d_performerInstance; // Can be null, this is the live performer instance (if one is defined).
    private List<Object> r_inputRules;  // List of ValidationRuleSet[] or EnrichmentRuleSet[]
    private List<Object> r_outputRules; // List of ValidationRuleSet[] or EnrichmentRuleSet[]

	public Description getDescription() {
		return _description;
	}
	
	/**
	 * Plain attribute setter with no child or reference bookkeeping, just the swap and a change
	 * notification. Index -1 is the value passed for single-valued fields throughout this class.
	 */
	public void setDescription(Description aValue, ConfigUpdater originator) {
		Description existing = getDescription();
        _description = aValue;
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }

	public RuleSetReference getInputRuleSetReference(int index) {
		return _inputRuleSetReference.get(index);
	}
	
	public int getInputRuleSetReferenceCount() {
		return _inputRuleSetReference.size();
	}
	
	public int indexOfInputRuleSetReference(RuleSetReference aValue) {
		return _inputRuleSetReference.indexOf(aValue);
    }

	/**
	 * Appends the reference, then sets its reference state before notifying. The notification
	 * index is taken after the add, so appending to a list of two reports the new entry at index
	 * 2.
	 */
	public void addInputRuleSetReference(RuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _inputRuleSetReference.add(aValue);
        setReferenceState(aValue);
        fireInsertedNotification("InputRuleSet", getInputRuleSetReferenceCount() - 1, aValue, originator);
    }
	
	/**
	 * Inserts at index and shifts later entries. An index outside 0..count throws
	 * IndexOutOfBoundsException from ArrayList before any state is set or notification is fired.
	 */
	public void addInputRuleSetReference(int index, RuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _inputRuleSetReference.add(index, aValue);
        setReferenceState(aValue);
        fireInsertedNotification("InputRuleSet", index, aValue, originator);
    }
	
	/**
	 * The outgoing reference is finished before it leaves the list, and the deletion event carries
	 * it with its former index. An invalid index fails in getInputRuleSetReference and leaves the
	 * list untouched.
	 */
	public void removeInputRuleSetReference(int index, ConfigUpdater originator) {
		RuleSetReference existing = getInputRuleSetReference(index); 
		if (existing != null) {
            existing.finished();
        }
		_inputRuleSetReference.remove(index);
        if (existing != null) {
            fireDeletedNotification("InputRuleSet", index, existing, originator);
        }
    }
	
	/**
	 * Finds the first entry equal to target by equals, so with duplicates only the earliest is
	 * removed. An absent target is rejected rather than ignored.
	 */
	public void removeInputRuleSetReference(RuleSetReference target, ConfigUpdater originator) {
        int index = _inputRuleSetReference.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        removeInputRuleSetReference(index, originator);
    }
	
	/**
	 * Overwrites in place: the old reference is finished, the new one gets its reference state,
	 * and one change event carries both values at the same index.
	 */
	public void setInputRuleSetReference(int index, RuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot set a null value in a list");
        }
		RuleSetReference existing = getInputRuleSetReference(index); 
        if (existing != null) {
            existing.finished();
        }
        _inputRuleSetReference.set(index, aValue);
        setReferenceState(aValue);
        fireChangedNotification("InputRuleSet", index, existing, aValue, originator);
	}
	
	/**
	 * Locates the first entry equal to oldValue and delegates to setInputRuleSetReference, so the
	 * old reference is finished there too.
	 */
	public void replaceInputRuleSetReference(RuleSetReference oldValue, RuleSetReference newValue, ConfigUpdater originator) {
		if (newValue == null) {
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		}
		int index = _inputRuleSetReference.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        setInputRuleSetReference(index, newValue, originator);
	}
	
	/**
	 * Removal happens before insertion, so newIndex counts positions in the shortened list. For
	 * [A, B, C], moving 0 to 2 removes A giving [B, C], then inserts at 2 giving [B, C, A]. The
	 * moved reference is neither finished nor given a new reference state.
	 */
	public void resequenceInputRuleSetReference(int oldIndex, int newIndex, ConfigUpdater originator) {
        RuleSetReference oldValue = _inputRuleSetReference.remove(oldIndex);
        _inputRuleSetReference.add(newIndex, oldValue);
        fireResequencedNotification("InputRuleSet", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	public RuleSetReference getOutputRuleSetReference(int index) {
		return _outputRuleSetReference.get(index);
	}
	
	public int getOutputRuleSetReferenceCount() {
		return _outputRuleSetReference.size();
	}
	
	public int indexOfOutputRuleSetReference(RuleSetReference aValue) {
		return _outputRuleSetReference.indexOf(aValue);
    }

	/**
	 * Output-list twin of addInputRuleSetReference, with the same null check, state update and
	 * notification, under the key "OutputRuleSet".
	 */
	public void addOutputRuleSetReference(RuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _outputRuleSetReference.add(aValue);
        setReferenceState(aValue);
        fireInsertedNotification("OutputRuleSet", getOutputRuleSetReferenceCount() - 1, aValue, originator);
    }
	
	public void addOutputRuleSetReference(int index, RuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _outputRuleSetReference.add(index, aValue);
        setReferenceState(aValue);
        fireInsertedNotification("OutputRuleSet", index, aValue, originator);
    }
	
	/**
	 * Mirrors removeInputRuleSetReference: finish, remove, then report the deletion at the old
	 * index.
	 */
	public void removeOutputRuleSetReference(int index, ConfigUpdater originator) {
		RuleSetReference existing = getOutputRuleSetReference(index); 
		if (existing != null) {
            existing.finished();
        }
		_outputRuleSetReference.remove(index);
        if (existing != null) {
            fireDeletedNotification("OutputRuleSet", index, existing, originator);
        }
    }
	
	public void removeOutputRuleSetReference(RuleSetReference target, ConfigUpdater originator) {
        int index = _outputRuleSetReference.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        removeOutputRuleSetReference(index, originator);
    }
	
	public void setOutputRuleSetReference(int index, RuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot set a null value in a list");
        }
		RuleSetReference existing = getOutputRuleSetReference(index); 
        if (existing != null) {
            existing.finished();
        }
        _outputRuleSetReference.set(index, aValue);
        setReferenceState(aValue);
        fireChangedNotification("OutputRuleSet", index, existing, aValue, originator);
	}
	
	/**
	 * Same lookup-then-set behaviour as replaceInputRuleSetReference, applied to the output list.
	 */
	public void replaceOutputRuleSetReference(RuleSetReference oldValue, RuleSetReference newValue, ConfigUpdater originator) {
		if (newValue == null) {
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		}
		int index = _outputRuleSetReference.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        setOutputRuleSetReference(index, newValue, originator);
	}
	
	/**
	 * Same remove-then-insert behaviour as resequenceInputRuleSetReference, so newIndex refers to
	 * the list after removal.
	 */
	public void resequenceOutputRuleSetReference(int oldIndex, int newIndex, ConfigUpdater originator) {
        RuleSetReference oldValue = _outputRuleSetReference.remove(oldIndex);
        _outputRuleSetReference.add(newIndex, oldValue);
        fireResequencedNotification("OutputRuleSet", oldIndex, oldValue, newIndex, oldValue, originator);
	}

	public ServiceOperationTargetChoice getServiceOperationTargetChoice() {
		return _serviceOperationTargetChoice;
	}

	/**
	 * Unlike the reference setters, this accepts null and simply clears the choice. A new choice
	 * is attached as a nested child under this field key, which is why getFieldValuesOfTypeNested
	 * returns it rather than the smart-reference collector.
	 */
	public void setServiceOperationTargetChoice(ServiceOperationTargetChoice aValue, ConfigUpdater originator) {
		ServiceOperationTargetChoice existing = getServiceOperationTargetChoice();
        if (existing != null) {
            existing.finished();
        }
		_serviceOperationTargetChoice = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "ServiceOperationTargetChoice");
            setChildState(aValue);
        }
        fireChangedNotification("ServiceOperationTargetChoice", -1, existing, aValue, originator);
	}

	public Name getName() {
		return _name;
	}
	
	/**
	 * The key is lowercase "name" because the descriptors declare this field as an attribute under
	 * that key.
	 */
	public void setName(Name aValue, ConfigUpdater originator) {
		Name existing = getName();
        _name = aValue;
        fireChangedNotification("name", -1, existing, aValue, originator);
    }

	public Name getServiceName() {
		return _serviceName;
	}
	
	public void setServiceName(Name aValue, ConfigUpdater originator) {
		Name existing = getServiceName();
        _serviceName = aValue;
        fireChangedNotification("serviceName", -1, existing, aValue, originator);
    }

	public ServicePerformerInfoReference getOperationTypeReference() {
		return _operationTypeReference;
	}
	
	public void setOperationTypeReference(ServicePerformerInfoReference aValue, ConfigUpdater originator) {
        // Checked only with assertions enabled: the reference must already be owned by this
        // operation, which the String overload ensures by passing this to the constructor.
        assert(aValue == null || aValue.getContainingObject() == this);
        ServicePerformerInfoReference existing = getOperationTypeReference();
        if (existing != null) {
            existing.finished();
        }
        _operationTypeReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("operationType", -1, existing, aValue, originator);
    }
	
	/**
	 * A non-null name becomes a new reference owned by this operation, while null clears the
	 * field. Either way the other overload finishes the previous reference.
	 */
	public void setOperationTypeReference(String aName, ConfigUpdater originator) {
        ServicePerformerInfoReference ref = null;
        if (aName != null) {
            ref = new ServicePerformerInfoReference(this, aName);
        }
        setOperationTypeReference(ref, originator);
    }

	/**
	 * Resets every persisted field. The lists must be fresh ArrayLists because all rule-set
	 * accessors and getFieldValuesOfTypeSmartReference dereference them without null checks.
	 * Design-time and runtime fields are left as they are.
	 */
	public void init() {
		super.init();
		
		_description = null;
		_inputRuleSetReference = new ArrayList<>();
		_outputRuleSetReference = new ArrayList<>();
		_serviceOperationTargetChoice = null;
		_name = null;
		_serviceName = null;
		_operationTypeReference = null;
    }

   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // Runs after the superclass so inherited fields are finished first. It then finishes only
        // this class's own descriptors, found at the offset past the inherited ones.
        ConfigObject.endConstruction(ExposedServiceOperationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ExposedServiceOperationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    // Initialization-on-demand holder.
    private static class ExposedServiceOperationDescriptorsHolder {
        /**
         * The holder class is initialised on first access to this field. The combined inherited
         * and local descriptors are therefore built once and lazily, and the JVM's
         * class-initialisation locking makes that build thread-safe.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(ExposedServiceOperation.class,
                             PropertyValueSet.getPropertyValueSetDescriptors(),
                             makeExposedServiceOperationDescriptors(),
                             null);
    }

    /**
     * The field keys here must match the strings the setters pass to their notifications, for
     * example "InputRuleSet", "serviceName" and "operationType". Description, the rule sets and
     * the target choice are elements; name, serviceName and operationType are attributes.
     */
    private static Collection<XMLFieldDescriptor> makeExposedServiceOperationDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        l.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("InputRuleSet", "tmd:RuleSetReference", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("OutputRuleSet", "tmd:RuleSetReference", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("ServiceOperationTargetChoice", "tmd:ServiceOperationTargetChoice", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("serviceName", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        l.add(new XMLFieldDescriptor("operationType", "tmd:ServicePerformerInfoReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getExposedServiceOperationDescriptors() {
        return ExposedServiceOperationDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getExposedServiceOperationDescriptors();
    }

    /**
     * Collects nested children, the superclass's first and then the target choice if set. LazyList
     * lets the accumulation stay a single object or grow into a list. A result that is already a
     * ConfigObject array is returned as is; otherwise it is copied element by element. With
     * nothing to report, the shared empty constant is returned.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        Object list = super.getFieldValuesOfTypeNested();
        if (_serviceOperationTargetChoice != null) {
            list = LazyList.add(list, _serviceOperationTargetChoice);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        if (list instanceof ConfigObject[]) {
            return (ConfigObject[]) list;
        }
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Follows the same LazyList pattern for smart references. The rule-set lists are added only
     * when non-empty, and the operation-type reference only when set.
     */
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();
        if (_inputRuleSetReference.size() > 0) {
            list = LazyList.add(list, _inputRuleSetReference);
        }
        if (_outputRuleSetReference.size() > 0) {
            list = LazyList.add(list, _outputRuleSetReference);
        }
        if (_operationTypeReference != null) {
            list = LazyList.add(list, _operationTypeReference);
        }
        
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SMARTREF_ARRAY;
        }
        if (list instanceof SmartReference[]) {
            return (SmartReference[]) list;
        }
        SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; i++) {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Simple values are the description, name and service name, each added only when non-null,
     * after any the superclass reports.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        if (_description != null) {
            list = LazyList.add(list, _description);
        }
        if (_name != null) {
            list = LazyList.add(list, _name);
        }
        if (_serviceName != null) {
            list = LazyList.add(list, _serviceName);
        }

        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        }
        if (list instanceof ValidatedValue[]) {
            return (ValidatedValue[]) list;
        }
        ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Copies the references into temporary lists so accumulateRuleSets can resolve each one and
     * group same-class rule sets into arrays for rApplyRules. For example, inputs resolving to
     * Validation, Validation, Enrichment give [ValidationRuleSet[2], EnrichmentRuleSet[1]]. Any
     * performer built at design time is then loaded for runtime.
     */
    protected void buildRunTime() throws ConfigFileStructureException, ConfigFileContentException {
        super.buildRunTime();
        List<RuleSetReference> l = new ArrayList<>();
        for (int i = 0; i < getInputRuleSetReferenceCount(); i++) {
            l.add(getInputRuleSetReference(i));
        }
        r_inputRules = accumulateRuleSets(l);
        l = new ArrayList<>();
        for (int i = 0; i < getOutputRuleSetReferenceCount(); i++) {
            l.add(getOutputRuleSetReference(i));
        }
        r_outputRules = accumulateRuleSets(l);
        if (d_performerInstance != null) {
            d_performerInstance.loadRunTime();
        }
    }
    
    /**
     * Drops the grouped rule sets, so the rule-applying methods must not run until buildRunTime
     * refills them. The performer is kept here and is unloaded in unbuildDesignTime.
     */
    protected void unbuildRunTime() {
        super.unbuildRunTime();
        r_inputRules = null;
        r_outputRules = null;
    }
    
    protected void unbuildDesignTime() {
        super.unbuildDesignTime();
        if (d_performerInstance != null) {
            d_performerInstance.unloadRunTime();
        }
    }

    /**
     * Old OutputValidation values are mapped before makePropertySet is called. The performer is
     * cleared here so that, if the second design-time pass finds no performer info, dgetPerformer
     * returns null rather than an earlier instance.
     */
    protected void buildDesignTime1PostChildren() {
        super.buildDesignTime1PostChildren();
        mapPropertySetForNewOutputValidation();
        d_performerInstance = null;
        makePropertySet(_operationTypeReference); // Prebuild property-set object.
    }

        /**
     * Maps an old-style <code>OutputValidation</code> option value to the new form, and adds
     * the matching <code>ErrorReportStyle</code> option property.
     */
    protected void mapPropertySetForNewOutputValidation() {
        // Nothing is changed when the property is absent or already in the new form.
        Optional<Property> existingOutputValidation = getProperty("OutputValidation");

        if (existingOutputValidation.isPresent()
                && ServicePerformer.isOldOutputValidation(existingOutputValidation.get().getValue().toString())) {
            // mapping new property values
            Property outputValidation = existingOutputValidation.get();
            // The mapping yields both the replacement OutputValidation value and the
            // ErrorReportStyle value. The existing option value is updated in place, and its
            // options are narrowed to just the new value.
            Map<String, String> mappedProps = ServicePerformer.mapFromOldToNewOutputValidation(outputValidation.getValue().toString());
            String newValue = mappedProps.get("OutputValidation");
            ((OptionPropertyValue) outputValidation.getValue()).value = newValue;
            ((OptionPropertyValue) outputValidation.getValue()).setNewOptions(Arrays.asList(newValue));

            // create new property
            Property errorReportStyleProp = Property.createOptionValue("ErrorReportStyle", mappedProps.get("ErrorReportStyle"));

            // Added without a change notification; this method is called from
            // buildDesignTime1PostChildren while building.
            addPropertyWithoutNotification(errorReportStyleProp);
        }
    }

    protected void buildDesignTime2PostChildren() {
        super.buildDesignTime2PostChildren();

        // Starts from this object's and its children's error state. Once performer info resolves,
        // the value is replaced by the configuration's validity alone.
        boolean hasError = isInError() || isChildInError();
        if (_operationTypeReference != null) {
            // A later check in this method may still mark the reference unusable with a message.
            _operationTypeReference.setUsable(); // Force this reference to be usable before building the performer.

            ServicePerformerInfo spi = (ServicePerformerInfo) _operationTypeReference.getObject();
            if (spi != null) {
                // The configuration is built from the reference and this property set, dynamic
                // properties are applied, and it is validated before the TBean is taken. The
                // performer is stored even when invalid, but only a valid one gets the parameter
                // and group checks.
                TBeanConfiguration config = new TBeanConfiguration(_operationTypeReference, this);
                config.setDynamicProperties();
                config.validate();
                hasError = ! config.isValid();
                d_performerInstance = (ServicePerformer) config.getTBean();
                if (!hasError) { // Do some mild checking of some parameters.
                    d_performerInstance.validateParameterTypes(); // Make sure the TBean's parameters are ok.
                    if (d_performerInstance.exposesEntireGroup()) { // Additional checks when the entire group is exposed.
                        MessageDefinitionGroup mdg = d_performerInstance.getInputMDGForOperation();
                        if (mdg != null) {
                            // When the entire group is exposed, a non-RAW input format that
                            // differs from the MDG's template reference marks the reference
                            // unusable. Failing that, including every RAW case, an MDG without an
                            // MTI is rejected. Only the first failing rule is recorded.
                            if (d_performerInstance.getInputFormat() != InputFormat.RAW
                                    && !mdg.getTemplateReference().strequals(d_performerInstance.getInputFormat())) {
                                _operationTypeReference.setUnusable("If you Expose Entire Group then the Input Format must match the format of the Message Definition Group");
                            } else if (!mdg.hasMTI()) {
                                _operationTypeReference.setUnusable("If you Expose Entire Group then the Input MDG must have an MTI set");
                            }
                        }
                    }
                }
                checkPrimitiveProblems();
            }
            // Reached only when there is an operation-type reference; with none, the non-primitive
            // error flag is not touched here.
            setHasNonPrimitiveContentError(hasError);
        }

        // Resolves a mapping target's definition and instantiates all its references; a message
        // target is skipped.
        if (_serviceOperationTargetChoice != null) {
            ServiceOperationMappingTarget mt = _serviceOperationTargetChoice.getServiceOperationMappingTarget();
            if (mt != null) {
                MappingDefinitionReference ref = mt.getMappingReference();
                if (ref  != null) {
                    MappingDefinition map = (MappingDefinition) ref.getObject();
                    if (map != null) {
                        map.instantiateAllReferences();
                    }
                }
            }
        }

        // Reset all the parent representations of the error state of this object.
        for (int i = getPropertyCount() - 1; i >= 0; i--) {
            // Child-error flags are reset on each property, last first, and then on this object
            // itself.
            Property p = getProperty(i);
            p.resetChildErrorFlags();
        }
        resetChildErrorFlags();
    }

    /**
     * Null until buildDesignTime2PostChildren resolves performer info, and reset to null at the
     * start of each buildDesignTime1PostChildren.
     */
    public ServicePerformer dgetPerformer() {
        return d_performerInstance;
    }

    /**
     * The group is derived from the target choice in getGroupReference, so this setter always
     * throws instead of storing anything.
     */
    public void setGroupReference(String aName, ConfigUpdater originator) {
        throw new UnsupportedOperationException("setGroupReference not supported");
    }

    // If the ServiceOperation has a mapping target, get its group. Otherwise get the message target's MDG.
    // Return null if there is no target choice or no group can be found.
    public DefinitionGroupReference getGroupReference() {
        ServiceOperationTargetChoice choice = getServiceOperationTargetChoice();
        if (choice != null) {
            ServiceOperationMappingTarget mappingTarget = choice.getServiceOperationMappingTarget();
            ServiceOperationMessageTarget messageTarget = choice.getServiceOperationMessageTarget();
            // A mapping target takes precedence even when a message target is also set.
            if (mappingTarget != null) {
                return mappingTarget.getGroupReference();
            } else { // ServiceOperationMessageTarget
                MessageDefinitionGroupReference mdgRef = messageTarget.getGroupReference();
                // For a message target, the MDG is resolved through its config file and the
                // group's own self-reference is returned. If the file or its object is missing,
                // control falls through to null.
                ConfigFile cf = mdgRef.configFileForName();
                if (cf != null) {
                    MessageDefinitionGroup mdg = (MessageDefinitionGroup) cf.getObject();
                    if (mdg != null) {
                        return mdg.getSelfReference();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares the name with the config file's relative name first and returns only that mismatch
     * if there is one. Only when the names match is the service name compared with the parent
     * directory's relative name. Null means both agree.
     */
    public String checkFieldsMatchFileNameAndLocation() {
        String objectsName = getName().toString();
        String filesName = getConfigFile().getRelativeName();
        if (! filesName.equals(objectsName)) {
            return "Attribute: name=\"" + objectsName + "\" does not match filename.";
        }
        String serviceName = getServiceName().toString();
        String dirName = getConfigFile().getParent().getRelativeName();
        if (! dirName.equals(serviceName)) {
            return "Attribute: name=\"" + serviceName + "\" does not match directory name.";
        }
        return null;
    }
    /**
     * Makes both attributes agree with the file and its directory through the normal setters, so
     * each correction fires a change notification. Example: file "op1" in directory "svcA", with
     * name "old" and serviceName "svcA", changes only the name and returns true.
     */
    public boolean alignFieldsWithFileNameAndLocation(ConfigUpdater originator) {
        String objectsName = getName().toString();
        String filesName = getConfigFile().getRelativeName();
        String serviceName = getServiceName().toString();
        String dirName = getConfigFile().getParent().getRelativeName();
        boolean changed = false;
        if (! filesName.equals(objectsName)) {
            changed = true;
            setName(new Name(filesName), originator);
        }
        if (! dirName.equals(serviceName)) {
            changed = true;
            setServiceName(new Name(dirName), originator);
        }
        return changed;
    }
    protected boolean isDesignTimeSnafu() {
        DefinitionGroupReference ref = getGroupReference();
        // True only for a group reference that is neither the placeholder text nor in the
        // TICKETY_BOO or NAME_ONLY state. With no group reference the result is false.
        return ref != null && !(ref.strequals("- Please Specify -") || ref.getState() == SmartReference.TICKETY_BOO || ref.getState() == SmartReference.NAME_ONLY);
    }

    /**
     * Must run between buildRunTime and unbuildRunTime, because the rule lists are null outside
     * that window.
     */
    public void rApplyInputRules(MomNode mn, RuntimeContext context) throws ActionException {
        rApplyRules(mn, context, r_inputRules);
    }

    public void rApplyOutputRules(MomNode mn, RuntimeContext context) throws ActionException {
        rApplyRules(mn, context, r_outputRules);
    }

    /**
     * Applies the groups in list order, keeping the configured interleaving of enrichment and
     * validation. An element of neither array type stops processing with IllegalStateException.
     */
    private void rApplyRules(MomNode mn, RuntimeContext context, List<Object> ruleSetList) throws ActionException {
        for (Object o : ruleSetList) {
            if (o instanceof EnrichmentRuleSet[]) {
                EnrichmentRuleSet.enrich(mn, context, ((EnrichmentRuleSet[]) o));
            } else if (o instanceof ValidationRuleSet[]) {
                ValidationRuleSet.validate(mn, context, ((ValidationRuleSet[]) o));
            } else {
                throw new IllegalStateException("Unexpected ruleset class: " + (o == null ? "null" : o.getClass().getName()));
            }
        }
    }

    /**
     * Groups consecutive rule sets by exact runtime class and starts a new group whenever the
     * class changes, so order is preserved. Example: V, V, E, V gives [V[2], E[1], V[1]]; no
     * references give an empty list.
     */
    private static List<Object> accumulateRuleSets(List<RuleSetReference> refs) {
        List<Object> l = new ArrayList<>();
        RuleSetAccumulator a = null;
        for (RuleSetReference ref : refs) {
            ConfigObject ruleSet = ref.getObject();
            if (a == null) {
                a = new RuleSetAccumulator(ruleSet);
            } else if (a.getAccumulatorClass().equals(ruleSet.getClass())) {
                a.add(ruleSet);
            } else {
                l.add(a.makeArray());
                a = new RuleSetAccumulator(ruleSet);
            }
        }
        // Flushes the last open group; a is null only when refs was empty.
        if (a != null) {
            l.add(a.makeArray());
        }

        return l;
    }

    /**
     * Builds the key from the exposed-services group name, the service name and the operation
     * name. An operation outside a project has no project group, so it is rejected.
     */
    public String getCanonicalConfigFileName() {
        Project project = getProject();
        if (project == null) {
            throw new IllegalStateException("The ExposedServiceOperation does not belong to a project");
        }
        return project.getProjectGroup().fullKey(GroupName.EXPOSED_SERVICES.toString(), getServiceName(), getName());
    }

    /**
     * Collects objects of one class and turns them into an array whose runtime component type is
     * that class, which the instanceof checks in rApplyRules rely on.
     */
    private static class RuleSetAccumulator<T> {
        Class<T> _clazz;
        List<T> _list;

        private RuleSetAccumulator(T firstObject) {
            _clazz = (Class<T>) firstObject.getClass();
            _list = new ArrayList<>();
            _list.add(firstObject);
        }

        private Class<T> getAccumulatorClass() {
            return _clazz;
        }

        private void add(T object) {
            _list.add(object);
        }

        private T[] makeArray() {
            // Array.newInstance with the recorded class yields, for example, a real
            // ValidationRuleSet[] rather than Object[]. Because the array is sized exactly,
            // toArray fills and returns that same array.
            return _list.toArray((T[]) Array.newInstance(_clazz, _list.size()));
        }
	}
}
