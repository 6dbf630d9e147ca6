package com.zenvavio.transformer.configfiles;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.validation.ValidatedValue;

/**
 * this is a proxy for a named reference to some ConfigObject held in a config file.
 * It listens to the referenced config file and forwards its events to the containing object.
 */
public abstract class SmartReference extends Name implements ConfigFileListener, ValidatedValue, Finishable {
  //reference states

  //the name has not been resolved to a file in the Project
  public static final int NAME_ONLY = 0;
  //a reference is held but the file that this refers to is closed and therefore
  // cannot get information directly from it
  public static final int NOT_LOADED = 1;
  //nothing to worry about, reference has been loaded and object is
  // accessible
  public static final int TICKETY_BOO = 2;
  //the reference is unusable
  public static final int UNUSABLE = 3;
  //referred to object cannot be loaded for some reason
  public static final int REFEREE_ERROR = 5;
  //attempt to reference something which is not in the project
  public static final int NAME_NOT_RESOLVED = 6;

  //reference is to a runtime instance
  public static final int RUNTIME_REFERENCE = 7;

  //the name is invalid so the reference cannot be resolved
  public static final int NAME_INVALID = 8;

  //If object not added to reference
  public static final int UNATTACHED = 9;
  
  //reference referred is null (- NONE -)
  public static final int NULL_REFERENCE = 10;

  /**
   * This name marks an explicit empty reference, so it is checked before attachment and name
   * validity.
   */
  public static final String NULL_REFERENCE_NAME = "- NONE -";

  private ConfigObject _containingObject;
  private boolean _nameResolutionFailed = false;
  private boolean _instantiated = false;

  private ConfigFile _configFile;

  protected SmartReference(ConfigObject owner, String nameString) {
    // Passes -1 to Name.
    super(nameString, -1);
    _containingObject = owner;
  }

  public ConfigObject getContainingObject() {
    return _containingObject;
  }

  public ProjectGroup getProjectGroup() {
    Project p = _containingObject.getProject();
    if (p == null) {
      return null;
    }

    return p.getProjectGroup();
  }

  public String getTextRepresentationForGUI() {
    return toString();
  }

  public ConfigFile getConfigFile() {
    return _configFile;
  }

  private String getErrorMessage(int state) {
    switch (state) {
    case NOT_LOADED:
      return "No attempt has been made to load '" + _name + "'";
    case NAME_ONLY:
      return "Name '" + _name + "' has not (yet) been resolved to a file in the Project";
    case NAME_NOT_RESOLVED:
      return "Name '" + _name + "' does not refer to any file in the Project";
    case REFEREE_ERROR:
      if (_configFile.getStructureException() != null)
        return "Config File '" + _name + "' has structure errors";
      else
        return "Config File '" + _name + "' has no associated object";
    case UNUSABLE:
      return super.getValidationMessage();
    case UNATTACHED:
      return "Unattached and therefore unusable";
    case NAME_INVALID:
      return super.getValidationMessage();
    case NULL_REFERENCE:
      return "Null reference";
    }

    return null;
  }

  private String getShortErrorMessage(int state) {
    switch (state) {
    case NOT_LOADED:
      return "No attempt has been made to load '" + _name + "'";
    case NAME_ONLY:
      return "Not (yet) been resolved to a file in the Project";
    case NAME_NOT_RESOLVED:
      return "'" + _name + "' does not refer to any file in the Project";
    case REFEREE_ERROR:
      if (_configFile.getStructureException() != null)
        return "Config File '" + _name + "' has structure errors";
      else
        return "Config File '" + _name + "' has no associated object";
    case UNUSABLE:
      return super.getShortValidationMessage();
    case UNATTACHED:
      return "Unattached and therefore unusable";
    case NAME_INVALID:
      return super.getShortValidationMessage();
    case NULL_REFERENCE:
      return "Null reference";
    }

    return null;
  }

  /**
   * Order of checks sets precedence: unusable, null reference, unattached, invalid name, failed
   * resolution, unloaded, then referee errors.
   */
  public int getState() {
    if (isUnusable())
      return UNUSABLE;
    // this state is checked before the containing object

    if (_name.equals(NULL_REFERENCE_NAME)) {
      return NULL_REFERENCE;
    }

    if (_containingObject == null)
      return UNATTACHED;

    if (!_nameIsValid || !_namespaceNameIsValid)
      return NAME_INVALID;

    if (_nameResolutionFailed) {
      // A failed lookup counts as not resolved only after instantiation; before that it is just a
      // name.
      if (_instantiated)
        return NAME_NOT_RESOLVED;
      else
        return NAME_ONLY;
    }

    if (_configFile == null)
      return NAME_ONLY;

    if (!_configFile.isOpen()) {
      return NOT_LOADED;
    }

    if (_configFile.hasStructureException())
      return REFEREE_ERROR;

    if (_configFile.relatesToConfigObject()) {
      ConfigObject co = _configFile.getObject();
      if (co == null)
        return REFEREE_ERROR;
      // A referee whose own references are still unresolved is treated as not loaded.
      if (co.getReferenceState() == NAME_ONLY) {
        return NOT_LOADED;
      }

    }

    return TICKETY_BOO;
  }

  abstract public ConfigFile configFileForName();

  protected void instantiate() {
    instantiate(false);
  }

  /**
   * Instantiate is a lazy init for resolving a reference.
   */
  void instantiate(boolean quiet) {
    if (_instantiated) {
      return;
    }

    int state = getState();
    // Set before resolving, so calls made during resolution return at once instead of recursing.
    _instantiated = true;

    ConfigFile oldConfigFile;

    boolean firstAttempt = false;
    oldConfigFile = _configFile;
    if (state == NAME_ONLY) {
      firstAttempt = true;
      // The result of getState is discarded.
      resolveNameCore();
      getState();
    }

    //register interest in the state of the file
    if (_configFile != null) {
      try {
        _configFile.addListenerAndOpen(this);
      } catch (ConfigFileVanishedException e) {
        // The file vanished while opening, so resolve again and pick up another file or none.
        resolveName();
      }
    }

    // The first resolution is quiet, since nothing was referenced before it.
    if (_containingObject != null && !quiet && !firstAttempt)
      _containingObject.fireReferenceChangedEvent(new ReferenceChangedEvent(this, oldConfigFile, _configFile));

  }

  public void finished() {
    if (_configFile != null)
      _configFile.removeListenerAndClose(this);
    _configFile = null;
    _instantiated = false;
    setUsable();
  }

  /**
   * Calling this resolves the name to a config file in the project.
   */
  public void resolveName() {
    boolean firstAttempt = _configFile == null && !_nameResolutionFailed;
    ConfigFile oldReferee = _configFile;
    resolveNameCore();
    // Listener registration moves to the new file only once instantiated; before that no file is
    // open.
    if (_instantiated && oldReferee != _configFile) {
      if (oldReferee != null)
        oldReferee.removeListenerAndClose(this);
      if (_configFile != null) {
        try {
          _configFile.addListenerAndOpen(this);
        } catch (ConfigFileVanishedException e) {
          resolveNameCore(); //retry
        }
      }
    }

    // No event on the very first resolution; the containing object must be set here, as
    // resolveNameCore already throws when it is null.
    if (_configFile != oldReferee && !firstAttempt) {
      _containingObject.fireReferenceChangedEvent(new ReferenceChangedEvent(this, oldReferee, _configFile));
    }
  }

  public ConfigObject getObject() {
    if (_containingObject == null || !_containingObject.isRuntimeLoaded()) {
      int state = getState();
      // Design-time callers get the object only when the reference is fine or unusable; runtime
      // callers get it whatever the state.
      if (_configFile != null && (state == TICKETY_BOO || state == UNUSABLE))
        return _configFile.getObject();
      else
        return null;
    } else {
      //containing object is runtime therefore we should reference the runtime object
      return _configFile == null ? null : _configFile.getObject();
    }
  }

  //ValidatedValue
  public boolean isValid() {
    int state = getState();
    // Unresolved, unloaded, null and referee-error states still count as valid; only unusable,
    // unattached, invalid-name and not-resolved states fail.
    return state == TICKETY_BOO || state == NOT_LOADED || state == NAME_ONLY || state == NULL_REFERENCE || state == REFEREE_ERROR;
  }

  public String getValidationMessage() {
    String s = super.getValidationMessage();
    if (s != null)
      return s;
    return getErrorMessage(getState());
  }

  public String getShortValidationMessage() {
    String s = super.getShortValidationMessage();
    if (s != null)
      return s;
    return getShortErrorMessage(getState());
  }

  //ConfigFileListener
  public void fileChanged(FileChangedEvent event) {
    if (_containingObject == null) {
      return;
    }

    String pName = event.getPropertyName();
    // A missing referee triggers re-resolution, which may itself fire a reference-changed event.
    if ("Missing".equals(pName)) {
      resolveName();
    } else if ("ProjectClosed".equals(pName)) {
      //do not forward on
    } else if ("Modified".equals(pName) || "OpenForWrite".equals(pName)) {
      //do not forward on
    } else if ("RuntimeUnloaded".equals(pName)) {
      _containingObject.fireRefereeRuntimeUnloadedEvent(new RefereeChangedEvent(event, this));
    } else {
      //other events can be forwarded on
      RefereeChangedEvent rEvent = new RefereeChangedEvent(event, this);
      _containingObject.fireRefereeChangedEvent(rEvent);
    }
  }

  //RefereeListener
  public void refereeChanged(RefereeChangedEvent event) {
    if (_containingObject == null) {
      return;
    }

    // Skips events this reference forwarded itself, so a referee change is not relayed twice.
    if (event.wasForwardedBy(this))
      return; //we were listening to this referee
    if ("RuntimeUnloaded".equals(event.originalEvent.getPropertyName())) {
      _containingObject.fireRefereeRuntimeUnloadedEvent(new RefereeChangedEvent(event, this));
    } else {
      //other events can be forwarded on
      RefereeChangedEvent rEvent = new RefereeChangedEvent(event, this);
      _containingObject.fireRefereeChangedEvent(rEvent);
    }
  }

  public void referenceChanged(ReferenceChangedEvent event) {
    if (_containingObject == null) {
      return;
    }
    // relay on as if refereeChanged.
    RefereeChangedEvent rEvent = new RefereeChangedEvent(event, this);
    _containingObject.fireRefereeChangedEvent(rEvent);
  }

  private void resolveNameCore() {
    if (_containingObject == null)
      throw new IllegalStateException("cannot resolve name when UNATTACHED");

    _configFile = configFileForName();
    // A file marked missing counts as no match, and sets the failed flag.
    if (_configFile != null && _configFile.isMissing())
      _configFile = null;
    _nameResolutionFailed = _configFile == null;
  }
}
