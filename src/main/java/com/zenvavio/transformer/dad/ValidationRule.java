package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.smartreferences.ValidationRuleSetReference;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPath;
import com.zenvavio.transformer.mom.RulesetException;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.PlaceholderStringUtils;
import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A validation rule belonging to a validation rule set. The rule is applied to its target message, component or type,
 * or, when context paths are specified, to each node selected by those paths.
 * <p>
 * When the rule's actions return false, a {@link RulesetException} built from the exception message is attached to the
 * validated node. When they return {@link ValidationExceptionDetails}, the exception is attached to the node given in
 * those details. A disabled rule cannot be executed.
 * </p>
 */

public class ValidationRule extends NamedActionSet implements IRule<ValidationRuleSetReference> {

    // Message used when the rule fails.
    private Literal _exceptionMessage;
    // Optional error code attached to raised exceptions.
    private String _errorCode;

    // A list of compatible context paths.
    private List<Path> _contextPath;

    // A smartref to the rule set
    private ValidationRuleSetReference _ruleSetReference;

    // Disable the rule
    private boolean _disable;

    static final int MAX_PLACEHOLDERS = 4;

    public static final String RULE_TARGET_ERROR = "Cannot use with a target from a different group";
    public static final String CONTEXT_PATHS_INCOMPATIBLE = "Multiple Incompatible Context Paths";
    public boolean _invalidContextPaths;

    public Literal getExceptionMessage() {
        return _exceptionMessage;
    }

    public void setExceptionMessage(Literal aValue, ConfigUpdater originator) {
        
        Literal existing = getExceptionMessage();
        _exceptionMessage = aValue;
        fireChangedNotification("ExceptionMessage", -1, existing, aValue, originator);
    }

    public String getErrorCode() {
        return _errorCode;
    }

    public void setErrorCode(String aValue, ConfigUpdater originator) {

        String existing = getErrorCode();
        _errorCode = aValue;
        fireChangedNotification("ErrorCode", -1, existing, aValue, originator);
    }

    @Override
    public Path getContextPath(int index) {
        return _contextPath.get(index);
    }

    @Override
    public int getContextPathCount() {
        return _contextPath.size();
    }

    public int indexOfContextPath(Path aValue) {
        return _contextPath.indexOf(aValue);
    }

    public void addContextPath(Path aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _contextPath.add(aValue);
        fireInsertedNotification("ContextPath", getContextPathCount() - 1, aValue, originator);
    }

    public void addContextPath(int index, Path aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _contextPath.add(index, aValue);
        fireInsertedNotification("ContextPath", index, aValue, originator);
    }

    public void removeContextPath(int index, ConfigUpdater originator) {
        Path existing = getContextPath(index);
        _contextPath.remove(index);
        // Lists here never hold null, as add and set reject it, so the delete notification is
        // always fired in practice.
        if (existing != null) {
            fireDeletedNotification("ContextPath", index, existing, originator);
        }
    }

    public void removeContextPath(Path target, ConfigUpdater originator) {
        int index = _contextPath.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        removeContextPath(index, originator);
    }

    public void setContextPath(int index, Path aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot set a null value in a list");
        }
        Path existing = getContextPath(index);
        _contextPath.set(index, aValue);
        fireChangedNotification("ContextPath", index, existing, aValue, originator);
    }

    public void replaceContextPath(Path oldValue, Path newValue, ConfigUpdater originator) {
        if (newValue == null) {
            throw new IllegalArgumentException("Cannot replace a value in a list with null");
        }
        int index = _contextPath.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        setContextPath(index, newValue, originator);
    }

    public void resequenceContextPath(int oldIndex, int newIndex, ConfigUpdater originator) {
        // The notification carries the same value as both old and new, since a resequence moves a
        // path without changing it.
        Path oldValue = _contextPath.remove(oldIndex);
        _contextPath.add(newIndex, oldValue);
        fireResequencedNotification("ContextPath", oldIndex, oldValue, newIndex, oldValue, originator);
    }

    @Override
    public ValidationRuleSetReference getRuleSetReference() {
        return _ruleSetReference;
    }

    public void setRuleSetReference(ValidationRuleSetReference aValue, ConfigUpdater originator) {
        // The reference must be owned by this rule; the old one is finished before it is replaced
        // so it stops tracking its target.
        assert aValue == null || aValue.getContainingObject() == this;

        ValidationRuleSetReference existing = getRuleSetReference();
        if (existing != null) {
            existing.finished();
        }
        _ruleSetReference = aValue;
        setReferenceState(aValue);
        fireChangedNotification("ruleSet", -1, existing, aValue, originator);
    }

    @Override
    public void setRuleSetReference(String aName, ConfigUpdater originator) {
        ValidationRuleSetReference ref = null;
        if (aName != null) {
            ref = new ValidationRuleSetReference(this, aName);
        }
        setRuleSetReference(ref, originator);
    }

    @Override
    public boolean getDisable() {
        return _disable;
    }

    @Override
    public void setDisable(boolean aValue, ConfigUpdater originator) {

        boolean existing = getDisable();
        _disable = aValue;
        fireChangedNotification("disable", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        super.init();

        _exceptionMessage = null;
        _errorCode = null;
        _contextPath = new ArrayList<Path>();
        _ruleSetReference = null;
        _disable = false;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ValidationRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                ValidationRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * This class is used as a "init on demand holder" for the lazy initialisation of descriptors. It is not initialised
     * until it is first accessed by one of the static methods.
     */
    private static class ValidationRuleDescriptorsHolder {

        /**
         * Built on first use from the inherited named action set descriptors followed by this
         * class's own fields.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(ValidationRule.class, NamedActionSet.getNamedActionSetDescriptors(),
                        makeValidationRuleDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeValidationRuleDescriptors() {

        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

        // The middle numbers give the minimum count; ExceptionMessage, ruleSet and disable are
        // required, ErrorCode optional and ContextPath may repeat without limit (-1).
        l.add(new XMLFieldDescriptor("ExceptionMessage", "tmd:Literal", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("ErrorCode", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("ContextPath", "tmd:Path", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("ruleSet", "tmd:ValidationRuleSetReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        l.add(new XMLFieldDescriptor("disable", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));

        return l;
    }

    protected static OrderedXMLFieldDescriptors getValidationRuleDescriptors() {
        return ValidationRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getValidationRuleDescriptors();
    }

    /**
     * Returns the attributes or child elements currently set.
     */
    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {

        Object list = super.getFieldValuesOfTypeSmartReference();

        if (_ruleSetReference != null) {
            list = LazyList.add(list, _ruleSetReference);
        }

        // LazyList optimisation
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SMARTREF_ARRAY;
        }
        // When the LazyList is already a SmartReference array it is returned as is, with no copy.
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
     * Returns the validatable attributes or child elements currently set.
     */
    @Override
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {

        Object list = super.getFieldValuesOfTypeSimple();

        if (_exceptionMessage != null) {
            list = LazyList.add(list, _exceptionMessage);
        }
        if (_contextPath.size() > 0) {
            // LazyList.add flattens the list, so each context path becomes its own entry.
            list = LazyList.add(list, _contextPath);
        }

        // LazyList optimisation
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        }
        // When the LazyList is already a ValidatedValue array it is returned as is, with no copy.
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
     * Checks if the rule is applied to an object in a different group. If it is, the smart reference is marked as
     * unusable.
     *
     * @param sr The smart reference to the target.
     */
    static void ensureSameGroup(SmartReference sr) {
        if (sr != null) {
            String name = sr.getXMLName();
            // A colon in the XML name marks a reference qualified with another group, and rules
            // may only target objects in their own group.
            if (name != null && name.contains(":")) {
                sr.setUnusable(RULE_TARGET_ERROR);
            }
        }
    }

    @Override
    protected void buildDesignTime1PostChildren() {

        super.buildDesignTime1PostChildren();

        d_nonPrimitiveFailMsg = null;
        boolean hasNonPrimitiveErrors = false;

        _invalidContextPaths = false;

        // Assumes an input definition exists; with none, getTargetDefinition returns null and this
        // line throws.
        ensureSameGroup(getTargetDefinition().getRef());

        // Report a missing error code if the rule set enforces error codes.
        if (StringUtils.isValueNotSpecified(getErrorCode())) {

            // The error code is only demanded when the referenced rule set is loaded and enforces
            // codes; an unresolved rule set reports nothing here.
            ValidationRuleSet ruleSet = (ValidationRuleSet) getRuleSetReference().getObject();
            if (ruleSet != null && ruleSet.getEnforceErrorCodes()) {
                d_nonPrimitiveFailMsg = "Error Code not specified";
                hasNonPrimitiveErrors = true;
            }
        }

        // Each later check overwrites d_nonPrimitiveFailMsg, so only the last failing check's
        // message is kept, while hasNonPrimitiveErrors records that any check failed.
        if (getInputDefinitionCount() > 1) {
            d_nonPrimitiveFailMsg = "Can only use exactly one input definition for a validation rule";
            hasNonPrimitiveErrors = true;
        }

        InputOutputDefinition iod = getTargetDefinition();
        // The override is cleared before d_dadReferee is read, so each rebuild starts from the
        // referee of the target reference itself and an override from an earlier build cannot leak
        // into this one.
        iod.overrideReferee(null);
        if (iod.d_dadReferee != null) {
            if (getContextPathCount() == 1) {
                Path contextPath = getContextPath(0);
                contextPath.setContextNode(iod.d_dadReferee);
                DadNode addressee = contextPath.getAddressee();
                if (addressee != null) {
                    iod.overrideReferee(addressee);
                } else {
                    // An unresolved single path only counts as invalid when it holds a real value;
                    // the "- Please Specify -" text is an unfilled path and leaves the target
                    // referee as it is.
                    _invalidContextPaths = !contextPath.toString().equals("- Please Specify -");
                }
            } else if (getContextPathCount() > 0) {
                // Every path is resolved against the target's own referee, not against another
                // path, so the order of the paths does not change which addressees are found.
                for (int i = 0; i < getContextPathCount(); i++) {
                    Path contextPath = getContextPath(i);
                    contextPath.setContextNode(getTargetDefinition().d_dadReferee);
                    if (contextPath.getAddressee() == null) {
                        _invalidContextPaths = true;
                    }
                }

                // The common ancestor is looked up only when every path resolved; an unresolved
                // path would make getCommonAncestor return null and be wrongly reported as
                // incompatible.
                if (!_invalidContextPaths) {

                    // With several context paths, the target definition is re-pointed at the DAD node of the common
                    // ancestor type of all the path addressees.
                    DadNode commonAncestor = getCommonAncestor();

                    // With no common ancestor every context path is marked unusable, and the
                    // target referee stays as set by the target reference, because no single node
                    // covers all the paths.
                    if (commonAncestor == null) {
                        // The context paths have no common ancestor - report as a smart ref problem.
                        for (int i = 0; i < getContextPathCount(); i++) {
                            Path contextPath = getContextPath(i);
                            contextPath.setUnusable(CONTEXT_PATHS_INCOMPATIBLE);
                        }
                    } else {
                        iod.overrideReferee(commonAncestor);
                    }
                }
            }

            // Any invalid context path, whether from the single-path or the multi-path branch,
            // re-points the target at the stub node, so the rule is checked against a placeholder
            // rather than a half-resolved referee.
            if (_invalidContextPaths) {
                // Problem with the Context Paths which have a defined value.
                DadNode dn = DadNodeStub.getInstance();
                iod.overrideReferee(dn);
            }
        }

        if (_exceptionMessage == null) {
            d_nonPrimitiveFailMsg = "Exception message must be specified";
            hasNonPrimitiveErrors = true;
        } else {

            // Check that the number of placeholders in the exception message does not exceed the maximum
            String exceptionMessage = _exceptionMessage.toString();
            List<String> placeholders = PlaceholderStringUtils.parseFormatString(exceptionMessage);
            int size = placeholders.size();
            // The parsed list holds one more entry than there are placeholders, so the
            // pre-decrement turns it into the placeholder count; e.g. 6 entries give 5
            // placeholders, which exceeds MAX_PLACEHOLDERS of 4 and is reported, while 5 entries
            // give 4 and pass.
            if (--size > MAX_PLACEHOLDERS) {
                d_nonPrimitiveFailMsg = "Number of % placeholders (" + size + ") exception message exceeds maximum (" +
                        MAX_PLACEHOLDERS + ")";
                hasNonPrimitiveErrors = true;
                _exceptionMessage.setUnusable(d_nonPrimitiveFailMsg);
            }
        }
        
        

        // The content-error flag is set before the primitive checks run, so they see this build's
        // non-primitive result.
        setHasNonPrimitiveContentError(hasNonPrimitiveErrors);

        checkPrimitiveProblems();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {

        if (dgetNonPrimitiveFailMsg() != null) {
            recursion.appendErrorMessage(dgetNonPrimitiveFailMsg());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFromDataMoniker() {
        return "Source Data";
    }

    /**
     * Validation rules have no output data, so there is no moniker.
     */
    @Override
    public String getToDataMoniker() {
        return null;
    }

    /**
     * Checks that the target reference of the rule matches the name of its containing folder and that the rule set
     * reference matches the name of the containing rule set folder.
     * <p/>
     * The method will return null if
     * <ul>
     * <li>The target name matches the folder name and the rule set matches the name of the rule set folder. i.e.
     * everything aligns.</li>
     * <li>The target reference for the rule is blank.</li>
     * </ul>
     *
     * @return An error message if the fields do not match their containing objects or null if all is well.
     */
    @Override
    public String checkFieldsMatchFileNameAndLocation() {

        String s = super.checkFieldsMatchFileNameAndLocation();
        if (s != null) {
            return s;
        }

        ConfigFile cf = getConfigFile();
        String correctTargetName = cf.getParent().getRelativeName();
        NestedMap typeFolder = cf.getParent().getParent();
        String targetType = typeFolder.getRelativeName();
        InputOutputDefinition inputDef = getInputDefinition(0);

        // ensure that we read the right kind of reference to check th component reference matches, instead of just the message reference
        SmartReference ref;
        // The folder type picks which reference to compare: component, component type, or message
        // for any other folder.
        if (targetType.equals(GroupName.COMPONENTS.toString())) {
            ref = inputDef.getComponentReference();
        } else if (targetType.equals(GroupName.COMPONENT_TYPES.toString())) {
            ref = inputDef.getTypeReference();
        } else {
            ref = inputDef.getMessageReference();
        }

        // A blank target reference is accepted without further checks, including the rule set
        // check below.
        if (ref == null) {
            return null;
        }

        if (!ref.getLocalName().equals(correctTargetName)) {
            return "Name of target definition - " + ref.toString() +
                    " does not match name of containing folder for rule file - " + correctTargetName;
        }

        // Check that the reference matches the containing rule set.
        NestedMap ruleSetMDG = typeFolder.getParent();
        NestedMap ruleSet = ruleSetMDG.getParent();
        String correctRuleSet = ruleSet.getRelativeName();
        String objectsRuleSet = getRuleSetReference().toString();

        if (!correctRuleSet.equals(objectsRuleSet)) {
            return "Attribute: ruleSet=\"" + objectsRuleSet +
                    "\" does not match name of containing rule set folder for rule file - " + correctRuleSet;
        }

        return null;
    }

    /**
     * Make sure that the Smartrefs are consistent with the name of the object and its containing folder name.
     *
     * @param originator The originator who started the change.
     * @return True if any changes have been done, otherwise false.
     */
    @Override
    public boolean alignFieldsWithFileNameAndLocation(ConfigUpdater originator) {

        boolean changed = super.alignFieldsWithFileNameAndLocation(originator);

        ConfigFile cf = getConfigFile();
        String correctTargetName = cf.getParent().getRelativeName();
        NestedMap typeFolder = cf.getParent().getParent();
        String targetType = typeFolder.getRelativeName();
        InputOutputDefinition inputDef = getInputDefinition(0);

        // ensure that we read the right kind of reference to check th component reference matches, instead of just the message reference
        SmartReference ref;
        if (targetType.equals(GroupName.COMPONENTS.toString())) {
            ref = inputDef.getComponentReference();
        } else if (targetType.equals(GroupName.COMPONENT_TYPES.toString())) {
            ref = inputDef.getTypeReference();
        } else {
            ref = inputDef.getMessageReference();
        }
        // A reference with no local name is left alone; only a named reference that differs from
        // the folder is rewritten.
        if (ref != null && ref.getLocalName() != null && !ref.getLocalName().equals(correctTargetName)) {
            if (targetType.equals(GroupName.COMPONENTS.toString())) {
                inputDef.setComponentReference(correctTargetName, originator);
            } else if (targetType.equals(GroupName.COMPONENT_TYPES.toString())) {
                inputDef.setTypeReference(correctTargetName, originator);
            } else {
                inputDef.setMessageReference(correctTargetName, originator);
            }
            changed = true;
        }

        // Check that the reference matches the containing rule set.
        NestedMap ruleSetMDG = typeFolder.getParent();
        NestedMap ruleSet = ruleSetMDG.getParent();
        String correctRuleSet = ruleSet.getRelativeName();
        String objectsRuleSet = getRuleSetReference() == null ? null : getRuleSetReference().toString();

        // The rule set reference is rewritten from the folder name even when it was null,
        // replacing it with a new reference.
        if (!correctRuleSet.equals(objectsRuleSet)) {
            setRuleSetReference(correctRuleSet, originator);
            changed = true;
        }
        return changed;
    }

    @Override
    public InputOutputDefinition getTargetDefinition() {

        return getInputDefinitionCount() == 0 ? null : getInputDefinition(0);
    }

    /**
     * Returns the {@link DadNode} object being used by the {@link #getTargetDefinition() input definition}.
     *
     * @return null if the target definition is null, else the non-overridden DAD referee of the target definition.
     */
    @Override
    public DadNode getTargetDadNode() {
        return getTargetDefinition() == null ? null : getTargetDefinition().getNonOverriddenDadReferee();
    }

    /**
     * Checks if the context for the rule is compatible with a specified DAD node.
     *
     * @param def The node to check against.
     * @return True if the context is compatible, otherwise false.
     * @throws IllegalStateException if the rule does not have exactly one input definition and no output definitions.
     */
    public boolean canValidate(DadNode def) {
        // Only allowed with exactly one input and no outputs.
        if (getInputDefinitionCount() != 1 || getOutputDefinitionCount() != 0) {
            throw new IllegalStateException("Can only use this method when there is exactly one input definition");
        }

        // The non-overridden referee is used so that context paths, which may re-point the target,
        // do not change compatibility.
        DadNode myDad = getInputDefinition(0).getNonOverriddenDadReferee();

        return DadNodeUtils.isCompatibleContext(myDad, def, false);
    }

    /**
     * This is a convenience method which runs the validation without a runtime context.
     * <p/>
     * It is equivalent to calling
     * <pre>validate(target, (RuntimeContext) null)</pre>
     * <p/>
     *
     * @param target The MOM node to be validated.
     * @return True if there are no validation problems, otherwise false.
     * @throws ActionException if anything went wrong.
     */
    public boolean validate(MomNode target) throws ActionException {
        return validate(target, (RuntimeContext) null);
    }

    /**
     * Runs the validation on the target node, or on the nodes selected from it by the context paths.
     *
     * @param target         The MOM node being validated.
     * @param runtimeContext A runtime context to attach to the new runtime, or null.
     * @return True if there are no validation problems, otherwise false.
     * @throws ActionException if anything went wrong.
     */
    public boolean validate(MomNode target, RuntimeContext runtimeContext) throws ActionException {
        return callValidation(target, runtimeContext, null);
    }

    /**
     * Runs the validation from within an executing action, creating the runtime from the caller's runtime.
     *
     * @param target         The MOM node to be validated.
     * @param callingRuntime The runtime under which it is being executed.
     * @return True if there are no validation problems, otherwise false.
     * @throws ActionException if anything went wrong.
     */
    public boolean validate(MomNode target, ActionRuntime callingRuntime) throws ActionException {
        return callValidation(target, null, callingRuntime);
    }

    /**
     * Indicates that it is impossible for program control to fall through to the end of the generated method.
     *
     * @return true
     */
    @Override
    public boolean endsWithReturn() {
        return true;
    }

    /**
     * Calls the validation on the specified node. The validation is run as follows.
     * <ul>
     * <li>If there are no context paths, the validation is invoked with the node.</li>
     * <li>If there are context paths, each path is resolved from the node. Paths that point to nothing are skipped. The
     * validation is called with each node found in turn.</li>
     * </ul>
     *
     * @param target         The MOM node to be validated.
     * @param runtimeContext A runtime context object if there is one, or null if none is specified.
     * @param callingRuntime An action runtime, or null if it is being called as a top level method.
     * @return True if all validations passed, otherwise false.
     * @throws ActionException If it was not possible to execute some or all of the actions.
     */
    private boolean callValidation(MomNode target, RuntimeContext runtimeContext, ActionRuntime callingRuntime)
            throws ActionException {

        int contextPathCount = getContextPathCount();
        boolean result;

        // If there are context paths, then process those.
        if (contextPathCount > 0) {
            // Starts at true so that, with every path empty, the rule reports a pass.
            result = true;
            for (int k = 0; k < contextPathCount; k++) {

                // Get k'th context path
                Path p = getContextPath(k);
                MomPath mp = new MomPath(target, p);

                // For path with repeaters, apply the rule to each addressee.
                if (p.isAllRepetitions()) {
                    // With a repeating path the rule runs once per repetition found; no
                    // repetitions means no call and a pass for this path.
                    Object addressees = mp.getAllAddressees();
                    int addresseeCount = LazyList.size(addressees);
                    for (int l = 0; l < addresseeCount; l++) {
                        MomNode contextMomNode = (MomNode) LazyList.get(addressees, l);
                        // The AND runs every addressee even after a failure, so each failing node
                        // gets its own exception rather than stopping at the first.
                        result &= callValidationInner(contextMomNode, runtimeContext, callingRuntime);
                    }
                } else {
                    // Non repeaters
                    MomNode contextMomNode = mp.getAddressee();
                    // A non-repeating path that resolves to nothing is skipped and counts as a
                    // pass.
                    if (contextMomNode != null) {
                        result &= callValidationInner(contextMomNode, runtimeContext, callingRuntime);
                    }
                }
            }
        } else {

            // No context paths.
            result = callValidationInner(target, runtimeContext, callingRuntime);
        }
        return result;
    }

    /**
     * Performs the actual execution of the actions. If a calling runtime is given, the new runtime is made from it;
     * otherwise the runtime context is attached to the new runtime.
     *
     * @param target         The MOM node to be validated.
     * @param runtimeContext A runtime context object if there is one, or null if none is specified.
     * @param callingRuntime An action runtime, or null if it is being called as a top level method.
     * @return True if the validation passed, otherwise false.
     * @throws ActionException If it was not possible to execute some or all of the actions.
     */
    private boolean callValidationInner(MomNode target, RuntimeContext runtimeContext, ActionRuntime callingRuntime)
            throws ActionException {

        ActionRuntime runtime;
        if (callingRuntime != null) {
            // A nested call derives its runtime from the caller's runtime and leaves the context
            // untouched; only a top-level call attaches the given runtime context, which may be
            // null.
            runtime = makeRuntime(new Object[] { target }, null, callingRuntime);
        } else {
            runtime = makeRuntime(new Object[] { target }, null);
            runtime.setRuntimeContext(runtimeContext);
        }

        // The runtime is built before the disabled check, so a disabled rule still costs a runtime
        // but never runs its actions.
        if (getDisable()) {
            throw new IllegalStateException("Rule " + getName().toString() + " is disabled");
        }

        // Invoke the action.
        rExecuteActions(runtime);

        // Get the result.
        Object o = runtime.getResult();

        // Turn a failing result into a RulesetException.
        String exceptionMsg = "";
        boolean result;
        // A Boolean result decides pass or fail directly; a false attaches an exception built from
        // the rule's own message to the validated node.
        if (o instanceof Boolean) {
            result = (Boolean) o;
            if (!result) {

                // Create a RulesetException from the rule's exception message
                exceptionMsg = getExceptionMessage().toString();
                RulesetException rse = createRulesetException(getRuleSetReference().toString(), exceptionMsg);
                target.addException(rse);
            }
        } else if (o instanceof ValidationExceptionDetails) {
            ValidationExceptionDetails ved = (ValidationExceptionDetails) o;
            RulesetException rse = createRulesetException(getRuleSetReference().toString(), ved);

            // Attach the exception at the node given by the details.
            MomNode attachmentPoint = ved._attachmentPoint;
            // The exception goes on the node named in the details, which need not be the node the
            // rule was run on.
            attachmentPoint.addException(rse);
            result = false;
        } else {
            // A null result counts as a pass; any result other than Boolean, details or null is a
            // configuration error.
            if (o != null) {
                throw new ConfigurationRelatedActionException(getName().toString() + " did not return a valid result");
            }
            result = true;
        }

        return result;
    }

    /**
     * Creates a rule constraint.
     *
     * @return A string representing the rule constraint.
     */
    private String createRuleConstraint() {

        InputOutputDefinition targetDefinition = getTargetDefinition();
        SmartReference targetRef = targetDefinition == null ? null : targetDefinition.getRef();

        // The target reference may be null, which prints as "null" in the constraint.
        return "Rule " + getName() + " of " + targetRef;
    }

    /**
     * Creates and returns a new {@link RulesetException} for this rule. This will
     * <ul>
     * <li>Initialise it with the supplied name, exception message and rule constraint</li>
     * <li>If there is an error code present, then the error code is attached to the exception.</li>
     * </ul>
     *
     * @param reference    The name of the ruleset
     * @param exceptionMsg The exception message to attach.
     * @return A new {@link RulesetException}
     */
    private RulesetException createRulesetException(String reference, String exceptionMsg) {
        RulesetException rse = new RulesetException(reference, exceptionMsg, createRuleConstraint(), null);
        // A blank error code is left off the exception rather than set as empty.
        if (StringUtils.isNotBlank(getErrorCode())) {
            rse.setErrorCode(getErrorCode());
        }
        return rse;
    }

    /**
     * Creates and returns a new {@link RulesetException} for this rule. This will
     * <ul>
     * <li>Initialise it with the supplied name, the message and related nodes from the
     * {@link ValidationExceptionDetails}, and the rule constraint</li>
     * <li>If there is an error code present, then the error code is attached to the exception.</li>
     * </ul>
     *
     * @param reference The name of the ruleset
     * @param ved       The validation exception details which were raised.
     * @return A new {@link RulesetException}
     */
    private RulesetException createRulesetException(String reference, ValidationExceptionDetails ved) {

        String exceptionMsg = ved._exceptionMessage;
        MomNodeException.RelatedNode[] relNodes = ved._relatedNodes;
        RulesetException rse = new RulesetException(reference, exceptionMsg, createRuleConstraint(), relNodes);

        // A blank error code is left off the exception rather than set as empty.
        if (StringUtils.isNotBlank(getErrorCode())) {
            rse.setErrorCode(getErrorCode());
        }

        return rse;
    }

    /**
     * Returns the DAD node of the common ancestor type of the addressees of all the context paths specified.
     *
     * @return The DAD node of the common ancestor type. If any path has no addressee or there is no common ancestor,
     *         null is returned.
     */
    private DadNode getCommonAncestor() {

        // Start with the addressee of the first context path.
        Path contextPath = getContextPath(0);
        DadNode addressee = contextPath.getAddressee();
        if (addressee == null) {
            return null;
        }

        // The first path's type seeds the search, so a rule with one context path would get that
        // path's own type back.
        TypeSpecification bestCandidate = addressee.getEffectiveTypeSpecification();

        for (int i = 1; i < getContextPathCount(); i++) {
            contextPath = getContextPath(i);
            addressee = contextPath.getAddressee();
            if (addressee == null) {
                return null;
            }
            // The definition of the addressee of this path.
            TypeSpecification ts = addressee.getEffectiveTypeSpecification();

            // The candidate narrows one path at a time; once any pair has no shared type the
            // result is null and the loop stops, since no later type can restore an ancestor.
            bestCandidate = ts == null ? null : ts.getCommonAncestor(bestCandidate);
            if (bestCandidate == null) {
                return null;
            }
        }

        // Convert the common type specification back to a DAD node.
        return ComponentDefinition.getDadNode(bestCandidate);
    }

    /**
     * Returns the <b>run-time</b> validation rule, identified by its rule set, target and name.
     *
     * @param project         The configuration set.
     * @param ruleSetName     The name of the rule set.
     * @param targetGroupName The group of the target message, component or type.
     * @param targetType      The type folder of the target.
     * @param targetName      The name of the target.
     * @param ruleName        The name of the rule.
     * @return The rule object.
     * @throws com.zenvavio.transformer.configfiles.ConfigFileStructureException
     *          on errors in population of the configuration set
     * @throws com.zenvavio.transformer.configfiles.ConfigFileContentException
     *          if the rule does not exist
     */
    public static ValidationRule getValidationRuleRunTime(Project project, String ruleSetName, String targetGroupName,
                                                          String targetType, String targetName, String ruleName)
            throws ConfigFileStructureException, ConfigFileContentException {

        // The run-time object lives under the rule sets group, then validation rule sets, then the
        // rule set, the target's group, type and name, and finally the rule name.
        ConfigObject vr =
                project.getRunTimeObject(GroupName.RULE_SETS.toString(), GroupName.VALIDATION_RULE_SETS.toString(),
                        ruleSetName, targetGroupName, targetType, targetName, ruleName);

        return (ValidationRule) vr;
    }

    /**
     * Returns the canonical name of the config file holding this rule.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public String getCanonicalConfigFileName() {

        // The file name is built from the single input definition, so a rule without exactly one
        // cannot be named.
        if (getInputDefinitionCount() != 1) {
            throw new IllegalStateException("Rule has no target");
        }

        return ConfigFileNamerUtils.getConfigFileNameForRule(GroupName.VALIDATION_RULE_SETS, getRuleSetReference(),
                this, getInputDefinition(0));
    }
}
