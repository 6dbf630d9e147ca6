/*
 * Holds the shared configuration and checking logic for validation actions: an ordered list of
 * exception-text parameters, an optional attachment-point path and a list of related paths, each
 * edited through mutators that fire change notifications. At design-time build the action checks
 * that its root is a ValidationRule. It parses the rule's exception message into text pieces,
 * compares the placeholder count with the parameters, marks bad values unusable, and resolves the
 * paths against the DadNode of the rule's first input definition. buildRunTime depends on that
 * design-time state (d_target and the attachment point), so the design-time build has to run
 * first. At run time the static createValidationExceptionDetails combines the message with
 * evaluated parameters and locates the attachment and related nodes in the input message tree.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPath;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.PlaceholderStringUtils;
import com.zenvavio.transformer.util.TruncationUtils;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Subclasses supply getActionName, which is used only to word the error when the action sits under
 * something other than a ValidationRule.
 */
public abstract class ValidationAction extends ConfigObject implements ActionStepSpecialization {
    /**
     * Persistent parameter values, one per placeholder in the rule's exception text; created empty
     * by init, so every accessor below assumes init has run.
     */
    private java.util.List<NodeSpec> _exceptionTextParams;
    /**
     * Optional; when null the design-time build substitutes a "." path on the rule target, exposed
     * through dgetAttachmentPoint.
     */
    private com.zenvavio.transformer.dad.simpletypes.Path _attachmentPoint;
    private java.util.List<com.zenvavio.transformer.dad.simpletypes.Path> _relatedPaths;
    /**
     * Placeholder count derived from the parsed exception text (pieces minus one); zero until a
     * design-time build sets it, which also makes removeExtraneousExceptionParams drop every
     * parameter.
     */
    protected int d_numParams;
    protected String d_exceptionText;
    protected java.lang.String d_errorMessage;
    /**
     * DadNode of the rule's first input definition; every path here is resolved relative to it.
     */
    protected DadNode d_target;
    protected Path d_defaultAttachmentPoint;
    /**
     * Text between placeholders as returned by PlaceholderStringUtils.parseFormatString, later
     * passed unchanged to combineStrings at run time.
     */
    protected List<String> d_exceptionTextPieces;
    /**
     * Design-time copy of the persistent parameters, possibly extended with display-only
     * placeholder NodeSpecs; edits to it never reach the persistent list.
     */
    protected List<NodeSpec> d_exceptionTextParams;
    /**
     * Run-time resolved paths, built by buildRunTime and cleared by unbuildRunTime.
     */
    private List<com.zenvavio.transformer.dad.simpletypes.Path> r_relatedPaths;
    private com.zenvavio.transformer.dad.simpletypes.Path r_attachmentPoint;

    public NodeSpec getExceptionTextParams(int index) {
        return this._exceptionTextParams.get(index);
    }

    public int getExceptionTextParamsCount() {
        return this._exceptionTextParams.size();
    }

    public int indexOfExceptionTextParams(NodeSpec aValue) {
        return this._exceptionTextParams.indexOf(aValue);
    }

    /**
     * Appends to the end, so the insert notification reports index count-1; the child is attached
     * and its state set before listeners are told, so they observe the finished insert.
     */
    public void addExceptionTextParams(NodeSpec aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException ("Cannot add a null value to a list");
        }
        this._exceptionTextParams.add(aValue);
        aValue.setContainingObject(this, "ExceptionTextParams");
        setChildState(aValue);
        fireInsertedNotification("ExceptionTextParams", getExceptionTextParamsCount() - 1, aValue, originator);
    }

    /**
     * Same as the append form but inserts at index, shifting later entries up; an index outside
     * 0..count makes ArrayList throw before any notification fires.
     */
    public void addExceptionTextParams(int index, NodeSpec aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException ("Cannot add a null value to a list");
        }
        this._exceptionTextParams.add(index, aValue);
        aValue.setContainingObject(this, "ExceptionTextParams");
        setChildState(aValue);
        fireInsertedNotification("ExceptionTextParams", index, aValue, originator);
    }

    /**
     * The removed NodeSpec is told it is finished before it leaves the list, and the delete
     * notification carries it along with the index it had.
     */
    public void removeExceptionTextParams(int index, ConfigUpdater originator) {
        NodeSpec existing = getExceptionTextParams(index);
        if (existing != null) {
            existing.finished();
        }
        this._exceptionTextParams.remove(index);
        if (existing != null) {
            fireDeletedNotification("ExceptionTextParams", index, existing, originator);
        }
    }

    public void removeExceptionTextParams(NodeSpec target, ConfigUpdater originator) {
        int index = this._exceptionTextParams.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException ("target object not present");
        }
        removeExceptionTextParams(index, originator);
    }

    /**
     * Replaces in place: the outgoing NodeSpec is finished, the incoming one adopted, and the
     * changed notification carries both.
     */
    public void setExceptionTextParams(int index, NodeSpec aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException ("Cannot set a null value in a list");
        }
        NodeSpec existing = getExceptionTextParams(index);
        if (existing != null) {
            existing.finished();
        }
        this._exceptionTextParams.set(index, aValue);
        aValue.setContainingObject(this, "ExceptionTextParams");
        setChildState(aValue);
        fireChangedNotification("ExceptionTextParams", index, existing, aValue, originator);
    }

    /**
     * Looks up oldValue by equals via indexOf, so only the first matching entry is replaced.
     */
    public void replaceExceptionTextParams(NodeSpec oldValue, NodeSpec newValue, ConfigUpdater originator) {
        if (newValue == null) {
            throw new IllegalArgumentException ("Cannot replace a value in a list with null");
        }
        int index = this._exceptionTextParams.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException ("target object not present");
        }
        setExceptionTextParams(index, newValue, originator);
    }

    /**
     * newIndex is applied after the removal, e.g. [a,b,c] with oldIndex 0 and newIndex 2 becomes
     * [b,c,a]; the notification passes the moved value as both old and new.
     */
    public void resequenceExceptionTextParams(int oldIndex, int newIndex, ConfigUpdater originator) {
        NodeSpec oldValue = this._exceptionTextParams.remove(oldIndex);
        this._exceptionTextParams.add(newIndex, oldValue);
        fireResequencedNotification("ExceptionTextParams", oldIndex, oldValue, newIndex, oldValue, originator);
    }

    public com.zenvavio.transformer.dad.simpletypes.Path getAttachmentPoint() {
        return this._attachmentPoint;
    }

    /**
     * Accepts null to clear the attachment point; -1 marks the notification as being for a
     * single-valued field rather than a list position.
     */
    public void setAttachmentPoint(com.zenvavio.transformer.dad.simpletypes.Path aValue, ConfigUpdater originator) {
        com.zenvavio.transformer.dad.simpletypes.Path existing = getAttachmentPoint();
        this._attachmentPoint = aValue;
        fireChangedNotification("AttachmentPoint", -1, existing, aValue, originator);
    }

    public com.zenvavio.transformer.dad.simpletypes.Path getRelatedPaths(int index) {
        return this._relatedPaths.get(index);
    }

    public int getRelatedPathsCount() {
        return this._relatedPaths.size();
    }

    public int indexOfRelatedPaths(com.zenvavio.transformer.dad.simpletypes.Path aValue) {
        return this._relatedPaths.indexOf(aValue);
    }

    /**
     * Unlike exception parameters, paths are not given a containing object or child state; they
     * are only stored and announced.
     */
    public void addRelatedPaths(com.zenvavio.transformer.dad.simpletypes.Path aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException ("Cannot add a null value to a list");
        }
        this._relatedPaths.add(aValue);
        fireInsertedNotification("RelatedPaths", getRelatedPathsCount() - 1, aValue, originator);
    }

    public void addRelatedPaths(int index, com.zenvavio.transformer.dad.simpletypes.Path aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException ("Cannot add a null value to a list");
        }
        this._relatedPaths.add(index, aValue);
        fireInsertedNotification("RelatedPaths", index, aValue, originator);
    }

    /**
     * No finished call is made here, since Path values are not attached as children when added.
     */
    public void removeRelatedPaths(int index, ConfigUpdater originator) {
        com.zenvavio.transformer.dad.simpletypes.Path existing = getRelatedPaths(index);
        this._relatedPaths.remove(index);
        if (existing != null) {
            fireDeletedNotification("RelatedPaths", index, existing, originator);
        }
    }

    public void removeRelatedPaths(com.zenvavio.transformer.dad.simpletypes.Path target, ConfigUpdater originator) {
        int index = this._relatedPaths.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException ("target object not present");
        }
        removeRelatedPaths(index, originator);
    }

    public void setRelatedPaths(int index, com.zenvavio.transformer.dad.simpletypes.Path aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException ("Cannot set a null value in a list");
        }
        com.zenvavio.transformer.dad.simpletypes.Path existing = getRelatedPaths(index);
        this._relatedPaths.set(index, aValue);
        fireChangedNotification("RelatedPaths", index, existing, aValue, originator);
    }

    public void replaceRelatedPaths(com.zenvavio.transformer.dad.simpletypes.Path oldValue, com.zenvavio.transformer.dad.simpletypes.Path newValue, ConfigUpdater originator) {
        if (newValue == null) {
            throw new IllegalArgumentException ("Cannot replace a value in a list with null");
        }
        int index = this._relatedPaths.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException ("target object not present");
        }
        setRelatedPaths(index, newValue, originator);
    }

    public void resequenceRelatedPaths(int oldIndex, int newIndex, ConfigUpdater originator) {
        com.zenvavio.transformer.dad.simpletypes.Path oldValue = this._relatedPaths.remove(oldIndex);
        this._relatedPaths.add(newIndex, oldValue);
        fireResequencedNotification("RelatedPaths", oldIndex, oldValue, newIndex, oldValue, originator);
    }

    /**
     * Resets all three persistent fields to their empty state; the list accessors and mutators all
     * rely on the two lists being non-null.
     */
    @Override
    public void init() {
        this._exceptionTextParams = new ArrayList<>();
        this._attachmentPoint = null;
        this._relatedPaths = new ArrayList<>();
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder tmdDecoder, ConfigDecodable root) throws ConfigFileStructureException {
        // Parent construction completes first, then this class's local descriptors are applied to
        // its own fields.
        super.endConstructionImpl(tmdDecoder, root);
        ConfigObject.endConstruction(ValidationActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ValidationActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * Holder class defers building the descriptor container until it is first accessed, per normal
     * JVM class-initialisation rules.
     */
    private static class ValidationActionDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ValidationAction.class, null, makeValidationActionDescriptors(), null);
    }

    /**
     * Each persistent field is described as an element with its XML type; AttachmentPoint is the
     * only single-valued one, while the two lists are open-ended.
     */
    private static Collection<XMLFieldDescriptor> makeValidationActionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("ExceptionTextParams", "tmd:NodeSpec", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("AttachmentPoint", "tmd:Path", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("RelatedPaths", "tmd:Path", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getValidationActionDescriptors() {
        return ValidationActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getValidationActionDescriptors();
    }

    /**
     * Adds the exception parameters to whatever nested children the parent reports; an empty total
     * yields the shared empty array, an array result is returned as is, and anything else is
     * copied element by element with a ConfigObject cast.
     */
    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        Object list = super.getFieldValuesOfTypeNested();
        if (this._exceptionTextParams.size() > 0) {
            list = LazyList.add(list, this._exceptionTextParams);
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
            a[i] = (ConfigObject)LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Simple values are collected in order: parent's first, then the attachment point if set, then
     * the related paths; each must be a ValidatedValue for the copy loop's cast to hold.
     */
    @Override
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        if (this._attachmentPoint != null) {
            list = LazyList.add(list, this._attachmentPoint);
        }
        if (this._relatedPaths.size() > 0) {
            list = LazyList.add(list, this._relatedPaths);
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
            a[i] = (ValidatedValue)LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Shared by unbuildDesignTime and the start of the design-time build, so no error message,
     * target or parameter copy from an earlier build survives into the next one.
     */
    private void clearDesignTimeVariables() {
        this.d_errorMessage = null;
        this.d_exceptionText = null;
        this.d_numParams = 0;
        this.d_defaultAttachmentPoint = null;
        this.d_target = null;
        this.d_exceptionTextParams = null;
        this.d_exceptionTextPieces = null;
    }

    /**
     * Returns the live persistent list rather than a copy; the design-time build copies it before
     * extending it.
     */
    List<NodeSpec> getExceptionTextParams() {
        return this._exceptionTextParams;
    }

    /**
     * Inserts a literal "- Please Specify -" parameter at index, through the notifying add so
     * listeners see it like any other value.
     */
    private void addPleaseSpecifyExceptionParam(int index, ConfigUpdater originator) {
        NodeSpec ns = new NodeSpec();
        ns.setLiteral(new Literal("- Please Specify -"), null);
        addExceptionTextParams(index, ns, originator);
    }

    public int dgetNumParams() {
        return this.d_numParams;
    }

    public DadNode dgetTarget() {
        return this.d_target;
    }

    public String dgetExceptionText() {
        return this.d_exceptionText;
    }

    /**
     * The default "." path is set only when no explicit attachment point exists, so this yields
     * the default after a design build and otherwise the explicit path, which can be null before
     * any build.
     */
    public Path dgetAttachmentPoint() {
        if (this.d_defaultAttachmentPoint == null) {
            return this._attachmentPoint;
        }
        return this.d_defaultAttachmentPoint;
    }

    public List<NodeSpec> dgetExceptionTextParams() {
        return this.d_exceptionTextParams;
    }

    /**
     * Exposes the persistent related-path list itself; callers that modify it bypass the change
     * notifications.
     */
    public List<com.zenvavio.transformer.dad.simpletypes.Path> dgetRelatedPaths() {
        return this._relatedPaths;
    }

    public List<com.zenvavio.transformer.dad.simpletypes.Path> rgetRelatedPaths() {
        return this.r_relatedPaths;
    }

    public com.zenvavio.transformer.dad.simpletypes.Path rgetAttachmentPoint() {
        return this.r_attachmentPoint;
    }

    /**
     * Past the end, a non-null string pads the gap with "- Please Specify -" paths, e.g. count 1
     * and index 3 adds placeholders at 1 and 2 and the new path at 3; a null string past the end
     * does nothing. Inside the list, a string replaces the entry and null removes it.
     */
    public void setRelatedPaths(int index, String pathString, ConfigUpdater originator) {
        if (index >= getRelatedPathsCount()) {
            if (pathString != null) {
                Path newPath = new Path(pathString);
                int startIndex = getRelatedPathsCount();
                // fill any gap up to the requested index with placeholder paths
                for (int i = startIndex; i < index; ++i) {
                    Path p = new Path("- Please Specify -");
                    addRelatedPaths(i, p, originator);
                }
                addRelatedPaths(index, newPath, originator);
            }
        } else if (pathString != null) {
            Path oldPath = this.getRelatedPaths(index);
            Path newPath = new Path(pathString);
            this.replaceRelatedPaths(oldPath, newPath, originator);
        } else {
            this.removeRelatedPaths(index, originator);
        }
    }

    /**
     * If the index is past the end, the gap is filled with "- Please Specify -" literals, and a
     * null value also becomes such a literal. If the index is inside the list, null removes the
     * entry and then prunes unspecified extras. An index equal to the count with a null value
     * also adds such a literal.
     */
    public void setExceptionTextParam(int index, NodeSpec newNs, ConfigUpdater originator) {
        // Count is read once, so the three branches compare index against the size before any
        // insertion.
        int etpCount = getExceptionTextParamsCount();
        if (index > etpCount) {
            for (int i = etpCount; i < index; ++i) {
                this.addPleaseSpecifyExceptionParam(i, originator);
            }
            if (newNs == null) {
                this.addPleaseSpecifyExceptionParam(index, originator);
            } else {
                this.addExceptionTextParams(index, newNs, originator);
            }
        } else if (index < etpCount) {
            if (newNs == null) {
                this.removeExceptionTextParams(index, originator);
                // Pruning uses d_numParams from the last design-time build, so with no build yet
                // (zero) every remaining parameter is removed.
                this.removeExtraneousExceptionParams(originator);
            } else {
                // Replacement goes through replaceExceptionTextParams, which finds the first entry
                // equal to oldNs.
                NodeSpec oldNs = this.getExceptionTextParams(index);
                this.replaceExceptionTextParams(oldNs, newNs, originator);
            }
        } else {
            if (newNs == null) {
                this.addPleaseSpecifyExceptionParam(index, originator);
            } else {
                this.addExceptionTextParams(index, newNs, originator);
            }
        }
    }

    @Override
    public boolean shouldExecuteIfBreakpoint() {
        return false;
    }

    /**
     * The parameter entry appears only when the last design-time build found placeholders, and
     * reads like "Value 1: x, Value 2: y"; the attachment entry is always added and needs
     * dgetAttachmentPoint to be non-null.
     */
    @Override
    public List<SearchableString> getSearchableStrings() {
        List<SearchableString> searchables = new ArrayList<SearchableString>();
        if (this.dgetNumParams() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this._exceptionTextParams.size(); ++i) {
                NodeSpec ns = this._exceptionTextParams.get(i);
                // Untruncated text is used so searches match the full parameter value rather than
                // a shortened display form.
                sb.append("Value ").append(i + 1).append(": ").append(TruncationUtils.getUntruncatedString(ns.getTruncatable()));
                // Skips the separator after the last item so the joined string has no trailing
                // comma.
                if (i >= this._exceptionTextParams.size() - 1) continue;
                sb.append(", ");
            }
            SearchableString exceptionTextParamsSearchable = new SearchableString(this, sb.toString()).withContextDescription("Exception Text Parameters").asMultiLine(true);
            searchables.add(exceptionTextParamsSearchable);
        }
        StringBuilder sb = new StringBuilder();
        // Related paths, if any, are appended after the attachment point in one string, separated
        // by "; ".
        sb.append("Attachment Point: ").append(this.dgetAttachmentPoint().getAbsolutePath().toString());
        if (this.getRelatedPathsCount() > 0) {
            sb.append("; Related Paths: ");
            for (int i = 0; i < this._relatedPaths.size(); ++i) {
                Path path = this._relatedPaths.get(i);
                sb.append("Related Path ").append(i + 1).append(": ").append(path.getAbsolutePath().toString());
                if (i >= this._relatedPaths.size() - 1) continue;
                sb.append(", ");
            }
        }
        SearchableString attachmentsSearchable = new SearchableString(this, sb.toString()).withContextDescription("Attachments").asMultiLine(true);
        searchables.add(attachmentsSearchable);
        return searchables;
    }

    protected abstract String getActionName();

    /**
     * The parent's problems are reported first, then the single message left by the last
     * design-time build, if any.
     */
    @Override
    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
        super.reportNonPrimitiveProblems(recursion);
        if (this.d_errorMessage != null) {
            recursion.appendErrorMessage(this.d_errorMessage);
        }
    }

    @Override
    protected void unbuildDesignTime() {
        this.clearDesignTimeVariables();
    }

    /**
     * Runs after the children have built; it recomputes all design-time state from scratch and
     * leaves the error flags set by its checks.
     */
    @Override
    protected void buildDesignTime2PostChildren() {
        this.setHasNonPrimitiveContentError(false);
        this.clearDesignTimeVariables();
        ConfigObject co = getRootObject();
        // A non-null result means the root is not a ValidationRule; the remaining steps need the
        // rule's exception message and input definition, so the method stops after finishing the
        // error bookkeeping.
        this.d_errorMessage = ValidationAction.validNasType(this.getActionName(), co);
        if (this.d_errorMessage != null) {
            this.setHasNonPrimitiveContentError(true);
            this.checkPrimitiveProblems();
            this.resetChildErrorFlags();
            return;
        }
        // The cast holds because validNasType returns null only for a ValidationRule root.
        ValidationRule rule = (ValidationRule)this.getRootObject();
        this.d_exceptionText = rule.getExceptionMessage().toString();
        this.d_exceptionTextPieces = PlaceholderStringUtils.parseFormatString(this.d_exceptionText);
        // one more text piece than there are placeholders
        this.d_numParams = this.d_exceptionTextPieces.size() - 1;
        this.d_exceptionTextParams = new ArrayList<NodeSpec>(this.getExceptionTextParams());
        // Too many values: e.g. 1 placeholder with 3 parameters gives "Only expecting 1 exception
        // text parameters - found 3 values" and marks parameters 1 and 2 unusable.
        if (this.d_numParams < this.getExceptionTextParamsCount()) {
            NodeSpec ns;
            String msgNumParams = this.d_numParams == 0 ? "Expecting no" : "Only expecting " + this.d_numParams;
            this.d_errorMessage = msgNumParams + " exception text parameters - found " + this.getExceptionTextParamsCount() + " values";
            this.setHasNonPrimitiveContentError(true);
            for (int i = this.d_numParams; i < this.getExceptionTextParamsCount(); ++i) {
                ns = this.getExceptionTextParams(i);
                ns.setUnusable("Unexpected value parameter found ");
            }
        } else if (this.d_numParams > this.getExceptionTextParamsCount()) {
            this.d_errorMessage = "Incompatible number of % and values provided";
            // at most four placeholder parameters are added for display
            int maxPlaceHoldersAllowed = this.d_numParams > 4 ? 4 : this.d_numParams;
            for (int i = this.getExceptionTextParamsCount(); i < maxPlaceHoldersAllowed; ++i) {
                NodeSpec ns = new NodeSpec();
                ns.setLiteral(new Literal("- Please Specify -"), null);
                ns.setUnusable("No value has been supplied for " + (i + 1));
                this.d_exceptionTextParams.add(ns);
                this.setHasNonPrimitiveContentError(true);
            }
        }
        // Each persistent parameter is checked in turn and later failures overwrite d_errorMessage
        // with the same text; non-path values and paths without a display path pass unchecked.
        for (int i = 0; i < this.getExceptionTextParamsCount(); ++i) {
            NodeSpec ns = this.getExceptionTextParams(i);
            if (!ns.dIsValueSpecified()) {
                this.d_errorMessage = "Invalid values provided";
                ns.setUnusable("No value has been supplied for " + (i + 1));
                continue;
            }
            PathNodeSpec pns = ns.getPathNodeSpec();
            if (pns == null) continue;
            Path p = pns.dgetDisplayPath();
            if (p == null) continue;
            DadNode dn = p.getAddressee();
            // Repeat-count paths are accepted before the single-node test, so they never count as
            // a complex node.
            if (p.isRepeatCount()) continue;
            if (!p.isSingleNode()) {
                this.d_errorMessage = "Invalid values provided";
                ns.setUnusable("Value " + (i + 1) + " cannot use a Complex Node");
                continue;
            }
            // A single-node path is accepted when its addressee is null or has a non-null dgetBOT;
            // any other addressee is reported as not Simple Content.
            if (dn == null || dn.dgetBOT() != null) continue;
            this.d_errorMessage = "Invalid values provided";
            ns.setUnusable("Value " + (i + 1) + " can only use Simple Content");
        }
        // Design-time resolver (false); buildRunTime asks for the run-time one with true.
        PathSpecificationResolver psr = ((ValidationRule)this.getRootObject()).getPathSpecificationResolver(false, this);
        InputOutputDefinition iod = rule.getInputDefinition(0);
        this.d_target = iod.getDadNode();
        // An explicit attachment point is resolved with the resolver and must address one node;
        // otherwise both the path and the action's message record the error.
        if (this._attachmentPoint != null) {
            this._attachmentPoint.setContextNode(this.d_target, psr);
            if (!this._attachmentPoint.isSingleNode()) {
                this.d_errorMessage = "Invalid values provided";
                this._attachmentPoint.setUnusable("Must refer to a single node");
            }
        } else {
            // without an explicit attachment point the rule target itself is used
            this.d_defaultAttachmentPoint = new Path(".");
            this.d_defaultAttachmentPoint.setContextNode(this.d_target);
        }
        // Each related path is resolved the same way; a multi-node path is marked unusable but
        // d_errorMessage is left unchanged.
        for (int i = 0; i < this.getRelatedPathsCount(); ++i) {
            Path p = this.getRelatedPaths(i);
            p.setContextNode(this.d_target, psr);
            if (p.isSingleNode()) continue;
            p.setUnusable("Related Path " + (i + 1) + " must refer to a single node");
        }
        // Primitive checks and the child error flag reset run last, after every child has been
        // marked.
        this.checkPrimitiveProblems();
        this.resetChildErrorFlags();
    }

    /**
     * Depends on the design-time build for d_target and the attachment point; dgetAttachmentPoint
     * must be non-null here.
     */
    @Override
    protected void buildRunTime() {
        for (NodeSpec ns : this._exceptionTextParams) {
            if (ns == null) continue;
            // Every parameter is given the ignore-all ActionExceptionSet before the rule runs.
            ns.rsetAER(ActionExceptionSet.getIgnoreAllSet(), false);
        }
        PathSpecificationResolver psr = ((ValidationRule)this.getRootObject()).getPathSpecificationResolver(true, this);
        // A new Path is built from the design point's string, so the run-time context does not
        // alter the design-time Path object.
        this.r_attachmentPoint = new Path(this.dgetAttachmentPoint().toString());
        this.r_attachmentPoint.setContextNode(this.d_target, psr);
        int count = this.getRelatedPathsCount();
        this.r_relatedPaths = new ArrayList<>(count);
        // Related paths are the same Path objects used at design time, re-contexted with the
        // run-time resolver rather than copied.
        for (int i = 0; i < count; ++i) {
            Path p = this.getRelatedPaths(i);
            p.setContextNode(this.d_target, psr);
            this.r_relatedPaths.add(p);
        }
    }

    @Override
    protected void unbuildRunTime() {
        super.unbuildRunTime();
        this.r_attachmentPoint = null;
        this.r_relatedPaths = null;
    }

    @Override
    public boolean isThisOrSpecificChildInError() {
        return this.isChildInError() || this.isInError();
    }

    /**
     * With no placeholders, every parameter is removed. Otherwise surplus entries go in two
     * passes: unspecified ones from the end down to d_numParams, then unspecified ones from the
     * front. Each pass stops at the first specified value. E.g. 2 placeholders and [A,-,B,-,-]
     * becomes [A,-,B]; [-,A,B] becomes [A,B].
     */
    public void removeExtraneousExceptionParams(ConfigUpdater originator) {
        if (this.d_numParams <= 0) {
            while (this.getExceptionTextParamsCount() > 0) {
                this.removeExceptionTextParams(0, originator);
            }
            return;
        }
        // drop unspecified trailing parameters first, then unspecified leading ones
        if (this.getExceptionTextParamsCount() > this.d_numParams) {
            for (int i = this.getExceptionTextParamsCount() - 1; i >= this.d_numParams; --i) {
                NodeSpec ns = this.getExceptionTextParams(i);
                if (ns.dIsValueSpecified()) break;
                this.removeExceptionTextParams(i, originator);
            }
        }
        if (this.getExceptionTextParamsCount() > this.d_numParams) {
            while (this.getExceptionTextParamsCount() > this.d_numParams) {
                NodeSpec ns = this.getExceptionTextParams(0);
                if (ns.dIsValueSpecified()) break;
                this.removeExceptionTextParams(0, originator);
            }
        }
    }

    /**
     * Returns null when co is a ValidationRule, otherwise a message such as "<action> cannot be
     * called from a Mapping Definition", falling back to co's name for other root types.
     */
    static String validNasType(String actionName, ConfigObject co) {
        if (!(co instanceof ValidationRule)) {
            String error = actionName + " cannot be called from ";
            if (co instanceof MappingDefinition) {
                error = error + "a Mapping Definition";
            } else if (co instanceof ConditionDefinition) {
                error = error + "a Condition Definition";
            } else if (co instanceof EnrichmentRule) {
                error = error + "an Enrichment Rule";
            } else {
                error = error + co.getName().toString();
            }
            return error;
        }
        return null;
    }

    /**
     * Resolves the attachment point against the first run-time input. When no node is there, the
     * nearest existing ancestor becomes the exception's node and an extra related entry flags the
     * missing point. That entry comes first and is marked non-related (false), while each related
     * path's entry is marked true.
     */
    protected static ValidationExceptionDetails createValidationExceptionDetails(String dExceptionText, List<String> exceptionTextPieces, List<NodeSpec> exceptionParams, Path attachmentPointPath, List<Path> relatedPaths, ActionRuntime runtime) throws ActionException, SkipAction {
        boolean attachmentAbsent;
        String exceptionText = ValidationAction.combineErrorMessageWithParams(dExceptionText, exceptionTextPieces, exceptionParams, runtime);
        attachmentAbsent = false;
        MomNode input = (MomNode)runtime._input[0];
        // Evaluating the message first means a failing parameter throws before any node lookup
        // happens.
        MomPath apMomPath = new MomPath(input, attachmentPointPath, runtime);
        MomNode apMomNode = apMomPath.getAddressee();
        if (apMomNode == null) {
            attachmentAbsent = true;
            apMomNode = apMomPath.getAddresseeOrClosestAncestor();
        }
        ArrayList<MomNodeException.RelatedNode> relatedNodes = new ArrayList<MomNodeException.RelatedNode>();
        if (attachmentAbsent) {
            MomNodeException.RelatedNode rn = new MomNodeException.RelatedNode(ValidationAction.getPathForRelatedNode(apMomPath, input), null, attachmentAbsent, false);
            relatedNodes.add(rn);
        }
        if (relatedPaths.size() > 0) {
            for (Path p : relatedPaths) {
                MomPath mp = new MomPath(input, p, runtime);
                MomNode mn = mp.getAddressee();
                String data = null;
                boolean isAbsent = mn == null;
                // Only a present SimpleNode contributes its value fragment; absent or non-simple
                // nodes are recorded with null data.
                if (!isAbsent && mn instanceof SimpleNode) {
                    SimpleNode sn = (SimpleNode)mn;
                    data = sn.getValueFragment();
                }
                MomNodeException.RelatedNode rn = new MomNodeException.RelatedNode(ValidationAction.getPathForRelatedNode(mp, input), data, isAbsent, true);
                relatedNodes.add(rn);
            }
        }
        return new ValidationExceptionDetails(exceptionText, apMomNode, relatedNodes.toArray(new MomNodeException.RelatedNode[relatedNodes.size()]));
    }

    /**
     * Builds the abbreviated path from the rule target without simple content; when the target is
     * not the root of its tree, the target's own abbreviated path is prefixed with "/".
     */
    private static String getPathForRelatedNode(MomPath mp, MomNode ruleTarget) {
        String fromRuleTarget = mp.stringifier(true).abbreviated().withoutSimpleContent().toString();
        if (ruleTarget != ruleTarget.getRoot()) {
            String toRuleTarget = ruleTarget.stringifier().abbreviated().withoutContext().toString();
            return toRuleTarget + "/" + fromRuleTarget;
        }
        return fromRuleTarget;
    }

    /**
     * The array passed to combineStrings holds the whole exception text as a literal first, then
     * each parameter in order, so parameter k is at array index k.
     */
    protected static String combineErrorMessageWithParams(String exceptionText, List<String> exceptionTextPieces, List<NodeSpec> exceptionParams, ActionRuntime runtime) throws ActionException, SkipAction {
        ArrayList<NodeSpec> nodeSpecList = new ArrayList<NodeSpec>();
        NodeSpec ns = new NodeSpec();
        ns.setLiteral(new Literal(exceptionText), null);
        nodeSpecList.add(ns);
        nodeSpecList.addAll(exceptionParams);
        NodeSpec[] nsLists = nodeSpecList.toArray(new NodeSpec[nodeSpecList.size()]);
        return PlaceholderStringUtils.combineStrings(runtime, nsLists, exceptionTextPieces);
    }
}
