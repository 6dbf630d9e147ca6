/*
 * Holds one project configuration file in memory and controls how it is read, edited, saved and
 * closed. Content can exist in three forms: bytes, text and a parsed ConfigObject. The _textIsOld
 * and _bytesIsOld flags mark which forms are current, and the getters rebuild the stale ones on
 * demand. Files typed as config objects also carry a Prolog header, which read() splits off and
 * save() rewrites. Listeners and non-listening requestors open the file, and a writer must already
 * be one of them. Every edit goes through contentChanged, which checks write access, records undo
 * state and fires events. Closing either drops all content or parks it in soft references, which
 * open() tries to recover.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.ellaria.translator.configfiles.prolog.util.XMLSerializerFormatType;
import com.ellaria.translator.configfiles.prolog.xml.PrologParser;
import com.ellaria.translator.configfiles.prolog.xml.PrologSerializer;
import com.zenvavio.build.VersionNumber;
import com.zenvavio.logging.DefaultApplicationLogEntry;
import com.zenvavio.transformer.RuntimeBuildInfo;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeScope;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeScope;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeXMLDecoder;
import com.zenvavio.transformer.dad.EnrichmentRuleSet;
import com.zenvavio.transformer.dad.ProjectProperties;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.RuleSet;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.logging.TApplicationLogEntry;
import com.zenvavio.transformer.util.CharsetHelper;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NamedNestedMapElement;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.XMLDecoder;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.undo.TraceUndoableEdit;
import com.zenvavio.undo.UndoManager;
import com.zenvavio.util.StringUtils;

import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

/**
 * Implements NamedNestedMapElement so a ConfigFileGroup can hold it under a relative name.
 * attachedToParent supplies _parent and _relativeName, and getName, getFullPath, getCanonicalPName
 * and getLoggerName are all built from those two fields.
 */
public class ConfigFile
        implements NamedNestedMapElement {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigFile.class);
    // Special updaters
    static final ConfigUpdater ORIGIN_UNDO = new InnerUpdater("UNDO");
    /**
     * ORIGIN_UNDO and ORIGIN_REDO are sentinel originators compared by identity. contentChanged
     * exempts them from the per-writer check and only refreshes the modified flag for them, so a
     * replayed edit never lands on the undo stack again.
     */
    static final ConfigUpdater ORIGIN_REDO = new InnerUpdater("REDO");
    /**
     * Originator for loading from the container. It bypasses the open-for-write checks in setText,
     * setBytes and setObject, and in contentChanged it clears the undo history, so freshly read
     * content counts as unmodified.
     */
    private static final ConfigUpdater ORIGIN_READ = new InnerUpdater("ORIGIN_READ");
    // File change event descriptions
    public static final String PROPERTY_OPEN_FOR_WRITE = "OpenForWrite";
    /**
     * Property names carried by FileChangedEvent. sayGoodBye fires the given reason as such an
     * event, except for PROPERTY_PROJECT_CLOSED.
     */
    public static final String PROPERTY_MISSING = "Missing";
    public static final String PROPERTY_CONTENT_CHANGED = "ContentChanged";
    public static final String PROPERTY_MODIFIED = "Modified";
    public static final String PROPERTY_VIRTUAL_CONTENT = "VirtualContent";
    public static final String PROPERTY_FIT_CONTENT_TO_NAME = "FitContentToName";
    public static final String PROPERTY_PROJECT_CLOSED = "ProjectClosed";
    public static final String PROPERTY_RUNTIME_UNLOADED = "RuntimeUnloaded";

    /**
     * Version given to prologs that carry no transformer version, so the upgrade check in read()
     * has a version to compare.
     */
    private static VersionNumber _assumedPrologVersion;

    static {
        try {
            _assumedPrologVersion = new VersionNumber("2.3.0");
        } catch (VersionNumber.ParseException peEx) {
        }
    }

    /**
     * Listeners that opened the file through addListenerAndOpen. Stays null until the first add,
     * and is set back to null by sayGoodBye and by maybeClose when it closes a dependency chain.
     */
    private List<ConfigFileListener> _listeners = null;
    /**
     * Writers currently granted write access. The file counts as open for write while this list is
     * non-empty, and a writer added twice is listed twice.
     */
    private List<ConfigFileWriter> _writers = null;
    /**
     * Set as soon as any listener that is not a SmartReference is added, and never cleared in this
     * class. While it is false, shouldClose and getContainerStatusListeners can skip scanning the
     * listener list.
     */
    private boolean _mayHaveNonSmartReferenceListener = false;
    /**
     * Requestors that opened the file without listening. Any entry keeps the file open, unless
     * shouldClose ignores maintained references and there is exactly one entry.
     */
    private List<Object> _nonListeningRequestors = null;
    /**
     * Last event passed to listeners. fireRefereeChangedEvent compares against it to drop a
     * repeated notify-once event.
     */
    private Object _lastNotifiedEvent = null;
    private ConfigFileGroup _parent;
    private String _relativeName;
    /**
     * Cached by getLoggerName on the first call made while a parent is attached.
     */
    private String _loggerName;
    // Ephemeral content
    private byte[] _bytes = null;
    /**
     * Each content form has a hard field and a soft reference. The hard field is used while open;
     * close() may move it into the soft reference, and open() takes it back if the garbage
     * collector has not cleared it.
     */
    private SoftReference<byte[]> _softBytes = null;
    private String _text = null;
    private SoftReference<String> _softText = null;
    /**
     * Parsed object form. It is null for byte files and before parsing. While _structureException
     * is set, getObject() hides it.
     */
    private ConfigObject _object = null;
    private SoftReference<Object> _softObject = null;
    // State
    private boolean _isOpen = false;
    /**
     * Value sent in the last Modified event. For new unsaved files it starts true, matching
     * isModified, so no change event fires at first use.
     */
    private boolean _lastNotifiedModificationStatus = false;
    /**
     * True when no content is loaded from the container. While it is true, setText and setBytes
     * skip the changing event and the old snapshot, and contentChanged fires no ContentChanged
     * event.
     */
    private boolean _isFullyClosed = true;
    /**
     * Parse or structure failure of the current content. While it is set, the file is invalid and
     * getObject() returns null.
     */
    private ConfigFileStructureException _structureException = null;
    /**
     * A true flag means that form is stale or absent and must be rebuilt from another form before
     * use. Setting one form marks the others stale.
     */
    private boolean _textIsOld = true;
    private boolean _bytesIsOld = true;
    private final UndoManager _undoManager = new UndoManager();
    /**
     * When true, edits are collected into the ModalEdit on top of _modalEditStack instead of the
     * undo manager. The stack allows nested modal sessions.
     */
    private boolean _modalUpdatesInProgress = false;
    private Stack<TraceUndoableEdit> _modalEditStack = null;
    /**
     * _runtimeLoading guards against re-entry while loading. After any attempt, _runtimeLoaded is
     * true and _runtimeLoadedException holds the failure, which later calls rethrow until
     * unloadRunTime resets both.
     */
    private boolean _runtimeLoading = false;
    private boolean _runtimeLoaded = false;
    private Throwable _runtimeLoadedException = null;
    /**
     * True only while read() runs the temporary upgrade. shouldClose answers NO during that time.
     */
    private boolean _doingTempUpgrade = false;

    // Persistent content
    private Prolog _prolog;
    private SoftReference<Prolog> _softProlog;
    /**
     * Marks content that was upgraded in memory only. isReadOnly then returns true, so
     * openForWrite and save refuse the upgraded form.
     */
    private boolean _isTemporarilyUpgraded = false;
    private ConfigType _type = null;
    /**
     * Incremented on each contentChanged call that has a non-null update. Callers can compare two
     * readings to tell whether anything changed.
     */
    private int _changeNumber = 0;

    // Associated SingleFileContainer
    private SingleFileContainer _container;

    /**
     * Result of the first-pass close check. CHECK_DEPENDENCIES means the remaining listeners are
     * treated as SmartReferences, so closing depends on whether the files that hold those
     * references can close too.
     */
    protected enum ShouldClose {YES, NO, CHECK_DEPENDENCIES}

    public static VersionNumber getTransformerAssumedPrologVersion() {
        return _assumedPrologVersion;
    }

    /**
     * isModified treats a new unsaved file as modified, so the notified status starts true to
     * match it.
     */
    ConfigFile(SingleFileContainer container) {
        _container = container;
        if (_container.getFileStatus().isNewUnsaved()) {
            _lastNotifiedModificationStatus = true;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + generateToStringDetails() + '}';
    }

    private String generateToStringDetails() {
        return "name='" + getRelativeName() + "'";
    }

    /**
     * Asks Project for the canonical physical name of this file's relative name within its parent
     * group.
     */
    public String getCanonicalRelativePName() {
        ConfigFileGroup parent = (ConfigFileGroup)getParent();
        return Project.getCanonicalPNameFromLName(parent, getRelativeName(), true);
    }

    /**
     * Prepends each ancestor group's canonical relative name with a '/'. It stops at the group
     * whose container is the RootContainer, so file b in group a directly under the root gives
     * "a/b".
     */
    public String getCanonicalPName() {
        StringBuilder sb = new StringBuilder();
        sb.append(getCanonicalRelativePName());
        for (ConfigFileGroup parent = (ConfigFileGroup)getParent();
             parent != null && !(parent.getContainer() instanceof RootContainer);
             parent = (ConfigFileGroup)parent.getParent()) {
            sb.insert(0, '/');
            sb.insert(0, parent.getCanonicalRelativePName());
        }
        return sb.toString();
    }

    /**
     * Checks this file's own errors first. Only when it has none and an object exists does it ask
     * the object whether any referenced file has errors, passing a set that starts with this file.
     */
    public boolean isThisOrRefereeInvalid() {
        if (hasErrors()) {
            return true;
        } else if (_object != null) {
            Set<ConfigFile> files = new HashSet<>();
            files.add(this);
            return _object.refereeHasErrors(files);
        } else {
            return false;
        }
    }

    public synchronized Prolog getProlog() {
        return _prolog;
    }

    public synchronized boolean shouldUpgrade() {
        return RuntimeBuildInfo.upgradeRequired(_prolog.getTransformerVersionNumber());
    }

    public int getChangeNumber() {
        return _changeNumber;
    }

    public ConfigType getType() {
        return _type;
    }

    public void setType(ConfigType type) {
        _type = type;
    }

    /**
     * Decides the storage model for the file. A true result means text, a prolog and a parsed
     * object; a false result means raw bytes with no prolog.
     */
    public boolean relatesToConfigObject() {
        return _type != null && _type.isTypeClassAConfigObject();
    }

    public SingleFileContainer getContainer() {
        return _container;
    }

    /**
     * When the file is open, a new container means reloading from it, or supplying empty content
     * when it is new and unsaved. When the file is closed but still holds soft content, that
     * content is dropped, because it came from the old container.
     */
    void setContainer(SingleFileContainer container) {
        _container = container;
        if (isOpen()) {
            if (_container.getFileStatus() != null && !_container.getFileStatus().isNewUnsaved()) {
                read();
            } else {
                provideEmptyContent();
            }
        } else if (!isFullyClosed()) {
            closeFully();
        }
        // The new container's file status can change isNewUnsaved, and with it isModified.
        updateModificationStatus();
    }

    public Project getProject() {
        return _container == null ? null : _container.getProject();
    }

    @Override
    public String getRelativeName() {
        return _relativeName;
    }


    /**
     * This method returns the Design Time content of the ConfigFile.
     *
     * @return The bytes content of this ConfigFile if it has been set.
     */
    public byte[] getBytes() {
        if(!_isOpen) {
            return null;
        } else {

            // Bytes are derived lazily. getText() first makes the text current, rebuilding it from
            // the object if needed, and the text is then encoded with the root container's
            // encoding.
            if (_bytesIsOld) {
                getText();
                if(_text != null && !_textIsOld) {
                    _bytes = getBytesFromText(_text);
                    _bytesIsOld = false;
                }
            }
            // A flag that is still stale means no source form exists, so null is returned rather
            // than outdated bytes.
            if (_bytesIsOld) {
                return null;
            } else {
                return _bytes;
            }
        }
    }

    /**
     * @return the bytes determined using the ConfigFile and the Root Container
     */
    private byte[] getBytesFromText(String text) {
        return getBytesFromText(this, getContainer().getRootContainer(), text);
    }

    /**
     * @return the bytes determined using the ConfigFile and the Root Container
     */
    public static byte[] getBytesFromText(ConfigFile cf, RootContainer rc, String text) {
        if(text == null) {
            return null;
        }
        // Typed config files use one charset order for both directions. Untyped files use the
        // test-data encode order. The root container's encoding, if there is a root, is passed
        // along with the order.
        String rootEncoding = rc != null ? rc.getEncoding() : null;
        CharsetHelper.CharsetBasis[] bases = cf.getType() == null ? CharsetHelper.TESTDATA_ENCODE_ORDER : CharsetHelper.CONFIG__ENCODE_DECODE_ORDER;
        return CharsetHelper.encode(text, rootEncoding, bases).getContent();
    }

    public String getRootContainerCharsetName() {
        RootContainer rc = getContainer().getRootContainer();
        return rc != null ? rc.getEncoding() : null;
    }

    public String getText() {
        if (!_isOpen) {
            return null;
        }

        // Text is rebuilt from the bytes if they are current, otherwise by serialising the object
        // under the type's root element. If neither form exists, the text stays stale and null is
        // returned.
        if (_textIsOld) {
            if (!_bytesIsOld) {
                _text = getTextFromBytes(_bytes);
                _textIsOld = false;
            } else if (_object != null) {
                _text = _object.writeXML(_type.getRootElementName());
                _textIsOld = false;
            }
        }
        return _textIsOld ? null : _text;
    }

    /**
     * @return the String determined using the ConfigFile and the given SingleFileContainer
     */
    public static String getTextFromContainer(ConfigFile cf, SingleFileContainer sfc) {
        // Reads straight from the given container, ignoring this file's cached content.
        // mergeRuleSetKeys uses it to load override files.
        byte[] bytes = sfc.readBinaryFile();
        if(bytes == null) {
            return null;
        } else {
            return getTextFromBytes(cf, sfc.getRootContainer(), bytes);
        }
    }

    /**
     * @return the String determined using the ConfigFile and the Root Container
     */
    public String getTextFromBytes(byte[] bytes) {
        return getTextFromBytes(this, getContainer().getRootContainer(), bytes);
    }

    /**
     * @return the String determined using the ConfigFile and the given RootContainer
     */
    public static String getTextFromBytes(ConfigFile cf, RootContainer rc, byte[] bytes) {
        String rootEncoding = rc != null ? rc.getEncoding() : null;
        CharsetHelper.CharsetBasis[] bases = cf.getType() == null ? CharsetHelper.TESTDATA_DECODE_ORDER : CharsetHelper.CONFIG__ENCODE_DECODE_ORDER;
        return CharsetHelper.decode(bytes, rootEncoding, bases).getContent();
    }

    /**
     * Parses the text into an object exactly when the type is a config-object type.
     */
    public void setText(String aText,
                        ConfigUpdater originator) {
        setText(aText, originator, relatesToConfigObject());
    }

    /**
     * read() passes false for objectPossible after a prolog parse error, so the raw content is
     * kept as text without parsing. The order matters. The old snapshot and the changing event
     * come before any field changes. Text then becomes the only current form, and runtime state is
     * unloaded before reparsing.
     */
    private void setText(String aText,
                         ConfigUpdater originator,
                         boolean objectPossible) {
        if (originator != ORIGIN_READ && !isOpenForWrite()) {
            throw new IllegalStateException("File is not open for write");
        }
        BigUndoableEdit undoable = new BigUndoableEdit(originator);
        // A fully closed file has no earlier content to snapshot or announce, so the first read
        // leaves the old snapshot null.
        if(!_isFullyClosed) {
            undoable.setOld();
            fireFileChangingEvent(originator, undoable);
        }
        String oldText = _text;
        _text = aText;
        _textIsOld = false;
        _bytesIsOld = true;
        // Runtime state built from the previous content is discarded before the new content is
        // parsed.
        unloadRunTime();
        if (objectPossible) {
            objectFromText(undoable);
        } else {
            undoable.setNew();
            contentChanged(oldText, _text, undoable);
        }
    }

    /**
     * Only for files whose type is not a ConfigObject type. Bytes become the current form, and the
     * text is decoded from them when next requested.
     */
    public void setBytes(byte[] someBytes,
                         ConfigUpdater originator) {
        if (originator != ORIGIN_READ && !isOpenForWrite()) {
            throw new IllegalStateException("File updated when not open for write.");
        }
        if (relatesToConfigObject()) {
            throw new IllegalStateException("binary call when not expected");
        }
        BigUndoableEdit undoable = new BigUndoableEdit(originator);
        if(!_isFullyClosed) {
            undoable.setOld();
            fireFileChangingEvent(originator, undoable);
        }
        byte[] oldBytes = _bytes;
        _bytes = someBytes;
        _bytesIsOld = false;
        _textIsOld = true;
        unloadRunTime();
        undoable.setNew();
        contentChanged(oldBytes, _bytes, undoable);
    }

    private void objectFromText(BigUndoableEdit undoable) {
        // The old value reported in the event is the previous object, or the previous structure
        // exception if the last parse failed. The previous object is finished and detached before
        // the new text is parsed.
        Object oldValue = _structureException == null ? _object : _structureException;
        _structureException = null;
        if (_object != null) {
            _object.finished();
            _object.setConfigFile(null);
        }
        try {
            _object = objectFromText();
            // Override keys are merged into the new object before it is attached.
            // checkObjectFields then throws a structure exception if the object's name and
            // location fields disagree with the file.
            mergeRuleSetKeys(undoable);
            _object.setConfigFile(this);
            checkObjectFields(false, undoable.getOriginator());
            undoable.setNew();
            contentChanged(oldValue, _object, undoable);
        }
        catch (ConfigFileStructureException e) {
            e.setConfigFile(this);
            _structureException = e;
            if (undoable != null) {
                undoable.setNew();
            }
            contentChanged(oldValue, _structureException, undoable);
        }
    }

    /**
     * Applies only to validation and enrichment rule sets that the project marks as overridden,
     * and only when this file is in a library or unsaved. Each override file is read directly, its
     * prolog is cut off, and the rest is parsed. Any key not already present is appended under
     * this edit's originator. For example, keys [A,B] here and [B,C] in an override give [A,B,C].
     */
    private void mergeRuleSetKeys(BigUndoableEdit undoable) throws ConfigFileStructureException {
        if (_type != null && (
                ValidationRuleSet.class.equals(_type.getConfigClass()) ||
                EnrichmentRuleSet.class.equals(_type.getConfigClass())) &&
                getProject().isConfigFileOverridden(this) &&
                (isPartOfLibrary() || _container.getFileStatus().isNewUnsaved()) &&
                _object instanceof RuleSet) {
            RuleSet actualRS = (RuleSet)_object;
            int initialRuleSetKeyCount = actualRS.getRuleSetKeyCount();
            for (PhysicalContainer entry : getProject().getConfigFileOverrides(this)) {
                String fileContent = getTextFromContainer(this, (SingleFileContainer)entry);
                if (fileContent == null) {
                    continue;
                }
                int idx = Prolog.getEndOfPrologIndex(fileContent);
                if (idx != -1) {
                    fileContent = fileContent.substring(idx).trim();
                }
                RuleSet otherRS = (RuleSet)objectFromText(this, fileContent);
                List<String> ruleSetKeys = actualRS.getRuleSetKeys();
                otherRS.getRuleSetKeys().stream().
                        filter(i -> !ruleSetKeys.contains(i)).
                        forEach(i -> actualRS.addRuleSetKey(i, undoable._originator));
            }
            int finalRuleSetKeyCount = actualRS.getRuleSetKeyCount();
            // For a new unsaved file, the text is regenerated so the merged keys are included when
            // it is saved. For library files, the text is left as read.
            if (_container.getFileStatus().isNewUnsaved() && initialRuleSetKeyCount != finalRuleSetKeyCount) {
                _text = _object.writeXML(_type.getRootElementName()); // Regenerate the text so it includes the merged RuleSetKeys
            }
        }
    }

    private ConfigObject objectFromText() throws ConfigFileStructureException {
        return objectFromText(this,getText());
    }

    /**
     * @param cf the ConfigFile
     * @param text the serialized details of the ConfigObject
     * @return the ConfigObject
     * @throws ConfigFileStructureException throws an exception
     */
    private static ConfigObject objectFromText(ConfigFile cf, String text) throws ConfigFileStructureException {
        ConfigObject newObject;
        try {
            // Uses the type's config class through its public no-argument constructor. Any
            // reflection failure becomes a ConfigFileStructureException before the text is
            // applied.
            Constructor constructor = cf._type.getConfigClass().getConstructor();
            newObject = (ConfigObject)constructor.newInstance();
        } catch (Exception e) {
            throw new ConfigFileStructureException(cf, "Constructor failed", e);
        }
        newObject.setFromXML(cf._type.getRootElementName(), text);
        return newObject;
    }

    /**
     * Hides the object while the file is closed or its last parse failed. Use getObject(true) to
     * see it despite a structure error.
     */
    public final ConfigObject getObject() {
        return (_isOpen && (_structureException == null)) ? _object : null;
    }

    public final ConfigObject getObject(boolean evenIfStructureException) {
        return (_isOpen && (evenIfStructureException || (_structureException == null))) ? _object : null;
    }

    /**
     * A temporary file with no type takes its type from the object's class. The class must then
     * equal the type's config class exactly, so a subclass is rejected. The object may be null,
     * which clears the object form.
     */
    public void setObject(
            ConfigObject aObject,
            ConfigUpdater originator,
            boolean printErrors) throws ConfigFileStructureException {
        if (_type == null && aObject != null && isTemporary()) {
            setType(ConfigType.getType(aObject.getClass()));
        }
        if (_type == null || _type.getConfigClass() == null) {
            throw new IllegalStateException("Cannot set object representation for " + getName());
        }
        if (aObject != null && aObject.getClass() != _type.getConfigClass()) {
            throw new IllegalStateException(
                    "setObject called on " + getName() + " with Object of class " +
                            aObject.getClass().getName() + " - must be instance of " +
                            _type.getConfigClass().getName());
        }
        if (originator != ORIGIN_READ && !isOpenForWrite()) {
            throw new IllegalStateException("File '" + getName() + "' updated when not open for write");
        }
        Object newValue = aObject;
        BigUndoableEdit undoable = new BigUndoableEdit(originator);
        undoable.setOld();
        ConfigFileStructureException oldEx = _structureException;
        _structureException = null;

        // The previous object is finished and detached only when a different instance replaces it.
        // Setting the same instance again keeps it attached.
        if (_object != null && _object != aObject) {
            _object.finished();
            _object.setConfigFile(null);
        }

        _object = aObject;
        if (_object != null) {
            _object.setConfigFile(this);

            try {
                // The object is serialised to text and parsed back, so content that does not
                // survive the round trip shows up as a structure exception. The parsed copy is not
                // kept; the caller's instance stays current.
                _text = _object.writeXML(_type.getRootElementName());
                _textIsOld = false;
                _bytesIsOld = true;
                objectFromText();
                _object.checkProblems();
            }
            catch (ConfigFileStructureException e) {
                e.setConfigFile(this);
                _structureException = e;
                newValue = e;
            }
        }
        undoable.setNew();
        // The old value in the event is the previous structure exception, and the new value is the
        // object or the new exception.
        contentChanged(oldEx, newValue, undoable);
        if (printErrors && !isValid()) {
            TApplicationLogEntry ale = new TApplicationLogEntry("File '{}' contains errors");
            ale.addLink(this);
            ale.addErrorReport(getErrorReport());
            TransformerEnv.logError(ale);
        }
        // Thrown only after the change has been recorded and announced, so the failing content
        // stays in the file and in the undo history.
        if (_structureException != null) {
            throw _structureException;
        }
    }

    /**
     * For an object that was changed in place. Both serialised forms become stale and are rebuilt
     * from the object when next asked for. A false reload suppresses the ContentChanged event but
     * still counts and records the update.
     */
    public void objectUpdated(ConfigObjectUpdate update, boolean reload) {
        _textIsOld = true;
        _bytesIsOld = true;
        contentChanged(_structureException, _object, update, reload);
    }

    public boolean isFullyClosed() {
        return _isFullyClosed;
    }

    public boolean isOpen() {
        return _isOpen;
    }

    /**
     * Open for write means at least one writer is registered. Being open alone is not enough.
     */
    public boolean isOpenForWrite() {
        return (getWriters() != null && !getWriters().isEmpty());
    }

    public boolean isOpenForWriteBy(ConfigFileWriter writer) {
        return (getWriters() != null && getWriters().contains(writer));
    }

    /**
     * Modified means there is something to undo, which is never the case during modal updates, or
     * the file has never been saved. Both save and an ORIGIN_READ reload clear the undo history.
     */
    public boolean isModified() {
        return canUndo() || isNewUnsaved();
    }

    public boolean isNewUnsaved() {
        return (_container != null &&
                _container.getFileStatus() != null &&
                _container.getFileStatus().isNewUnsaved());
    }

    public boolean isSaveable() {
        return isModified();
    }

    /**
     * Any of these blocks writing: a temporary upgrade, no container, a read-only file status, or
     * a library container. openForWrite and save both check this.
     */
    public synchronized boolean isReadOnly() {
        return _isTemporarilyUpgraded ||
            _container == null ||
            _container.getFileStatus().isReadOnly() ||
            _container.isLibrary();
    }

    public synchronized boolean isTemporarilyUpgraded() {
        return _isTemporarilyUpgraded;
    }

    public boolean isTemporary() {
        return _container instanceof TemporaryFile;
    }

    public boolean isPartOfLibrary() {
        return _container != null && _container.isLibrary();
    }

    /**
     * A file is missing when it has no container, or when the container has no last known status
     * and is not a new unsaved file.
     */
    public boolean isMissing() {
        return (_container == null || (_container.getLastKnownFileStatus() == null && !_container.getFileStatus().isNewUnsaved()));
    }

    public boolean hasStructureException() {
        return _structureException != null;
    }

    public ConfigFileStructureException getStructureException() {
        return _structureException;
    }

    /**
     * Gives a new unsaved file empty bytes before it is first opened. It must run while the file
     * is closed, and it does nothing for files that exist in their container.
     */
    void provideEmptyContent() {
        if (_isOpen) {
            throw new IllegalStateException("This method should be called before file has been opened");
        }
        if (_container.getFileStatus().isNewUnsaved()) {
            setBytes(new byte[0], ORIGIN_READ);
        }
    }

    /**
     * The read method loads the contents of the
     * container associated with this config file.
     *
     * @throws ConfigFileIOException         on i/o error occurred
     * @throws ConfigFilePermissionException if the file may not be read
     * @throws ConfigFileVanishedException   if the file no longer exists
     */
    public synchronized void read() throws ConfigFileIOException,
            ConfigFilePermissionException,
            ConfigFileVanishedException {
        byte[] bytes = getContainer().readBinaryFile();
        String fullContent = getTextFromBytes(bytes);
        // Starts with an empty prolog. It is replaced when the content has a prolog, and stays
        // empty for byte files.
        _prolog = new Prolog();

        if (relatesToConfigObject()) {
            String liveContent;
            // The returned index is the end of the prolog, or -1 when there is none. With -1, the
            // whole content is treated as live content.
            int idx = Prolog.getEndOfPrologIndex(fullContent);
            if (idx == -1) {
                liveContent = fullContent;
            } else {
                String prologString = fullContent.substring(0, idx);
                try {
                    _prolog = new PrologParser().createProlog(prologString);
                } catch (ConfigFileStructureException e) {
                    // An unreadable prolog leaves _prolog null. The full content is stored as
                    // plain text with objectPossible false, and the recorded exception makes the
                    // file invalid.
                    e.setConfigFile(this);
                    _structureException = e;
                    _prolog = null;
                    setText(fullContent, ORIGIN_READ, false);
                    return;
                }
                String remainder = fullContent.substring(idx);
                liveContent = remainder.trim();
            }

            // A prolog without a version is treated as having the assumed version.
            if (_prolog.getTransformerVersionNumber() == null) {
                _prolog.setTransformerVersionNumber(_assumedPrologVersion);
            }
            VersionNumber documentVersion = _prolog.getTransformerVersionNumber();

            SingleFileContainer sfc = getContainer();
            RootContainer rc = sfc instanceof RootContainer ? (RootContainer)sfc : sfc.getRootContainer();
            String errorMessage = null;
            boolean doTempUpgrade = false;

            // minorCompare against the runtime version decides the case. A positive result means
            // the file is too new and gets an error message. A negative result is an upgrade case:
            // it is temporary when the root's behaviour is TEMPORARY_UPGRADE, and an error message
            // otherwise.
            if (RuntimeBuildInfo.upgradeRequired(documentVersion)) {
                VersionNumber runtimeTransformerVersion = RuntimeBuildInfo.getInstance().getTransformerVersionNumber();
                int compare = documentVersion.minorCompare(runtimeTransformerVersion);
                if (compare > 0) {
                    errorMessage = getRelativeName() + " - Prolog Version " + documentVersion + " - too new";
                } else if (compare < 0) {
                    if (rc.getUpgradeBehaviour() != UpgradeAction.TEMPORARY_UPGRADE) {
                        errorMessage = getRelativeName() + " - Prolog Version " + documentVersion + " - too old";
                    } else {
                        doTempUpgrade = true;
                    }
                }
            }

            // The message is reported as a warning only when the upgrade behaviour is IGNORE.
            // Loading continues in every case.
            if (errorMessage != null && rc.getUpgradeBehaviour() == UpgradeAction.IGNORE) {
                TransformerEnv.printWarning(errorMessage);
            }

            // Parsing goes through setText with ORIGIN_READ, which clears the undo history.
            setText(liveContent, ORIGIN_READ);

            // The data-level scope rewrites the text first, then the design-time scope works on
            // the resulting object. The flag keeps shouldClose at NO meanwhile, and the result is
            // marked temporarily upgraded, which makes it read-only.
            if (doTempUpgrade) {
                _doingTempUpgrade = true;
                upgradeFile(getType().getUpgradeScope(), ORIGIN_READ);
                upgradeFile(getType().getUpgradeDesigntimeScope(), ORIGIN_READ);
                _isTemporarilyUpgraded = true;
                _doingTempUpgrade = false;
            }
        } else {
            setBytes(bytes, ORIGIN_READ);
        }
    }

    /**
     * Works on the parsed object. All references are instantiated before the scope callback runs.
     * Nothing happens when the object is absent or hidden by a structure error.
     */
    public void upgradeFile(UpgradeDesigntimeScope scope, ConfigUpdater updater) {
        scope.setCurrentConfigFile(this);
        ConfigObject root = getObject();
        if (root != null) {
            root.instantiateAllReferences();
            scope.configFileCallback(updater, root);
        }
    }

    /**
     * Streams the current text through an upgrade decoder into a formatted serializer, then
     * installs the output with setText. The object is set again afterwards so its text is
     * regenerated. Malformed XML reinstalls the unchanged text and logs a warning; other
     * exceptions are only logged.
     */
    public void upgradeFile(UpgradeScope scope, ConfigUpdater updater) {
        try {
            StringWriter writer = new StringWriter();
            XMLSerializer sz = new XMLSerializer(XMLSerializer.SERIALIZE_FORMATTED);
            XMLDecoder decoder = new UpgradeXMLDecoder(this);
            String text = getText();
            sz.setOutputCharStream(writer);
            sz.startDocument();
            UpgradeClient client = new UpgradeClient(sz, scope);
            decoder.decode(_type.getRootElementName(), client.getCorrectClient(decoder, _type.getRootElementName()), text);
            sz.endDocument();
            TransformerEnv.finishedWithXMLSerializer(sz);
            writer.close();
            setText(writer.toString(), updater);
            if (getObject() != null) {
                setObject(getObject(), updater, false);
            }
        } catch (SAXParseException ex) {
            setText(getText(), updater); //Just make sure the file is loaded
            TransformerEnv.logWarning(new TApplicationLogEntry("File is malformed: {}", getName()));
        } catch (Exception ex) {
            TransformerEnv.log(new DefaultApplicationLogEntry(ex));
        }
    }

    /**
     * An open file that changed in its container is reread. A closed file that still holds content
     * drops it, so the next open reads again.
     */
    public synchronized void refresh() throws ConfigFileIOException,
            ConfigFilePermissionException,
            ConfigFileVanishedException {
        if (_isOpen && getContainer().hasChangedOutside()) {
            read();
        } else if (!_isFullyClosed && getContainer().hasChangedOutside()) {
            closeFully();
        }
    }

    /**
     * Valid means no structure error and, when an object exists, no error on it or its children. A
     * byte file with no object is therefore valid unless it has a structure error.
     */
    public boolean isValid() {
        return (_structureException == null
                && ((_object == null)
                || (!_object.isInError() && !_object.isChildInError() )));
    }

    public String getErrorReport() {
        if (_structureException != null) {
            return "File is malformed: " + _structureException.getMessageNoName();
        } else if (_object != null && (_object.isInError() || _object.isChildInError())) {
            return _object.getErrorReport();
        } else {
            return null;
        }
    }

    public boolean hasErrors() {
        return _structureException != null
                || (_object != null &&
                (_object.isInError() || _object.isChildInError()));
    }

    /**
     * Reopening after a soft close tries to recover each kept form. If any soft reference was
     * cleared, everything is discarded and the file is reread, rather than mixing recovered forms
     * with reread ones.
     */
    private void open() throws ConfigFileIOException,
            ConfigFilePermissionException,
            ConfigFileVanishedException {
        if (_isOpen) {
            throw new IllegalStateException("File '" + getName() + "' is already open");
        }
        if (!getContainer().getFileStatus().isNewUnsaved()) {
            if (!_isFullyClosed) {
                boolean failed = false;
                if (_softProlog != null) {
                    _prolog = _softProlog.get();
                    if (_prolog == null) {
                        failed = true;
                    }
                }

                if (_softObject != null) {
                    _object = (ConfigObject)_softObject.get();
                    if (_object == null) {
                        failed = true;
                    }
                }
                if (_softText != null) {
                    _text = _softText.get();
                    if (_text == null) {
                        failed = true;
                    }
                }
                if (_softBytes != null) {
                    _bytes = _softBytes.get();
                    if (_bytes == null) {
                        failed = true;
                    }
                }
                if (failed) {
                    closeFully();
                } else {
                    _softProlog = null;
                    _softObject = null;
                    _softText = null;
                    _softBytes = null;
                }
            }
            // _isOpen must be true before read(), because getText returns null for a closed file
            // and the parse in setText would then see no text.
            _isOpen = true;
            if (_isFullyClosed) {
                read();
            } else {
                // A recovered object has reveillezReferences called on it instead of being parsed
                // again.
                if (_object != null) {
                    _object.reveillezReferences();
                }
            }
        } else {
            // New unsaved files have nothing to read. Their content comes from provideEmptyContent
            // or from later edits.
            _isOpen = true;
        }
        _isFullyClosed = false;
    }

    /**
     * Only a party that already opened the file, as a listener or a non-listening requestor, may
     * become a writer.
     */
    private boolean allowedToBeWriter(ConfigFileWriter writer) {
        return (_nonListeningRequestors != null && _nonListeningRequestors.contains(writer)) ||
                (_listeners != null && _listeners.contains(writer));
    }

    /**
     * The same writer can be added twice, and then it needs two revokes before the file stops
     * being open for write.
     */
    public synchronized void openForWrite(ConfigFileWriter writer) {
        if(!allowedToBeWriter(writer)) {
            throw new IllegalArgumentException("openForWrite() on un-opened file");
        }

        if (!_isOpen) {
            throw new IllegalStateException("file " + getName() + " is not open");
        }
        if (isReadOnly()) {
            throw new IllegalStateException("file container " + _container.getFileName() + " is read only");
        }
        if (writer != null) {
            if (_writers == null) {
                _writers = new ArrayList<>();
            }
            _writers.add(writer);
        }
        fireFileChangedEvent(PROPERTY_OPEN_FOR_WRITE, null, Boolean.TRUE, null, null);
    }

    /**
     * When the last writer leaves, closeForWriteButStillOpen announces it and discards any unsaved
     * edits.
     */
    public synchronized void revokeOpenForWrite(ConfigFileWriter writer) {
        if (!_isOpen) {
            throw new IllegalStateException("file " + getName() + " is not open");
        }
        if (removeWriter(writer) && !isOpenForWrite()) {
            closeForWriteButStillOpen();
        }
    }

    /**
     * Unmodified files return at once. For config-object files the prolog is refreshed: a missing
     * prolog is created, a missing version control ID is taken from the project property
     * "versionControl", and the checksum is recomputed. The disk write happens only if one of
     * these changed.
     */
    public synchronized void save() throws ConfigFileIOException,
            ConfigFilePermissionException {
        if (!isSaveable()) {
            return;
        } else if (isReadOnly()) {
            throw new IllegalStateException("File container '" +
                    _container.getFileName() +
                    "' is read only");
        } else if (!_isOpen) {
            throw new IllegalStateException("File '" + getName() + "' is not open");
        } else if (_modalUpdatesInProgress) {
            ((ModalEdit)_modalEditStack.peek()).printStack();
            throw new IllegalStateException("'" + getName() + "' should not be saved with uncommitted modal updates");
        }

        assert _container instanceof PhysicalFile :
                "file container " + _container.getFileName() + " is not a single file";
        PhysicalFile file = (PhysicalFile)_container;

        byte[] bytes;
        boolean saveToDisk = false;
        if (relatesToConfigObject()) {
            if (_prolog == null) {
                _prolog = new Prolog();
                saveToDisk = true;
            }
            String versionCtlID = _prolog.getVersionControlID();
            if (versionCtlID == null || versionCtlID.equals("")) {
                ProjectProperties pp = getProject().getProperties();
                Property prop = pp.getProjectProperty("versionControl");
                if (prop != null) {
                    versionCtlID = (String)prop.getValue();
                }
            }
            if (versionCtlID != null && !versionCtlID.equals(_prolog.getVersionControlID())) {
                _prolog.setVersionControlID(versionCtlID);
                saveToDisk = true;
            }
            // Checksum should not include line feeds and especially, potential trailing white spaces
            String txt = getText();
            // For example, text "<a>\r\n</a> " becomes "<a></a> ", is trimmed to "<a></a>", and
            // the hex of that String's hashCode becomes the checksum.
            txt = StringUtils.remove(txt, '\r');
            txt = StringUtils.remove(txt, '\n');
            String checksum = Integer.toHexString(txt.trim().hashCode());
            if (!checksum.equals(_prolog.getChecksum())) {
                _prolog.setChecksum(checksum);
                saveToDisk = true;
            }
            UndoableConfigFileEdit lastChange = getLastEdit();
            // The prolog is stamped with the last edit's originator only when it actually changed.
            if(saveToDisk) {
                _prolog.update(lastChange == null ? null : lastChange.getOriginator());
            }
            // Written as the serialised prolog, a newline, then the body text, all encoded with
            // the file's charset rules.
            String text = new PrologSerializer(XMLSerializerFormatType.FORMATTED_FRAGMENT).serialize(_prolog) + '\n' + getText();
            bytes = getBytesFromText(text);
        } else {
            // Byte files are written on every save of a modified file.
            bytes = getBytes();
            saveToDisk = true;
        }
        if (bytes == null) {
            bytes = new byte[0];
        }
        if(saveToDisk) {
            file.writeBinaryFile(bytes);
        }
        // Clearing the undo history makes isModified false, unless the file is still new and
        // unsaved, and fires a Modified event if the flag flips.
        resetUndoables();
    }

    /**
     * All writers must be gone first. With auto-close on, or with unsaved edits, content is
     * dropped completely, and a never-saved file is also removed from the project. Otherwise each
     * form moves into a soft reference so a quick reopen can skip reading.
     */
    protected synchronized void close() {
        if (!_isOpen) {
            throw new IllegalStateException("File '" + getName() + "' is not open");
        }
        if (isOpenForWrite()) {
            throw new IllegalStateException("file " + getName() + " cannot be closed while it has writers who have not closed");
        }
        _isOpen = false;
        if (_object != null) {
            _object.finished();
            if (isRuntimeLoaded()) {
                unloadRunTime();
            }
        }

        _lastNotifiedEvent = null;
        _lastNotifiedModificationStatus = false;

        // Modified content is never parked, so closing with unsaved edits discards them instead of
        // caching them for the next open.
        if(TransformerEnv.autoCloseIsOn() || isModified()) {
            closeFully();
            if (isNewUnsaved()) {
                Project p = getProject();
                if (p != null) {
                    p.removeConfigFile(_container);
                }
            }
        } else {
            if (_prolog != null) {
                _softProlog = new SoftReference<>(_prolog);
                _prolog = null;
            }
            if (_bytes != null) {
                _softBytes = new SoftReference<>(_bytes);
                _bytes = null;
            }
            if (_text != null) {
                _softText = new SoftReference<>(_text);
                _text = null;
            }
            if (_object != null) {
                _softObject = new SoftReference<>(_object);
                _object = null;
            }
        }
        resetUndoables();
    }

    /**
     * Closes the file once nothing needs it any more. For CHECK_DEPENDENCIES, every file whose
     * SmartReferences listen here must also be closable. If so, all their listener lists are
     * cleared first, so no listener blocks another, and the files are then closed from the last
     * one found back to this one.
     */
    private void maybeClose() {
        switch(shouldClose(false)) {
            case YES:
                close();
                break;
            case NO:
                break;
            case CHECK_DEPENDENCIES:
                List<ConfigFile> dependencyChain = new ArrayList<>();
                dependencyChain.add(this);
                if (shouldClose(false, dependencyChain)) {
                    for (int i = dependencyChain.size() - 1; i >= 0; i--) {
                        ConfigFile cf = dependencyChain.get(i);
                        cf._listeners = null;
                    }
                    for (int i = dependencyChain.size() - 1; i >= 0; i--) {
                        ConfigFile cf = dependencyChain.get(i);
                        if (cf.isOpen()) {
                            cf.close();
                        }
                    }
                }
        }
    }

    /**
     * Same decision as maybeClose, but with ignoreMaintainReferences true. In a project that
     * maintains references, a single non-listening requestor then does not block the close, and
     * nothing is actually closed.
     */
    public boolean canCloseWithoutWarning() {
        switch(shouldClose(true)) {
            case YES:
                return true;
            case NO:
                return false;
            case CHECK_DEPENDENCIES:
                List<ConfigFile> dependencyChain = new ArrayList<>();
                dependencyChain.add(this);
                return shouldClose(true, dependencyChain);
        }
        throw new IllegalStateException("Unexpected value of ShouldClose");
    }

    /**
     * Checked in this order. A running temporary upgrade blocks. Non-listening requestors block,
     * except for a lone one when maintained references are ignored. No listeners allows the close.
     * A missing object, or one with no nested objects and no smart references, blocks. Any
     * non-SmartReference listener blocks. Otherwise the dependency walk decides.
     */
    private synchronized ShouldClose shouldClose(boolean ignoreMaintainReferences) {
        Project project = getProject();
        if(_doingTempUpgrade) {
            return ShouldClose.NO;
        } else if(hasNonListeningRequestors() && (!ignoreMaintainReferences || project == null || !project.getMaintainReferences() || _nonListeningRequestors.size() > 1)) {
            return ShouldClose.NO;
        } else if(!hasListeners()) {
            return ShouldClose.YES;
        } else if(_object == null || (_object.getNestedObjects().length == 0 && _object.getSmartReferences().length == 0)) {
            return ShouldClose.NO;
        } else if(_mayHaveNonSmartReferenceListener) {
            for (ConfigFileListener listener : _listeners) {
                if (!(listener instanceof SmartReference)) {
                    return ShouldClose.NO;
                }
            }
        }
        return ShouldClose.CHECK_DEPENDENCIES;
    }

    /**
     * Depth-first walk over the listeners. Each must be a SmartReference whose root object's file
     * is absent, closed, already in the chain, or closable itself; closable files are appended to
     * the chain. For example, if A is referenced from B and B from C, and C can close, the chain
     * becomes [A,B,C].
     */
    private boolean shouldClose(boolean ignoreMaintainReferences, List<ConfigFile> dependencyChain) {
        for (ConfigFileListener listener : _listeners) {
            if (!(listener instanceof SmartReference)) {
                return false;
            }
            SmartReference ref = (SmartReference)listener;
            ConfigFile cf = ref.getContainingObject().getRootObject().getConfigFile();
            if (cf == null || !cf.isOpen() || dependencyChain.contains(cf)) {
                continue;
            }

            switch(cf.shouldClose(ignoreMaintainReferences)) {
                case YES:
                    dependencyChain.add(cf);
                    break;
                case NO:
                    return false;
                case CHECK_DEPENDENCIES:
                    dependencyChain.add(cf);
                    if(!cf.shouldClose(ignoreMaintainReferences, dependencyChain)) {
                        return false;
                    }
            }
        }
        return true;
    }

    /**
     * Detaches the object, forgets the cached bytes, text and object, both hard and soft, and
     * clears the prolog and the structure error. The next open must read again.
     */
    protected synchronized void closeFully() {
        assert !_isOpen : "file " + getName() + " is open";

        if (_object != null) {
            _object.setConfigFile(null);
        }
        _prolog = null;
        _textIsOld = true;
        _text = null;
        _softText = null;
        _bytesIsOld = true;
        _bytes = null;
        _softBytes = null;
        _object = null;
        _softObject = null;
        _structureException = null;
        _isFullyClosed = true;
    }

    /**
     * Final teardown. Announces the reason, except on project close, then forgets writers,
     * listeners and requestors so close() no longer refuses. It then closes and detaches from the
     * container.
     */
    synchronized void sayGoodBye(String reason) {
        if(_object != null) {
            _object.finished();
        }
        if (!reason.equals(PROPERTY_PROJECT_CLOSED)) {
            fireFileChangedEvent(reason, this, null, null, null);
        }
        _writers = null;
        _listeners = null;
        _nonListeningRequestors = null;
        if (isOpen()) {
            close();
        }
        if (!isFullyClosed()) {
            closeFully();
        }
        _container = null;
    }

    /**
     * A repeat call after a finished attempt returns quietly or rethrows the stored failure. A
     * re-entrant call during loading returns at once. Loading needs every reference instantiated
     * and the file valid both before and after the object's own loadRunTime.
     */
    public synchronized void loadRunTime() throws ConfigFileStructureException,
            ConfigFileContentException,
            ConfigFileVanishedException {
        if (!isOpen()) {
            throw new IllegalStateException("Cannot loadRunTime on a ConfigFile which is not open");
        }
        if (_runtimeLoading) {
            return;
        }

        if (_runtimeLoaded) {
            if (_runtimeLoadedException instanceof ConfigFileStructureException) {
                throw (ConfigFileStructureException)_runtimeLoadedException;
            } else if (_runtimeLoadedException instanceof ConfigFileContentException) {
                throw (ConfigFileContentException)_runtimeLoadedException;
            } else if (_runtimeLoadedException instanceof RuntimeException) {
                throw (RuntimeException)_runtimeLoadedException;
            } else if (_runtimeLoadedException instanceof Error) {
                throw (Error)_runtimeLoadedException;
            }
        } else {
            _runtimeLoading = true;
            try {
                if (_structureException != null) {
                    throw _structureException;
                }
                if (_object == null) {
                    throw new ConfigFileStructureException(this, "No object representation available for " + getName());
                }

                _object.instantiateAllReferences();

                if (isValid()) {
                    _object.loadRunTime();
                }

                // Errors found at this point are logged, and a content exception is thrown, which
                // the catch below stores for later calls.
                if (isValid()) {
                    _runtimeLoading = false;
                    _runtimeLoaded = true;
                } else {
                    TApplicationLogEntry ale = new TApplicationLogEntry("Errors detected when loading {}\n{}");
                    ale.addLink(this);
                    ale.addErrorReport(getErrorReport());
                    TransformerEnv.logError(ale);
                    throw new ConfigFileContentException(this);
                }
            } catch (ConfigFileStructureException | ConfigFileContentException | RuntimeException | Error e) {
                preserveThrowable(e);
                throw e;
            }
        }
    }

    /**
     * Marks loading as done even on failure, so later calls fail fast with the same throwable.
     */
    private synchronized void preserveThrowable(Throwable t) {
        _runtimeLoading = false;
        _runtimeLoaded = true;
        _runtimeLoadedException = t;
    }

    public final synchronized boolean isRuntimeLoaded() {
        return _runtimeLoaded;
    }

    /**
     * setText and setBytes also call this, so those edits drop runtime state built from older
     * content. Listeners hear RuntimeUnloaded only when something had been loaded.
     */
    public synchronized void unloadRunTime() {
        if (_runtimeLoaded) {
            if (_object != null) {
                _object.unloadRunTime();
            }
            _runtimeLoaded = false;
            _runtimeLoadedException = null;
            fireFileChangedEvent(PROPERTY_RUNTIME_UNLOADED, this, null, null, null);
        }
    }

    /**
     * Listeners are appended even if already present. Only the first registration on a closed file
     * triggers open(), which reads the content.
     */
    public synchronized void addListenerAndOpen(ConfigFileListener listener)
            throws ConfigFileIOException,
            ConfigFilePermissionException,
            ConfigFileVanishedException {
        if (listener == null) {
            throw new IllegalArgumentException("A ConfigFileListener must be specified");
        }

        if (_listeners == null) {
            _listeners = new ArrayList<>();
        }

        if(!(listener instanceof SmartReference)) {
            _mayHaveNonSmartReferenceListener = true;
        }
        _listeners.add(listener);

        if(!_isOpen) {
            open();
        }
    }

    /**
     * Removing the listener may close the file through maybeClose. If it also took the last
     * writer, one of two things follows: an open file reverts its unsaved edits, or a file that
     * closed with edits tells project listeners those edits were discarded.
     */
    public synchronized void removeListenerAndClose(ConfigFileListener listener) {
        if ((_listeners != null && _listeners.contains(listener))) {
            boolean removedWriter = false;
            boolean wasModified = isModified();

            if (listener != null) {
                removedWriter = removeWriter(listener);
            }

            _listeners.remove(listener);

            maybeClose();
            if (removedWriter && !isOpenForWrite()) {
                if (isOpen()) {
                    closeForWriteButStillOpen();
                } else if (wasModified) {
                    fireDiscardUnsavedEvent();
                }
            }
        }
    }

    private boolean removeWriter(ConfigFileWriter writer) {
        return (getWriters() != null && getWriters().remove(writer));
    }

    private synchronized List<ConfigFileWriter> getWriters() {
        return _writers;
    }

    /**
     * Announces the loss of write access, then throws away unsaved work. A never-saved file is
     * removed from the project, and a modified one is reread from its container.
     */
    private void closeForWriteButStillOpen() {
        fireFileChangedEvent(PROPERTY_OPEN_FOR_WRITE, null, Boolean.FALSE, null, null);
        if (isSaveable()) {
            if (_container.getFileStatus().isNewUnsaved()) {
                getProject().removeConfigFile(_container);
            } else if (isModified()) {
                try {
                    read();
                }
                catch (ConfigFileVanishedException e) {
                    // Do nothing
                }
            }
        }
    }

    public synchronized Collection<ConfigFileListener> getListeners() {
        List<ConfigFileListener> listeners = new ArrayList<>();
        if (_listeners != null) {
            listeners.addAll(_listeners);
        }
        return listeners;
    }

    private synchronized boolean hasListeners() {
        return _listeners != null && !_listeners.isEmpty();
    }

    /**
     * Returns a LazyList of the listeners that also implement ContainerStatusListener, or null.
     * The scan is skipped when only SmartReferences have ever listened.
     */
    public synchronized Object getContainerStatusListeners() {
        if(_mayHaveNonSmartReferenceListener && hasListeners()) {
            Object lazyList = null;
            for (ConfigFileListener listener : getListeners()) {
                if (listener instanceof ContainerStatusListener) {
                    lazyList = LazyList.add(lazyList, listener);
                }
            }
            return lazyList;
        } else {
            return null;
        }
    }

    synchronized boolean hasContainerStatusListeners() {
        return _mayHaveNonSmartReferenceListener && hasListeners() && getContainerStatusListeners() != null;
    }

    /**
     * Requestors are counted per call, so two opens by the same requestor need two
     * closeWithoutListening calls.
     */
    public synchronized void openWithoutListening(Object requestor) throws ConfigFileIOException,
            ConfigFilePermissionException,
            ConfigFileVanishedException {

        if (_nonListeningRequestors == null) {
            _nonListeningRequestors = new ArrayList<>();
        }
        _nonListeningRequestors.add(requestor);

        if (!_isOpen) {
            open();
        }
    }

    /**
     * Mirrors removeListenerAndClose for requestors. The requestor is removed as a writer only if
     * it implements ConfigFileWriter.
     */
    public synchronized void closeWithoutListening(Object requestor) {
        if (_nonListeningRequestors != null && _nonListeningRequestors.contains(requestor)) {
            boolean wasModified = isModified();
            boolean removedWriter = false;

            if (requestor instanceof ConfigFileWriter) {
                removedWriter = removeWriter((ConfigFileWriter)requestor);
            }
            _nonListeningRequestors.remove(requestor);

            maybeClose();
            if (removedWriter && !isOpenForWrite()) {
                if (isOpen()) {
                    closeForWriteButStillOpen();
                } else if (wasModified) {
                    fireDiscardUnsavedEvent();
                }
            }
        }
    }

    public synchronized Collection<Object> getNonListeningRequestors() {
        List<Object> requestors = new ArrayList<>();
        if (_nonListeningRequestors != null) {
            requestors.addAll(_nonListeningRequestors);
        }
        return requestors;
    }

    public synchronized boolean hasNonListeningRequestors() {
        return _nonListeningRequestors != null && !_nonListeningRequestors.isEmpty();
    }

    /**
     * Skips building the event when there is no listener list and the project has no listeners.
     */
    private void fireFileChangedEvent(
            String propertyName,
            Object oldValue,
            Object newValue,
            Object originator,
            Object update) {
        Project p = getProject();
        if (_listeners == null && (p == null || !p.hasProjectListeners())) {
            return;
        }

        FileChangedEvent event =
                new FileChangedEvent(
                        this,
                        propertyName,
                        oldValue,
                        newValue,
                        originator,
                        update);
        fireFileChangedEvent(event);
    }

    private void fireDiscardUnsavedEvent() {
        Project p = getProject();
        if (p == null || !p.hasProjectListeners()) {
            return;
        }
        p.fireDiscardUnsavedEvent(this);
    }

    /**
     * A referee event that wraps the same original event as the last notification is dropped when
     * that original asks to notify only once. This way a cascade reaching this file by several
     * paths notifies listeners once.
     */
    void fireRefereeChangedEvent(RefereeChangedEvent event) {
        if(event.originalEvent != _lastNotifiedEvent || !event.originalEvent.notifyOnceOnly()) {
            _lastNotifiedEvent = event.originalEvent;
            notifyListeners(event, REFREE_CHANGED_NOTIFIER);
        }
    }

    /**
     * Remembers the event so that a later referee event wrapping it is recognised as a repeat.
     */
    void fireReferenceChangedEvent(ReferenceChangedEvent event) {
        _lastNotifiedEvent = event;
        notifyListeners(event, REFERENCE_CHANGED_NOTIFIER);
        event.fireCascadeFinished();
    }

    /**
     * The project hears first, then the file listeners, newest first. fireCascadeFinished runs
     * after all of them have been called.
     */
    void fireFileChangedEvent(FileChangedEvent event) {
        _lastNotifiedEvent = event;
        Project p = getProject();
        if (p != null) {
            p.fireFileChanged(event);
        }
        notifyListeners(event, FILE_CHANGED_NOTIFIER);
        event.fireCascadeFinished();
    }

    /**
     * Changing events go only to the project, and are fired before any field changes, so project
     * listeners can still read the old content.
     */
    void fireFileChangingEvent(Object originator, Object update) {
        Project p = getProject();
        if (p == null || !p.hasProjectListeners()) {
            return;
        }
        FileChangingEvent event =
                new FileChangingEvent(
                        this,
                        originator,
                        update);
        getProject().fireFileChanging(event);
    }

    /**
     * Built once, when a parent is known, and then cached. It is the optional project key, then
     * the parent's full name with '/' replaced by '.', then the relative name. For example, key P,
     * parent "a/b" and name "c" give "P.a.b.c".
     */
    public String getLoggerName() {
        if (_loggerName == null && _parent != null) {
            StringBuilder sb = new StringBuilder();
            if (TransformerEnv.useProjectIDForLogging()) {
                String projectKey = getProject().getProperties().getProjectKey();
                if (StringUtils.isValueSpecified(projectKey)) {
                    sb.append(projectKey).append('.');
                }
            }
            String parentName = _parent.getFullName();
            if (!"".equals(parentName)) {
                int len = parentName.length();
                char[] outChars = new char[len];
                for (int i = 0; i < len; i++) {
                    char c = parentName.charAt(i);
                    outChars[i] = (c == '/' ? '.' : c);
                }
                sb.append(outChars).append('.');
            }
            sb.append(_relativeName);
            _loggerName = sb.toString();
        }
        return _loggerName;
    }

    @Override
    public String getName() {
        return getParent() == null ? _relativeName : getParent().getFullName() + "/" + _relativeName;
    }

    @Override
    public void attachedToParent(NestedMap parent,
                                 String relativeName) {
        if (parent instanceof ConfigFileGroup) {
            _parent = (ConfigFileGroup)parent;
            _relativeName = relativeName;
        } else {
            throw new IllegalArgumentException("Parent parameter is not a valid Config file group");
        }
    }

    @Override
    public NestedMap getParent() {
        return _parent;
    }

    @Override
    public void removedFromParent() {
        _parent = null;
    }

    /**
     * Default form, which fires ContentChanged when content is held.
     */
    private void contentChanged(
            Object oldValue,
            Object newValue,
            UndoableConfigFileEdit update) {
        contentChanged(oldValue, newValue, update, true);
    }

    /**
     * Counts the change, requires an originator and enforces write access; read, undo and redo are
     * exempt from the per-writer check. It then routes the edit: undo and redo only refresh the
     * modified flag, reads clear the history, modal edits go to the current ModalEdit, and others
     * join the undo manager. ContentChanged fires only when content is held and reload is true.
     */
    private void contentChanged(
            Object oldValue,
            Object newValue,
            UndoableConfigFileEdit update,
            boolean reload) {
        if (update == null) {
            return; // Ignore null updates
        }
        _changeNumber++;
        ConfigUpdater originator = update.getOriginator();
        if(originator == null) {
            throw new IllegalArgumentException("Originator cannot be null");
        }
        if (originator != ORIGIN_READ && !isOpenForWrite()) {
            throw new IllegalStateException("File '" + getName() + "' updated when not open for write");
        }
        if (
            originator != ORIGIN_READ &&
            originator != ORIGIN_UNDO &&
            originator != ORIGIN_REDO &&
            !isOpenForWriteBy(originator.getWriter())) {
            throw new IllegalStateException("File '" + getName() + "' updated when not open for write by this updater");
        }
        if (originator == ORIGIN_UNDO || originator == ORIGIN_REDO) {
            updateModificationStatus();
        } else if (originator == ORIGIN_READ) {
            resetUndoables();
        } else if (_modalUpdatesInProgress) {
            ((ModalEdit)_modalEditStack.peek()).addEdit(update);
        } else {
            _undoManager.addUndoable(update);
            updateModificationStatus();
        }
        if (!_isFullyClosed && reload) {
            fireFileChangedEvent(
                    PROPERTY_CONTENT_CHANGED,
                    oldValue,
                    newValue,
                    originator,
                    update);
        }
    }

    /**
     * An event fires only when the flag actually flips, so repeated edits do not spam listeners.
     * The event carries the previous status as oldValue and the new status as newValue.
     */
    private void updateModificationStatus() {
        boolean newValue = isModified();
        if (newValue != _lastNotifiedModificationStatus) {
            _lastNotifiedModificationStatus = newValue;
            fireFileChangedEvent(
                    PROPERTY_MODIFIED,
                    !_lastNotifiedModificationStatus,
                    _lastNotifiedModificationStatus,
                    this,
                    null);
        }
    }

    private void resetUndoables() {
        _undoManager.resetUndoables();
        updateModificationStatus();
    }

    public UndoManager getUndoManager() {
        return _undoManager;
    }

    /**
     * Undo is unavailable during modal updates. Since isModified depends on canUndo, pending modal
     * edits do not make the file count as modified.
     */
    public boolean canUndo() {
        return _undoManager.canUndo() && !_modalUpdatesInProgress;
    }

    public boolean canRedo() {
        return _undoManager.canRedo() && !_modalUpdatesInProgress;
    }

    private UndoableConfigFileEdit getLastEdit() {
        return (UndoableConfigFileEdit)_undoManager.getLastEdit();
    }

    public void undo() {
        _undoManager.undo();
    }

    public void redo() {
        _undoManager.redo();
    }

    /**
     * Modal sessions nest. Each begin pushes a ModalEdit that collects the following edits until
     * it is committed or rolled back.
     */
    public void beginModalUpdates() {
        _modalUpdatesInProgress = true;
        if (_modalEditStack == null) {
            _modalEditStack = new Stack<>();
        }
        _modalEditStack.push(new ModalEdit());
    }

    /**
     * Pops the innermost ModalEdit and undoes its edits, newest first. The mode ends only when the
     * outermost ModalEdit is rolled back.
     */
    public void rollbackModalUpdates() {
        if (!_modalUpdatesInProgress) {
            throw new IllegalStateException("cannot rollback modal updates when not in progress");
        }
        // The flag is updated before undoing. The undo replays carry ORIGIN_UNDO, so
        // contentChanged does not capture them as new modal edits.
        _modalUpdatesInProgress = _modalEditStack.size() > 1;
        ((ModalEdit)_modalEditStack.pop()).undo();
    }

    /**
     * An empty ModalEdit is simply discarded. The outermost commit moves the whole group into the
     * undo manager as one step. An inner commit nests its group inside the enclosing ModalEdit.
     */
    public void commitModalUpdates() {
        if (!_modalUpdatesInProgress) {
            throw new IllegalStateException("cannot commit modal updates when not in progress");
        }
        ModalEdit me = (ModalEdit)_modalEditStack.peek();
        if(me._subEdits.isEmpty()) {
            rollbackModalUpdates();
        } else {
            if (_modalEditStack.size() == 1) {
                _undoManager.addUndoable((ModalEdit)_modalEditStack.pop());
                _modalUpdatesInProgress = false;
                updateModificationStatus();
            } else {
                ModalEdit lastModalEdit = (ModalEdit)_modalEditStack.pop();
                ((ModalEdit)_modalEditStack.peek()).addEdit(lastModalEdit);
            }
        }
    }

    public boolean modalUpdateInProgress() {
        return _modalUpdatesInProgress;
    }

    /**
     * Aligns the object's name and location fields with the file. It then announces the old object
     * name against the file's relative name, and rethrows structure errors unchecked.
     */
    public synchronized void fitContentsToName(ConfigUpdater originator) {
        if (!isOpenForWriteBy(originator.getWriter())) {
            throw new IllegalArgumentException(getName() + "is NOT open for writing by this writer");
        }
        try {
            if (_object == null || _object.getName() == null) {
                return;
            }
            String oldName = _object.getName().toString();
            checkObjectFields(true, originator);
            fireFileChangedEvent(PROPERTY_FIT_CONTENT_TO_NAME, oldName, _relativeName, this, null);
        } catch (ConfigFileStructureException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * In check mode it throws when the fields disagree with the file's name and location. In
     * correct mode it aligns them and, if anything changed, parses the current text again to
     * refresh _structureException. Temporary files and nameless objects are skipped.
     */
    private void checkObjectFields(boolean makeCorrect, ConfigUpdater originator) throws ConfigFileStructureException {
        if (_object == null || _object.getName() == null || isTemporary()) {
            return;
        }
        if (!makeCorrect) {
            String error = _object.checkFieldsMatchFileNameAndLocation();
            if (error != null) {
                throw new ConfigFileStructureException(this, error);
            }
        } else {
            boolean changed = _object.alignFieldsWithFileNameAndLocation(originator); // called from fitContentsToName
            if (changed) {
                _structureException = null;
                try {
                    objectFromText();
                } catch (ConfigFileStructureException e) {
                    e.setConfigFile(this);
                    _structureException = e;
                }
            }
        }
    }

    /**
     * Serves as its own writer so the sentinel originators satisfy ConfigUpdater. contentChanged
     * recognises them by identity.
     */
    private static class InnerUpdater
            implements ConfigUpdater,
            ConfigFileWriter {
        private final String _description;

        private InnerUpdater(String description) {
            _description = description;
        }

        @Override
        public String getUpdateDescription() {
            return _description;
        }

        @Override
        public ConfigFileWriter getWriter() {
            return this;
        }
    }

    /**
     * Whole-content undo. It snapshots the content before and after an edit, and restores one
     * snapshot by replaying it through setObject, setText or setBytes under ORIGIN_UNDO or
     * ORIGIN_REDO.
     */
    public class BigUndoableEdit
            implements UndoableConfigFileEdit {

        ConfigUpdater _originator;
        Object _oldContent;
        Object _newContent;

        BigUndoableEdit(ConfigUpdater originator) {
            _originator = originator;
        }

        void setOld() {
            _oldContent = getContentSnapshot();
        }

        void setNew() {
            _newContent = getContentSnapshot();
        }

        /**
         * The snapshot is the object when one is visible, the text when the object is missing or
         * hidden by a structure error, and the bytes for byte files. A fully closed file gives
         * null.
         */
        private Object getContentSnapshot() {
            if(_isFullyClosed) {
                return null;
            }

            if (relatesToConfigObject()) {
                Object content = getObject();
                if (content == null) {
                    return _text;
                }
                return content;
            } else {
                return getBytes();
            }
        }

        @Override
        public ConfigUpdater getOriginator() {
            return _originator;
        }

        @Override
        public void undo() {
            undoOrRedo(_oldContent, ORIGIN_UNDO);
        }

        /**
         * No old snapshot means the edit was made while the file was fully closed, such as the
         * first read, so there is nothing to go back to.
         */
        @Override
        public boolean canUndo() {
            return _oldContent != null;
        }

        @Override
        public void redo() {
            undoOrRedo(_newContent, ORIGIN_REDO);
        }

        @Override
        public boolean canRedo() {
            return true;
        }

        /**
         * A replay runs through the public setters, which check write access. The file must
         * therefore still be open for write when undo or redo is called.
         */
        private void undoOrRedo(Object content,
                                ConfigUpdater originator) {
            if(content instanceof ConfigObject) {
                try {
                    setObject((ConfigObject)content, originator, false);
                }
                catch (ConfigFileStructureException structureEx) {
                    throw new RuntimeException("Structure Exception should not be possible", structureEx);
                }
            }
            else if(content instanceof String) {
                setText((String)content, originator);
            }
            else if(content instanceof byte[]) {
                setBytes((byte[])content, originator);
            }
            else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Groups the edits made between beginModalUpdates and commit into one undo step. It records a
     * stack trace when created, so save() can log where an uncommitted session began.
     */
    private static class ModalEdit
            implements UndoableConfigFileEdit {

        ArrayList<TraceUndoableEdit> _subEdits = new ArrayList<>();
        private final Throwable _throwable = new Throwable();

        ModalEdit() {
            _throwable.fillInStackTrace();
        }

        @Override
        public ConfigUpdater getOriginator() {
            // The originator of the group is that of its last sub-edit, or null when the group is
            // empty.
            if(_subEdits.isEmpty()) {
                return null;
            } else {
                int i = _subEdits.size() - 1;
                UndoableConfigFileEdit edit = (UndoableConfigFileEdit)_subEdits.get(i);
                return edit.getOriginator();
            }
        }

        @Override
        public void undo() {
            for(int i = _subEdits.size() - 1; i >= 0; i--) {
                UndoableConfigFileEdit edit = (UndoableConfigFileEdit)_subEdits.get(i);
                edit.undo();
            }
        }

        @Override
        public boolean canUndo() {
            return true;
        }

        void printStack() {
            if (_throwable != null) {
                String stack = Arrays.stream(_throwable.getStackTrace()).
                        map(StackTraceElement::toString).
                        collect(Collectors.joining("\n"));
                LOG.error("Stack trace requested: {}", stack);
            }
        }

        @Override
        public void redo() {
            for(TraceUndoableEdit edit : _subEdits) {
                edit.redo();
            }
        }

        @Override
        public boolean canRedo() {
            return true;
        }

        private void addEdit(UndoableConfigFileEdit anEdit) {
            _subEdits.add(anEdit);
        }
    }

    /**
     * Iterates over a reversed copy of the list. Listeners added or removed during notification do
     * not disturb the loop, and newer listeners hear first.
     */
    private void notifyListeners(EventObject event, ListenerNotifier notifier) {
        List<ConfigFileListener> listeners = new ArrayList<>();
        if(_listeners != null) {
            listeners.addAll(_listeners);
            Collections.reverse(listeners);
        }
        for (ConfigFileListener listener : listeners) {
            notifier.notifyListener(listener, event);
        }
    }

    /**
     * Each notifier checks the event type and calls the matching listener method, so
     * notifyListeners serves all three event kinds with one loop.
     */
    private static abstract class ListenerNotifier {
        abstract void notifyListener(ConfigFileListener listener, EventObject event);
    }

    private static final ListenerNotifier FILE_CHANGED_NOTIFIER = new ListenerNotifier() {
        @Override
        void notifyListener(ConfigFileListener listener, EventObject event) {
            if(!(event instanceof FileChangedEvent)) {
                throw new IllegalArgumentException("The event '" + event + "' must be a FileChangedEvent.");
            }
            listener.fileChanged((FileChangedEvent)event);
        }
    };

    private static final ListenerNotifier REFREE_CHANGED_NOTIFIER = new ListenerNotifier() {
        @Override
        void notifyListener(ConfigFileListener listener, EventObject event) {
            if(!(event instanceof RefereeChangedEvent)) {
                throw new IllegalArgumentException("The event '" + event + "' must be a RefereeChangeEvent.");
            }
            listener.refereeChanged((RefereeChangedEvent)event);
        }
    };

    private static final ListenerNotifier REFERENCE_CHANGED_NOTIFIER = new ListenerNotifier() {
        @Override
        void notifyListener(ConfigFileListener listener, EventObject event) {
            if(!(event instanceof ReferenceChangedEvent)) {
                throw new IllegalArgumentException("The event '" + event + "' must be a ReferenceChangedEvent.");
            }
            listener.referenceChanged((ReferenceChangedEvent)event);
        }
    };

    /**
     * Joins the parent's full path and the relative name with NestedMap.joinKeys. Without a
     * parent, it is just the relative name.
     */
    public String getFullPath() {
        return getParent() != null ?
                NestedMap.joinKeys(getParent().getFullPath(), getRelativeName()) :
                getRelativeName();
    }
}
