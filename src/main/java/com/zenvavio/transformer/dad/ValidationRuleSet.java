/*
 * Holds a named set of validation rules as a configuration object with two boolean flags, and runs
 * those rules against a message node. The setters fire change notifications that carry the old and
 * new values. Each static validate overload wraps one or more rule sets in a Validator and passes
 * it to applyRules. Rules reach the validator's applyRule hook, and each rule that accepts the
 * target's node is AND-ed into a shared result. Field descriptors come from a nested holder that
 * adds this class's two attributes to the inherited RuleSet descriptors, and endConstructionImpl
 * uses them after decoding.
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
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValidationRuleSet
        extends RuleSet
        implements HasDescription {
    private boolean _useErrorCode;
    private boolean _enforceErrorCodes;

    public boolean getUseErrorCode() {
        return _useErrorCode;
    }

    /**
     * The old value is read before the assignment so the notification can report both values; the
     * index argument is -1 here, whereas the list fields in this package pass the element
     * position.
     */
    public void setUseErrorCode(boolean aValue, ConfigUpdater originator) {
        boolean existing = getUseErrorCode();
        _useErrorCode = aValue;
        fireChangedNotification("useErrorCode", -1, existing, aValue, originator);
    }

    public boolean getEnforceErrorCodes() {
        return _enforceErrorCodes;
    }

    public void setEnforceErrorCodes(boolean aValue, ConfigUpdater originator) {
        boolean existing = getEnforceErrorCodes();
        _enforceErrorCodes = aValue;
        fireChangedNotification("enforceErrorCodes", -1, existing, aValue, originator);
    }

    /**
     * Runs the superclass init first, then resets both flags to false, so a decoded configuration
     * starts from false unless its attributes set them.
     */
    public void init() {
        super.init();
        _useErrorCode = false;
        _enforceErrorCodes = false;
    }

    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException {
        // Inherited fields are finished first; then only this class's local descriptors are
        // finished, starting at their offset within the combined descriptor list.
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ValidationRuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                ValidationRuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                false,
                this);
    }

    /**
     * The nested holder class is initialized by the JVM only when DESCRIPTORS_CONTAINER is first
     * read, so the combined descriptor list is built lazily and once, under class-initialization
     * locking.
     */
    private static class ValidationRuleSetDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(ValidationRuleSet.class,
                        RuleSet.getRuleSetDescriptors(),
                        makeValidationRuleSetDescriptors(),
                        null);
    }

    /**
     * Both flags are encoded as xs:boolean XML attributes, and their names are the same as the
     * property names used in the setters' change notifications.
     */
    private static Collection<XMLFieldDescriptor> makeValidationRuleSetDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("useErrorCode", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        l.add(new XMLFieldDescriptor("enforceErrorCodes", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getValidationRuleSetDescriptors() {
        return ValidationRuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getValidationRuleSetDescriptors();
    }

    public String getRuleSetGroupName() {
        return GroupName.VALIDATION_RULE_SETS.toString();
    }

    /**
     * Passes a null RuntimeContext, so ToplevelValidator is used and its getRuntimeState falls
     * back to ActionRuntime.NORMAL_STATE.
     */
    public boolean validate(MomNode target)
            throws ActionException {
        return (validate(target, (RuntimeContext) null));
    }

    public boolean validate(MomNode target, RuntimeContext context)
            throws ActionException {
        return (validate(target, context, this));
    }

    /**
     * Runs inside an already executing ActionRuntime; the validator's accumulated _result is not
     * returned to the caller.
     */
    public void validate(MomNode target, ActionRuntime callingRuntime)
            throws ActionException {
        validate(target, callingRuntime, this);
    }

    public static boolean validate(MomNode target, ValidationRuleSet... ruleSets)
            throws ActionException {
        return (validate(target, (RuntimeContext) null, ruleSets));
    }

    /**
     * _result starts true and is AND-ed once per applicable rule; for example, results true,
     * false, true give false, and if no rule can validate the target's node the result stays true.
     */
    public static boolean validate(MomNode target, RuntimeContext context, ValidationRuleSet... ruleSets)
            throws ActionException {
        Validator v = new ToplevelValidator(context, ruleSets);
        applyRules(v, target);
        return v._result;
    }

    public static void validate(MomNode target, ActionRuntime callingRuntime, ValidationRuleSet... ruleSets)
            throws ActionException {
        Validator v = new SubruntimeValidator(callingRuntime, ruleSets);
        applyRules(v, target);
    }

    abstract static class Validator<T>
            extends RuleApplier<T, ValidationRuleSet> {
        /**
         * Starts true so that a run where no rule applies counts as passing.
         */
        boolean _result = true;

        Validator(T contextObject, ValidationRuleSet... ruleSets) {
            super(contextObject, ruleSets);
        }

        abstract boolean validate(ValidationRule rule, MomNode target)
                throws ActionException;

        /**
         * Rules whose canValidate rejects the target's DAD node are skipped; because &= always
         * evaluates its right side, later rules still run after an earlier one has failed.
         */
        protected void applyRule(IRule rule, MomNode target)
                throws ActionException {
            ValidationRule vrule = (ValidationRule) rule;
            if (vrule.canValidate(target.getDadNode())) {
                _result &= validate(vrule, target);
            }
        }
    }

    // validator run from within an executing action runtime
    static class SubruntimeValidator
            extends Validator<ActionRuntime> {

        SubruntimeValidator(ActionRuntime callingRuntime, ValidationRuleSet... ruleSets) {
            super(callingRuntime, ruleSets);
        }

        boolean validate(ValidationRule vrule, MomNode target)
                throws ActionException {
            return (vrule.validate(target, contextObject));
        }

        /**
         * Reports the state of the calling runtime, which the constructor stores as contextObject.
         */
        protected int getRuntimeState() {
            return (contextObject.getRuntimeState());
        }
    }

    // top-level validator; the runtime context may be null
    static class ToplevelValidator
            extends Validator<RuntimeContext> {

        ToplevelValidator(RuntimeContext context, ValidationRuleSet... ruleSets) {
            super(context, ruleSets);
        }

        boolean validate(ValidationRule vrule, MomNode target)
                throws ActionException {
            return (vrule.validate(target, contextObject));
        }

        protected int getRuntimeState() {
            // With no context, the state falls back to ActionRuntime.NORMAL_STATE, so top-level
            // validation can run without a runtime.
            return (contextObject == null ? ActionRuntime.NORMAL_STATE : contextObject.getRuntimeState());
        }
    }

    /**
     * Looks up a validation rule set by name among the project's run-time objects.
     */
    public static ValidationRuleSet getValidationRuleSetRunTime(Project project, String ruleSetName)
            throws ConfigFileStructureException, ConfigFileContentException {
        // Looks the name up under the rule-sets group and the validation-rule-sets subgroup; the
        // cast throws ClassCastException if the object found has another type, and passes a null
        // result through.
        ConfigObject vrs = project.getRunTimeObject(GroupName.RULE_SETS.toString(), GroupName.VALIDATION_RULE_SETS.toString(), ruleSetName);
        return ((ValidationRuleSet) vrs);
    }

    /**
     * Derives the file name from the same group and subgroup pair that the run-time lookup uses.
     */
    public String getCanonicalConfigFileName() {
        return ConfigFileNamerUtils.getConfigFileNameForGroupPropertiesObject(this,
                GroupName.RULE_SETS, GroupName.VALIDATION_RULE_SETS);
    }
}
