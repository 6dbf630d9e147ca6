/*
 * Holds a named rule set configuration: a description, an ordered list of rule set keys and a
 * name, whose setters fire change notifications. At run time it lazily indexes which rules apply
 * to each DadNode. loadRuleSet climbs to the topmost parent of a node and loads each such root
 * once. For each config-object node it first loads the rules of the other nodes that node can
 * target, then its own rule files from a project folder derived from its config file name, then
 * walks its subtree with RuleSetCollectorCallback. Results land in rulesIndex and are read through
 * getRules. Every file opened along the way is recorded in openFiles and closed, with both indexes
 * cleared, when the run-time state is unbuilt.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.environment.TraceEnv;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.RuleSetReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.plugin.RuleExecutionTimer;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.util.ClassName;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply getRuleSetGroupName, which selects the project folder, under the rule sets
 * group, where their rule files are looked up.
 */
public abstract class RuleSet extends ConfigObject
        implements RootObject {
    public Description getDescription() {
        return _description;
    }

    /**
     * Scalar properties report index -1 in change notifications; listeners get both the previous
     * and the new value, and the originator is passed through unchanged.
     */
    public void setDescription(Description aValue, ConfigUpdater originator) {
        Description existing = getDescription();
        _description = aValue;
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }

    public String getRuleSetKey(int index) {
        return _ruleSetKey.get(index);
    }

    public int getRuleSetKeyCount() {
        return _ruleSetKey.size();
    }

    public int indexOfRuleSetKey(String aValue) {
        return _ruleSetKey.indexOf(aValue);
    }

    /**
     * Null keys are rejected, so the list never holds null; the insert notification carries the
     * position the value landed at, which is always the last one.
     */
    public void addRuleSetKey(String aValue, ConfigUpdater originator) {
        if (aValue == null)
            throw new IllegalArgumentException("Cannot add a null value to a list");
        _ruleSetKey.add(aValue);
        fireInsertedNotification("ruleSetKey", getRuleSetKeyCount() - 1, aValue, originator);
    }

    /**
     * Inserts at index and shifts later keys up; an index outside 0..size makes ArrayList throw
     * IndexOutOfBoundsException before any notification fires.
     */
    public void addRuleSetKey(int index, String aValue, ConfigUpdater originator) {
        if (aValue == null)
            throw new IllegalArgumentException("Cannot add a null value to a list");
        _ruleSetKey.add(index, aValue);
        fireInsertedNotification("ruleSetKey", index, aValue, originator);
    }

    /**
     * The key is read first so the delete notification can carry the removed value; an invalid
     * index throws from that lookup and leaves the list unchanged.
     */
    public void removeRuleSetKey(int index, ConfigUpdater originator) {
        String existing = getRuleSetKey(index);
        _ruleSetKey.remove(index);
        if (existing != null)
            fireDeletedNotification("ruleSetKey", index, existing, originator);
    }

    /**
     * Removes only the first equal key, found with indexOf; a key that is not in the list is an
     * IllegalArgumentException rather than a silent no-op.
     */
    public void removeRuleSetKey(String target, ConfigUpdater originator) {
        int index = _ruleSetKey.indexOf(target);
        if (index == -1)
            throw new IllegalArgumentException("target object not present");
        removeRuleSetKey(index, originator);
    }

    /**
     * Null is rejected before the list is touched, keeping the no-null rule that the add methods
     * also enforce.
     */
    public void setRuleSetKey(int index, String aValue, ConfigUpdater originator) {
        if (aValue == null)
            throw new IllegalArgumentException("Cannot set a null value in a list");
        String existing = getRuleSetKey(index);
        _ruleSetKey.set(index, aValue);
        fireChangedNotification("ruleSetKey", index, existing, aValue, originator);
    }

    /**
     * Goes through setRuleSetKey at the first occurrence of oldValue, so listeners see a single
     * changed notification at that index rather than a delete and an insert.
     */
    public void replaceRuleSetKey(String oldValue, String newValue, ConfigUpdater originator) {
        if (newValue == null)
            throw new IllegalArgumentException("Cannot replace a value in a list with null");
        int index = _ruleSetKey.indexOf(oldValue);
        if (index == -1)
            throw new IllegalArgumentException("target object not present");
        setRuleSetKey(index, newValue, originator);
    }

    /**
     * newIndex counts positions after the removal: for keys [a, b, c], resequenceRuleSetKey(0, 2,
     * o) removes a to get [b, c], then inserts at 2, giving [b, c, a]. The moved value is passed
     * as both the old and the new value.
     */
    public void resequenceRuleSetKey(int oldIndex, int newIndex, ConfigUpdater originator) {
        String oldValue = _ruleSetKey.remove(oldIndex);
        _ruleSetKey.add(newIndex, oldValue);
        fireResequencedNotification("ruleSetKey", oldIndex, oldValue, newIndex, oldValue, originator);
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

    private Description _description;
    private List<String> _ruleSetKey;
    private Name _name;

    /**
     * The key list starts empty rather than null, so the list accessors work before anything has
     * been decoded.
     */
    @Override
    public void init() {
        _description = null;
        _ruleSetKey = new ArrayList<String>();
        _name = null;
    }

    /**
     * Runs the superclass step first, then finishes the three fields declared here, using this
     * class's local descriptors and their offset within the full descriptor list.
     */
    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
    throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        endConstruction(RuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                        RuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                        false, this);
    }

    /**
     * As a static nested holder, the descriptor container is built only when this class is first
     * used, and only once.
     */
    private static class RuleSetDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(RuleSet.class, null, 
                makeRuleSetDescriptors(), null);
    }

    /**
     * The trailing index comments match positions in this list. Description and ruleSetKey are
     * elements with a minimum of 0 occurrences, while name is an attribute required exactly once.
     */
    private static Collection<XMLFieldDescriptor> makeRuleSetDescriptors() {
        List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
        descriptors.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1)); // 0
        descriptors.add(new XMLFieldDescriptor("ruleSetKey", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, -1)); // 1
        descriptors.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1)); // 2
        return descriptors;
    }

    protected static OrderedXMLFieldDescriptors getRuleSetDescriptors() {
        return RuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getRuleSetDescriptors();
    }

    /**
     * Gathers the non-null simple-typed values: those of the superclass plus description and name.
     * LazyList.add returns the possibly new list object, so the result is reassigned each time.
     * With no values, the shared EMPTY_SIMPLE_ARRAY is returned. If the lazy list already is a
     * ValidatedValue array, it is returned as is; otherwise its elements are copied into a new
     * array of the counted size.
     */
    @Override
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        if (this._description != null)
            list = LazyList.add(list, _description);
        if (this._name != null)
            list = LazyList.add(list, _name);
        int size = LazyList.size(list);
        if (size == 0)
            return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[])
            return (ValidatedValue[]) list;
        ValidatedValue[] values = new ValidatedValue[size];
        for (int i = 0; i != size; ++i) {
            values[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return values;
    }

    /**
     * Concatenating the Class object uses its toString, so the logger name ends with the word
     * class followed by the fully qualified class name.
     */
    private final static Logger logger = LoggerFactory.getLogger("com.ellaria.SYS_DIAG.translator.NAS." + RuleSet.class);
    /**
     * Shared empty result for any target with no rule files, so no new array is made per lookup.
     */
    private final static ConfigFile[] NO_RULE_FILES = new ConfigFile[0];
    /**
     * Returned by getRules for nodes that are absent from the index. Because it is immutable,
     * adding a rule to it or setting its inheritor flag throws UnsupportedOperationException.
     */
    private final static RuleSetDadRules DEFAULT_NO_RULES = new RuleSetDadRules().setHasPotential(false).setImmutable(true);
    private String nasLoggerName;

    // DadNode -> Rules & Flags...
    private final ConcurrentMap<DadNode, RuleSetDadRules> rulesIndex = new ConcurrentHashMap<>();
    /**
     * Roots already loaded; the stored value is always true and only the key's presence matters.
     */
    private final ConcurrentMap<DadNode, Boolean> visitedRootNodes = new ConcurrentHashMap<>();

    /**
     * Config files this rule set opened, each at most once; unbuildRulesHashMap closes every one
     * of them.
     */
    private final ConcurrentMap<ConfigFile, Boolean> openFiles = new ConcurrentHashMap<>();

    /**
     * Removed while rules load and again at unbuild, then re-added after each load.
     */
    ProjectListener rulesSetProjectListener = new RuleSetProjectListener(this);

    protected abstract String getRuleSetGroupName();

    @Override
    protected void buildDesignTime1PreChildren() {
        ConfigFile cf = getConfigFile();
        // Uses the config file's logger name when there is one, otherwise the rule set name; it is
        // set before the superclass build step and cleared in unbuildDesignTime.
        this.nasLoggerName = (cf != null && cf.getLoggerName() != null) ? cf.getLoggerName() : getName().toString();
        super.buildDesignTime1PreChildren();
    }

    @Override
    protected void unbuildDesignTime() {
        super.unbuildDesignTime();
        this.nasLoggerName = null;
    }

    protected String dgetNasLoggerName() {
        return this.nasLoggerName;
    }

    /**
     * Does nothing when the rule set has no project. Checked config exceptions travel internally
     * wrapped in InvalidConfigFileRuntimeException so they can pass through the computeIfAbsent
     * lambdas. Here a wrapped structure or content exception is unwrapped and rethrown; any other
     * cause propagates the wrapper itself.
     */
    public void loadRuleSet(DadNode dn) throws ConfigFileStructureException, ConfigFileContentException {
        if (getProject() == null)
            return;
        try {
            loadRuleSetOuter(dn);
        } catch (InvalidConfigFileRuntimeException e) {
            if (e.getCause() instanceof ConfigFileStructureException)
                throw (ConfigFileStructureException) e.getCause();
            if (e.getCause() instanceof ConfigFileContentException)
                throw (ConfigFileContentException) e.getCause();
            throw e;
        }
    }

    /**
     * Loading starts from the topmost ancestor of dn so the whole tree is indexed at once, and
     * each root is processed at most once. If loading throws, ConcurrentHashMap.computeIfAbsent
     * records no mapping, so a later call retries that root.
     */
    private void loadRuleSetOuter(DadNode dn) {
        DadNode rootNode = this.getRulesLoadPoint(dn);
        visitedRootNodes.computeIfAbsent(rootNode, this::loadRulesWithoutProjectListener);
    }

    /**
     * The finally block restores the listener even when loading fails; the method always returns
     * true, the value stored in visitedRootNodes.
     */
    private boolean loadRulesWithoutProjectListener(DadNode target) {
        Project project = this.getProject();
        // Detach the listener while the rules are being loaded.
        project.removeProjectListener(rulesSetProjectListener);
        try {
            loadRules(target);
        } finally {
            // Reattach the listener to pick up when the loaded rule set changes;
            project.addProjectListener(rulesSetProjectListener);
        }
        return true;
    }

    /**
     * Chooses the loading path by node kind. Config objects load their inherited rules, their own
     * rule files and their subtree. Overridden nodes take only inherited rules and are marked
     * explored. Simple nodes are ignored, and any other kind is an IllegalArgumentException.
     * Checked config exceptions are wrapped so they can cross the computeIfAbsent callback.
     */
    private void loadRules(DadNode target) {
        if (target == null)
            throw new IllegalArgumentException("DadNode cannot be null");
        try {
            if (target instanceof ConfigObject) {
                loadRuleSetInner(target);
            } else if (target instanceof OverriddenDadNode) {
                // there will never be rules on an overridden definition.
                loadInheritedRules(target);
                markAsExplored(target);
            } else if (!(target instanceof BusinessObjectType.SimpleDadNode)) {
                // simple dad nodes are skipped, anything else is not supported
                throw new IllegalArgumentException("Unsupported DadNode type " + target.getClass().getName());
            }
        } catch (InvalidConfigFileException cse) {
            throw new InvalidConfigFileRuntimeException(cse);
        }
    }

    /**
     * Uses the same load-once path as loadRuleSet, but without the project check, so a project
     * must be set, and config failures stay wrapped in InvalidConfigFileRuntimeException.
     */
    protected void tryLoadRuleSetOuter(DadNode dadNode) {
        this.loadRuleSetOuter(dadNode);
    }

    /**
     * Function which gets the rule files applicable per target object and produces a map with the key being the target and value the applicable rule
     * files
     * @param dn The node whose targetable nodes are examined.
     * @return The rule file map by target.
     */
    public Map<DadNode, ConfigFile[]> getApplicableRuleFilesByTarget(DadNode dn) {
        // Only the targetable nodes of dn are inspected; nothing below it is walked, and no file
        // is opened or loaded.
        Map<DadNode, ConfigFile[]> accumulator = new HashMap<>();
        accumulateRuleFiles(dn, accumulator);
        return accumulator;
    }


    /**
     * Method which gets the rule files applicable to the node, optionally walking the dad tree below it.
     * @param dn The node to start from.
     * @param walkDadTree Whether to walk the dad tree below the node.
     * @return The applicable rule files.
     */
    public ConfigFile[] getRuleFiles(DadNode dn, boolean walkDadTree) {
        ArrayList<ConfigFile> ruleFileList = new ArrayList<>();
        Map<DadNode, ConfigFile[]> accumulator = new HashMap<>();
        // Either path fills a map keyed by target node, so each target's files are looked up once
        // even when several walked nodes share that target.
        if (walkDadTree) {
            RuleFileAccumulatorCallback ruleFileCallback = new RuleFileAccumulatorCallback(accumulator);
            NodeWalker.walk(dn, ruleFileCallback, (short) 3);
        } else {
            accumulateRuleFiles(dn, accumulator);
        }
        // The result is flattened in HashMap iteration order, which is not defined.
        for (ConfigFile[] cfs : accumulator.values()) {
            Collections.addAll(ruleFileList, cfs);
        }
        return ruleFileList.toArray(new ConfigFile[ruleFileList.size()]);
    }

    /**
     * Never returns null: nodes not yet indexed get the shared DEFAULT_NO_RULES, which must not be
     * modified.
     */
    @NonNull
    public RuleSetDadRules getRules(DadNode dadNode) {
        return rulesIndex.getOrDefault(dadNode, DEFAULT_NO_RULES);
    }

    /**
     * Returns the backing list itself, so changes made through it fire no notifications.
     */
    public List<String> getRuleSetKeys() {
        return this._ruleSetKey;
    }

    /**
     * Function which gets applicable rules files for a node or its ancestors and accumulates them into a map.
     * @param target The target to accumulate.
     * @param accumulator The outputs map.
     */
    private void accumulateRuleFiles(DadNode target, Map<DadNode, ConfigFile[]> accumulator) {
        // Only ConfigObject targets have rule folders; other nodes are skipped and stay absent
        // from the map. A target that is already present keeps its earlier entry.
        for (DadNode dn : RuleNodeHelper.getTargetableDadNodes(target)) {
            if (accumulator.get(dn) == null) {
                if (dn instanceof ConfigObject) {
                    ConfigFile[] ruleFiles = getRuleFiles((ConfigObject) dn);
                    accumulator.put(dn, ruleFiles);
                }
            }
        }
    }

    /**
     * Each file is opened and recorded before its object is read. When the object is null or the
     * rule is not disabled, the file's run time is loaded and the object is queued; disabled rules
     * are left out. Indexing happens only after every file is processed. The target is then marked
     * explored, so it counts as handled even with no rule files.
     */
    private void loadTargetsRuleset(DadNode target) throws ConfigFileStructureException, ConfigFileContentException {
        ConfigFile[] ruleFiles = getRuleFiles((ConfigObject) target);
        if (ruleFiles.length > 0) {
            ArrayList<IRule<? extends RuleSetReference>> ruleList = new ArrayList<>(ruleFiles.length);
            for (ConfigFile cf : ruleFiles) {
                openFile(cf);
                // it is possible the configfile does not contain a rule.
                IRule<? extends RuleSetReference> rule = (IRule<? extends RuleSetReference>) cf.getObject();
                if (rule == null || !rule.getDisable()) {
                    cf.loadRunTime();
                    ruleList.add(rule);
                }
            }
            for (IRule<? extends RuleSetReference> rule : ruleList) {
                updateIndexedRule(target, rule);
            }
        }
        markAsExplored(target);
    }

    /**
     * Order matters: targets this node can draw rules from are loaded first, then the node's own
     * files, and only then its subtree, whose nodes read the entries just indexed. The walk
     * callback cannot throw checked exceptions, so it keeps the first failure, which is rethrown
     * here with content checked before structure.
     */
    private void loadRuleSetInner(DadNode target) throws ConfigFileContentException, ConfigFileStructureException {
        // the presence of target in the hash map already indicates that its ancestors are loaded
        if (!rulesIndex.containsKey(target)) {
            loadInheritedRules(target);
            loadTargetsRuleset(target);
            RuleSetCollectorCallback callback = new RuleSetCollectorCallback(this);
            NodeWalker.walk(target, callback, (short) 3);
            if (callback.getContentException() != null)
                throw callback.getContentException();
            if (callback.getStructureException() != null)
                throw callback.getStructureException();
        }
    }

    /**
     * The first rule for a node creates its entry and marks the node's defining config file as
     * opened; addRule ignores a rule already present.
     */
    private void updateIndexedRule(DadNode dadNode, IRule<? extends RuleSetReference> rule) {
        rulesIndex.computeIfAbsent(dadNode, node -> {
            markConfigFileAsOpened(dadNode);
            return new RuleSetDadRules();
        }).addRule(rule);
    }

    private void markConfigFileAsOpened(DadNode dadNode) {
        // Mark the defining config file as open so that it is closed again when the rules are unbuilt.
        ConfigObject co = dadNode.getDefiningConfigObject();
        if (co != null) {
            ConfigFile cf = co.getConfigFile();
            if (cf != null) {
                openFile(cf);
            }
        }
    }

    /**
     * Creates an empty entry only if none exists, which makes later loadRuleSetInner calls skip
     * the node; an existing entry, with or without rules, is left as it is.
     */
    void markAsExplored(DadNode dadNode) {
        rulesIndex.computeIfAbsent(dadNode, node -> {
            // even though no rules have been set, the rules were loaded if needed.
            markConfigFileAsOpened(dadNode);
            return new RuleSetDadRules();
        });
    }

    /**
     * Fully loads every other targetable node and flags dadNode as an inheritor when any of them
     * has direct or inherited rules. dadNode itself is skipped, because calling loadRuleSetInner
     * on it while it is not yet indexed would re-enter this method for the same node.
     */
    void loadInheritedRules(DadNode dadNode) throws ConfigFileContentException, ConfigFileStructureException {
        for (DadNode potentialRuleTarget : RuleNodeHelper.getTargetableDadNodes(dadNode)) {
            if (potentialRuleTarget != dadNode) {
                loadRuleSetInner(potentialRuleTarget);
                markNodeAshavingInherited(dadNode, getRules(potentialRuleTarget).hasDirectOrIndirectRules());
            }
        }
    }

    /**
     * The flag is only ever set here, never cleared, so one rule-bearing target is enough to keep
     * dadNode an inheritor.
     */
    private void markNodeAshavingInherited(DadNode dadNode, boolean hasInherited) {
        if (hasInherited) {
            rulesIndex.computeIfAbsent(dadNode, n -> new RuleSetDadRules()).setInheritor(true);
        }
    }

    private DadNode getRulesLoadPoint(DadNode dn) {
        // rules on overridding dad nodes have no meaning. return them unscathed
        if (dn instanceof OverriddenDadNode) {
            return dn;
        }
        // A node with no parent is its own load point.
        DadNode loadPoint = dn;
        DadNode parent = dn.getParentDadNode();
        while (parent != null) {
            loadPoint = parent;
            parent = parent.getParentDadNode();
        }
        return loadPoint;
    }

    /**
     * Afterwards the next loadRuleSet starts from scratch: every root is loaded again and its
     * files are reopened. Files are closed before openFiles is cleared, so none is left open
     * without a record.
     */
    private void unbuildRulesHashMap() {
        Project p = getProject();
        Object projLock = (p != null) ? p : this;
        // ensure that only one thread manipulates the rules of a non existing or synchronized project.
        synchronized (projLock) {
            if (p != null) {
                p.removeProjectListener(this.rulesSetProjectListener);
            }
            rulesIndex.clear();
            visitedRootNodes.clear();
            openFiles.forEach((cf, b) -> cf.closeWithoutListening(this));
            openFiles.clear();
        }
    }

    @Override
    protected void unbuildRunTime() {
        this.unbuildRulesHashMap();
    }

    /**
     * Timing happens only when the applier is in TESTIMG_STATE and the trace environment supplies
     * a RuleExecutionTimer. After the whole tree is processed, any ActionException the applier
     * recorded is rethrown.
     */
    protected static void applyRules(RuleApplier<?, ?> applier, MomNode target)
            throws ActionException {
        RuleExecutionTimer timer = applier.getRuntimeState() == ActionRuntime.TESTIMG_STATE
                ? TraceEnv.get(RuleExecutionTimer.class) : null;
        if (timer != null)
            timer.rulesApplicationStarted(applier.getRuleSetsExternal(), target, applier.contextObject);
        applier.applyRulesToTree(target);
        if (timer != null)
            timer.rulesApplicationEnded(applier.getRuleSetsExternal(), target, applier.contextObject);
        ActionException e = applier.getActionException();
        if (e != null)
            throw e;
    }

    /**
     * The folder key has four parts: the rule sets group, this subclass's group name, this rule
     * set's name, and the target's config file name without its group prefix. Every element of
     * that folder is taken as a rule file; a missing or empty folder gives NO_RULE_FILES.
     */
    private ConfigFile[] getRuleFiles(ConfigObject target) {
        List<ConfigFile> ruleFiles = new ArrayList<>();
        ConfigFile cf = target.getConfigFile();
        ProjectGroup pg = getProject().getProjectGroup();
        String key = pg.fullKey(new String[] { GroupName.RULE_SETS.toString(), this.getRuleSetGroupName(),
                this.getName().toString(), this.makeRuleFolderName(cf) });
        ConfigFileGroup rulesFolder = (ConfigFileGroup) pg.getBranch(key);
        if (rulesFolder != null) {
            for (int k = 0; k < rulesFolder.size(); k++) {
                NestedMapElement e = rulesFolder.get(k);
                ruleFiles.add((ConfigFile) e);
            }
        }
        if (ruleFiles.isEmpty())
            return NO_RULE_FILES;
        else
            return ruleFiles.toArray(new ConfigFile[ruleFiles.size()]);
    }

    /**
     * The message is built only when debug logging is on. The logger name is right-aligned in a
     * 30-character column, and a null name prints as null.
     */
    protected void traceInvocation() {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(150);
            sb.append("Invoking ").append(ClassName.getUnqualifiedClassName(this)).append(' ').append(this.getName());
            String loggerName = String.format("%30s", this.dgetNasLoggerName());
            logger.debug("{} : {}", loggerName, sb);
        }
    }

    /**
     * Strips a leading group name plus the one character after it: for a file named
     * G/defs/orders.xml, where G is the GLOBAL group name, the result is defs/orders.xml. The
     * message definition groups prefix is matched without requiring the slash. Names under no
     * known group are an IllegalArgumentException.
     */
    private String makeRuleFolderName(ConfigFile cf) {
        String n = cf.getName();
        int offset;
        if (n.startsWith(GroupName.MESSAGE_DEFINITION_GROUPS.toString())) {
            offset = GroupName.MESSAGE_DEFINITION_GROUPS.toString().length() + 1;
        } else if (n.startsWith(GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString() + '/')) {
            offset = GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString().length() + 1;
        } else if (n.startsWith(GroupName.GLOBAL.toString() + '/')) {
            offset = GroupName.GLOBAL.toString().length() + 1;
        } else {
            throw new IllegalArgumentException("File name does not begin with MDGS: " + n);
        }
        return n.substring(offset);
    }

    /**
     * computeIfAbsent opens each file at most once, even when several nodes or threads reach it,
     * and records it so unbuild can close it.
     */
    private void openFile(ConfigFile file) {
        openFiles.computeIfAbsent(file, cf -> {
            cf.openWithoutListening(this);
            return true;
        });
    }

    /**
     * Walk callback that adds the rule files of every visited node, inner nodes and leaves alike,
     * to the shared map; returning true from processPreChildren lets the walk continue into the
     * children.
     */
    class RuleFileAccumulatorCallback extends NodeCallback {
        private Map<DadNode, ConfigFile[]> _accumulator;

        RuleFileAccumulatorCallback(Map<DadNode, ConfigFile[]> accumulator) {
            super();
            this._accumulator = accumulator;
        }

        @Override
        public void processLeaf(DadNode node, AncestorNodes ancestors) {
            accumulateRuleFiles(node, _accumulator);
        }

        @Override
        public boolean processPreChildren(DadNode node, AncestorNodes ancestors) {
            accumulateRuleFiles(node, _accumulator);
            return true;
        }
    }
}
