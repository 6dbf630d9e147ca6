/*
 * Models one folder of a project's configuration tree as a NestedMap whose leaves are ConfigFiles
 * and whose branches are child ConfigFileGroups, shaped by a ConfigFileGroupDefinition that sets
 * ordering, case sensitivity, allowed files and how subfolders are named. A group may hold one
 * properties file, which the custom insertion and search policies keep at index 0; reading it can
 * set a base group from which this group and its subtree inherit entries. Lookups go through a
 * cached merged view (_treeMap and _names) of the base's entries overlaid with this group's own
 * files. That view is rebuilt lazily under the project lock and marked stale by listeners on this
 * map and on the base group. Listening is switched on when the view is built or the first group
 * listener is added, and off again when nobody listens.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.HasProject;
import com.zenvavio.transformer.util.Comparators;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.transformer.util.NestedMapEvent;
import com.zenvavio.transformer.util.NestedMapInsertionExaminer;
import com.zenvavio.transformer.util.NestedMapKeySearcher;
import com.zenvavio.transformer.util.NestedMapListener;
import com.zenvavio.transformer.util.ReflectionUtils;
import com.zenvavio.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

///////////////////////////////////////////////////////////////////////////////
public class ConfigFileGroup extends NestedMap
    implements Finishable,
    HasProject
{
  // _definition is accessible to derived classes
  protected ConfigFileGroupDefinition _definition;



  /**
   * Returns the group that directly holds the object's config file, or null when the object or its
   * file is null; the parent is cast without a type check.
   */
  public static ConfigFileGroup configFileGroupForPropertiesObject(ConfigObject propertiesObject)
  {
    if (propertiesObject == null)
    {
      return null;
    }
    ConfigFile cf = propertiesObject.getConfigFile();
    if (cf == null)
    {
      return null;
    }
    return (ConfigFileGroup)cf.getParent();
  }



  /**
   * Walks upward from the file's parent for as long as each ancestor is a ConfigFileGroup, and
   * returns the first whose properties-file class is dadClass or a subtype of it. Example: for a
   * file in root/A/B where only A's properties class implements dadClass, B is skipped and A is
   * returned; null means no ancestor matched.
   */
  public static ConfigFileGroup getAncestorWithPropertiesClass(
      ConfigFile cf,
      Class<?> dadClass)
  {
    NestedMap result = cf.getParent();
    while (result instanceof ConfigFileGroup)
    {
      ConfigFileGroup cfg = (ConfigFileGroup)result;
      if (cfg.getClassForPropertiesFile() != null &&
          dadClass.isAssignableFrom(cfg.getClassForPropertiesFile()))
      {
        return cfg;
      }
      result = result.getParent();
    }
    return null;
  }



  public ConfigFileGroup(ConfigFileGroupDefinition definition)
  {
    // The ordering and comparator are fixed here from the definition; instance field initializers,
    // including the policy objects used at the next line, run only after this super call returns.
    super (definition.areContentsSorted(), makeComparator(definition));
    // makeInsertionExaminer and makeKeySearcher read the definition parameter rather than
    // _definition, which is not assigned until the end of the constructor.
    setInsertionPolicy(makeInsertionExaminer(definition));
    setSearchPolicy(makeKeySearcher(definition));
    _definition = definition;
  }



  /**
   * Adding the first listener switches the group to active so that it starts tracking its own and
   * its base's changes; later additions only extend the list, and becomeActive ignores repeat
   * calls anyway.
   */
  public void addConfigFileGroupListener(ConfigFileGroupListener v)
  {
    if (_configFileGroupListeners == null)
    {
      _configFileGroupListeners = new ArrayList();
    }
    _configFileGroupListeners.add(v);
    if (_configFileGroupListeners.size() == 1)
    {
      becomeActive();
    }
  }



  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    sb.append("{");
    sb.append(generateToStringDetails());
    sb.append('}');
    return sb.toString();
  }



  /**
   * Produces text such as "name='X', library=false", which toString wraps in braces after the
   * class name.
   */
  protected String generateToStringDetails()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("name='");
    sb.append(getRelativeName());
    sb.append("', library=");
    sb.append(isLibrary());
    return sb.toString();
  }



  /**
   * Idempotent through _listeningForTreeMapChanges. It subscribes to the base group so that base
   * edits mark this group's merged view stale, and to this map's own events. Both listener objects
   * are created once and reused, so becomeInactive can remove exactly the instances that were
   * added.
   */
  private void becomeActive()
  {
    if (_listeningForTreeMapChanges)
    {
      return;
    }
    _listeningForTreeMapChanges = true;
    if (_base != null)
    {
      if (_configFileGroupListener == null)
      {
        _configFileGroupListener = new MyConfigFileGroupListener();
      }
      _base.addConfigFileGroupListener(_configFileGroupListener);
    }
    if (_updateListener == null)
    {
      _updateListener = new MyUpdateListener();
    }
    addListener(_updateListener);
  }



  /**
   * Unsubscribes from base and self and marks the merged view stale, so the next getNames or
   * getTreeMap call rebuilds it and, through updateTreeMap, reactivates listening.
   */
  private void becomeInactive()
  {
    if (_base != null)
    {
      _base.removeConfigFileGroupListener(_configFileGroupListener);
    }
    removeListener(_updateListener);
    _listeningForTreeMapChanges = false;
    _treeMapUpToDate = false;
  }



  /**
   * Chooses the definition of a new subfolder from this group's subfolder option, then builds it
   * with makeChild. Names the definition cannot account for fall back to UNKNOWN_CONFIGFILEGROUP
   * after a warning or error, so a child is still created rather than the folder being refused.
   */
  public ConfigFileGroup childConfigFileGroup(String childName)
  {
    ConfigFileGroupDefinition childDefinition;
    switch (_definition.getSubFoldersOption())
    {
      case NONE:
        TransformerEnv.printWarning(
            "Folder '" +
            childName +
            "' unexpected in " +
            getFullName() +
            ".  This folder should not have subfolders.");
        childDefinition = ConfigFileGroupDefinition.UNKNOWN_CONFIGFILEGROUP;
        break;

      case SYSTEM_NAMED_FOLDERS:
        // System-named folders look up a sub-definition by the exact child name; a name beginning
        // with "__" that has no entry becomes an opaque group without a warning.
        childDefinition = (ConfigFileGroupDefinition)_definition.get(childName);
        if (childDefinition == null)
        {
          if (childName.startsWith("__"))
          {
            childDefinition = ConfigFileGroupDefinition.OPAQUE_CONFIGFILEGROUP;
          }
          else
          {
            TransformerEnv.printWarning("Unrecognised logical folder " +
                                        fullKey(getFullName(), childName));
            childDefinition = ConfigFileGroupDefinition.UNKNOWN_CONFIGFILEGROUP;
          }
        }
        break;

      case USER_NAMED_FOLDERS:
        // Every user-named folder shares the single sub-definition stored under the key
        // "USER_DEFINED_NAME"; an opaque-style "__" name is rejected here instead of accepted.
        childDefinition = (ConfigFileGroupDefinition)_definition.get("USER_DEFINED_NAME");
        if (childDefinition == null)
        {
          TransformerEnv.printError(
              "Folder specifies USER_NAMED subfolders but has no associated definition for user-defined subfolders " +
              getFullName());
          childDefinition = ConfigFileGroupDefinition.UNKNOWN_CONFIGFILEGROUP;
        }
        else if (childName.startsWith("__"))
        {
          TransformerEnv.printWarning(
              "Opaque folder not allowed as a user-named folder " +
              fullKey(getFullName(), childName));
          childDefinition = ConfigFileGroupDefinition.UNKNOWN_CONFIGFILEGROUP;
        }
        break;

      case RECURSIVE_DEFINITION:
        // Recursive definitions reuse one definition for every nesting level.
        childDefinition = _definition.getRecursiveDefinition();
        break;

      default:
        throw new IllegalStateException("Unknown SubFolders value " +
                                        _definition.getSubFoldersOption());
    }
    return makeChild(childDefinition);
  }



  /**
   * Derived only from this group's relative name, so the expected properties file name changes
   * whenever the group is renamed.
   */
  public String getPropertiesName()
  {
    return ConfigFileNamerUtils.getPropertiesFileLName(getRelativeName());
  }



  public boolean isAPropertiesFile(String key)
  {
    return (getPropertiesName().equals(key));
  }



  /**
   * Builds a child group either of the class named by the definition, via a constructor that must
   * take exactly a ConfigFileGroupDefinition, or of this class. It then populates the child's
   * fixed subfolders, so a single call builds a whole system-defined subtree.
   */
  private static ConfigFileGroup makeChild(ConfigFileGroupDefinition childDefinition)
  {
    ConfigFileGroup child;
    if (childDefinition.getConfigFileGroupClass() != null)
    {
      try
      {
        Constructor<? extends ConfigFileGroup> con =
            childDefinition.getConfigFileGroupClass().getDeclaredConstructor(
            ConfigFileGroupDefinition.class);
        child = con.newInstance(childDefinition);
      }
      catch (NoSuchMethodException e)
      {
        throw new IllegalStateException(
            "Bad ConfigFileGroup definition - no suitable constructor: " +
            childDefinition.getConfigFileGroupClass().getName());
      }
      catch (InstantiationException e)
      {
        // Unexpected
        throw new RuntimeException(e);
      }
      catch (IllegalAccessException e)
      {
        // Unexpected
        throw new RuntimeException(e);
      }
      catch (InvocationTargetException e)
      {
        // Rethrows the constructor's own exception; the following throw is reached only if the
        // helper returns normally, and it also lets the compiler treat child as assigned on every
        // path.
        ReflectionUtils.rethrowInvocationTargetException(e);
        throw new IllegalStateException("rethrowInvocationTargetException failed");
      }
    }
    else
    {
      child = new ConfigFileGroup(childDefinition);
    }
    child.autoPopulate();
    return child;
  }



  /**
   * Creates a child for each sub-definition that is not user-named and marks it as not
   * auto-deleted, so system folders stay in place even when empty. User-named folders are created
   * on demand through childConfigFileGroup instead.
   */
  protected final void autoPopulate()
  {
    String[] childrenNames = _definition.relativeNamesToArray();
    for (String childName : childrenNames)
    {
      ConfigFileGroupDefinition childDefinition = (ConfigFileGroupDefinition)_definition.get(childName);
      if (!childDefinition.isUserNamed())
      {
        ConfigFileGroup child = makeChild(childDefinition);
        child.setShouldAutoDelete(false);
        put(childName, child);
      }
    }
  }



  /**
   * Resolves a name to a file in a fixed order: this group's own properties file first; then the
   * merged view when it is current; otherwise this group's entries, falling back to the base group
   * when the name is not a file here. When the name resolves to a subgroup, that subgroup's
   * properties file is returned instead; for example, a child group "X" holding a properties file
   * yields that file, and a child group without one yields null.
   */
  public ConfigFile configFileForName(String name)
  {
    // First check for the ConfigFile
    ConfigFile theFile = null;
    ConfigFileGroup theGroup = null;
    ConfigFile propertiesFile = getPropertiesFile();
    if ((propertiesFile != null) &&
        (name.equals(propertiesFile.getRelativeName())))
    {
      return propertiesFile;
    }
    if (_treeMapUpToDate)
    {
      Object o = _treeMap.get(name);
      if (o instanceof ConfigFile)
      {
        theFile = (ConfigFile)o;
      }
      else if (o instanceof ConfigFileGroup)
      {
        theGroup = (ConfigFileGroup)o;
      }
    }
    else
    {
      NestedMapElement nme = get(name);
      if (nme instanceof ConfigFile)
      {
        theFile = (ConfigFile)get(name);
      }
      else
      {
        // With a base present and no local file, the base's answer wins, and a local subgroup of
        // that name is not considered in this branch.
        if (_base != null)
        {
          theFile = _base.configFileForName(name);
        }
        else if (nme instanceof ConfigFileGroup)
        {
          theGroup = (ConfigFileGroup)nme;
        }
      }
    }

    // Then look for the properties file of a matching group
    if (theGroup != null)
    {
      ConfigFile cf = theGroup.getPropertiesFile();
      if (cf != null)
      {
        theFile = cf;
      }
    }
    return theFile;
  }



  // Reads the properties file and starts listening to it
  public void buildDesignTime()
  {
    ConfigFile cf = getPropertiesFile();
    if (cf == null)
    {
      if (_definition.getConfigTypeForPropertiesFile() != null)
      {
      }
    }
    else
    {
      try
      {
        cf.openWithoutListening(this);
        instantiatePropertiesObject();
      }
      catch (ConfigFileVanishedException ignored)
      {
        // Leaving cf null skips both the listener registration and the close below.
        cf = null; // Must have disappeared since getPropertiesFile()
      }
    }
    if (cf != null)
    {
      if (_propertiesFileListener == null)
      {
        startListeningToPropertiesFile();
      }
      cf.closeWithoutListening(this);
    }
  }



  /**
   * Reads the properties object and recomputes the base group only when the file is present,
   * parses without a structure error and has an object. In every other case newBase stays null,
   * and because setBaseGroup ignores null, an unusable properties file leaves any existing base in
   * place.
   */
  private void instantiatePropertiesObject()
  {
    ConfigFile cf = getPropertiesFile();
    ConfigFileGroup newBase = null;

    if (cf == null)
    {
      if (_definition.getConfigTypeForPropertiesFile() != null)
      {
      }
    }
    else if (cf.hasStructureException())
    {
      TransformerEnv.printError(
          getFullName() +
          " does not have a usable properties file");
      TransformerEnv.print(
          "Problem is " +
          cf.getStructureException().getMessageNoName());
    }
    else if (cf.getObject() == null)
    {
      TransformerEnv.printError(
          getFullName() +
          " does not have a usable properties file");
    }
    else
    {
      // References are instantiated before the base is evaluated, so an override of
      // evaluateBaseGroupFromProperties can follow them.
      cf.getObject().instantiateAllReferences();
      newBase = evaluateBaseGroupFromProperties();
    }

    if (newBase != getBaseGroup())
    {
      setBaseGroup(newBase);
    }
    // Runs on every call, even when the base did not change, so open files under this group
    // re-resolve their references after any properties change.
    ReferenceResolutionRequest rrr = new ReferenceResolutionRequest(ReferenceResolutionRequest.Reason.GROUP_OR_NAMESPACE_CHANGE,
                                                                    this);
    reResolveAllReferencesInOpenFiles(rrr);
  }



  /**
   * Switches off listening on every group of the subtree; reactivateListeners is the counterpart
   * that switches it back on.
   */
  public void deactivateListeners()
  {
    ListenerDeactivator ld = new ListenerDeactivator();
    recurse(ld);
  }



  /**
   * Releases the properties-file listener and marks the view stale; with no group listeners
   * attached this also fully deactivates the group.
   */
  public void finished()
  {
    stopListeningToPropertiesFile();
    outdateTreeMap();
  }



  /**
   * Iterates by index over the live list, so a listener added during notification is called in the
   * same pass.
   */
  private void fireGroupChangedListeners()
  {
    if (null != _configFileGroupListeners)
    {
      for (int i = 0; i < _configFileGroupListeners.size(); ++i)
      {
        _configFileGroupListeners.get(i).groupChanged(this);
      }
    }
  }



  private void fireBulkChangeListeners()
  {
    if (null != _configFileGroupListeners)
    {
      for (int i = 0; i < _configFileGroupListeners.size(); ++i)
      {
        _configFileGroupListeners.get(i).bulkChange();
      }
    }
  }



  public ConfigFileGroup getBaseGroup()
  {
    return _base;
  }



  /**
   * Returns null in this class, so a plain ConfigFileGroup never gets a base from its properties;
   * subclasses override this to name their base group.
   */
  protected ConfigFileGroup evaluateBaseGroupFromProperties()
  {
    return null;
  }



  public MultiFileContainer getContainer()
  {
    return _container;
  }



  public String getCanonicalRelativePName()
  {
    // The parent is cast to ConfigFileGroup, so this expects to be called on a group that sits
    // under another group.
    ConfigFileGroup parent = (ConfigFileGroup)getParent();
    return Project.getCanonicalPNameFromLName(
        parent,
        getRelativeName(),
        false);
  }



  public boolean ownsSystemDefinedFolderNames()
  {
    return (_definition.getSubFoldersOption() == ConfigFileGroupDefinition.SubFolders.SYSTEM_NAMED_FOLDERS);
  }



  public ConfigFileGroupDefinition getDefinition()
  {
    return (_definition);
  }



  @SuppressWarnings("unchecked")
  public Class getClassForUserFiles()
  {
    ConfigType ct = getDefinition().getConfigTypeForUserFiles();
    return (ct == null) ? null : ct.getConfigClass();
  }



  @SuppressWarnings("unchecked")
  public Class getClassForPropertiesFile()
  {
    ConfigType ct = getPropertiesFileConfigType();
    return (ct == null) ? null : ct.getConfigClass();
  }



  /**
   * Locks on the owning project when there is one, otherwise on this group, and rebuilds the
   * cached view if it is stale. The returned array is the cache itself; when this group is empty
   * and has a base, it is the base's own array.
   */
  public String[] getNames()
  {
    Project project = getProject();
    Object lock = (project == null) ? this : project;
    synchronized (lock)
    {
      if (!_treeMapUpToDate)
      {
        updateTreeMap();
      }
      return _names;
    }
  }



  /**
   * Yields a project only when the tree's root is a ProjectGroup; detached trees give null, which
   * callers use to choose a lock.
   */
  public Project getProject()
  {
    NestedMap root = getRoot();
    if (root instanceof ProjectGroup)
    {
      return ((ProjectGroup)root).getProject();
    }
    else
    {
      return null;
    }
  }



  /**
   * Only index 0 is checked, because both custom insertion examiners always place a file with the
   * properties name first; groups whose files option forbids a properties file always return null.
   */
  public ConfigFile getPropertiesFile()
  {
    if (_definition.getFilesOption().allowsPropertiesFile())
    {
      if (!isEmpty())
      {
        NestedMapElement element = get(0);
        if (element instanceof ConfigFile &&
            isAPropertiesFile(element.getRelativeName()))
        {
          return (ConfigFile)element;
        }
      }
    }
    return null;
  }



  public ConfigObject getPropertiesObject()
  {
    ConfigFile cf = getPropertiesFile();
    if (cf != null)
    {
      return cf.getObject();
    }
    return null;
  }



  public ConfigType getPropertiesFileConfigType()
  {
    return _definition.getConfigTypeForPropertiesFile();
  }



  /**
   * Returns true only when this group is a direct subsidiary of master and every ancestor of this
   * group is consistent with master's ancestor chain. Each ancestor of this group scans master's
   * remaining ancestors upward, skipping NOT_RELEVANT ones; once a related one is found, the scan
   * for the next ancestor starts above it. MASTER or NOT_SUBSIDIARY at any step returns false,
   * while an ancestor that finds no related one does not fail the test.
   */
  public boolean isSubsidiaryOf(NestedMapElement master)
  {
    if (getSubsidiaryRelationTo(master) != SubsidiaryRelation.SUBSIDIARY)
    {
      return (false);
    }
    NestedMap itsParent = master.getParent();
    ConfigFileGroup myParent = (ConfigFileGroup)getParent();
    while (myParent != null)
    {
      NestedMap tryNext = itsParent;
      boolean foundOne = false;
      while (tryNext != null)
      {
        SubsidiaryRelation relation = myParent.getSubsidiaryRelationTo(tryNext);
        switch (relation)
        {
          case SUBSIDIARY:
          case BOTH_SUBSIDIARIES:
          case SAME_INSTANCE:
            foundOne = true;
            itsParent = tryNext.getParent();
            break;

          case NOT_RELEVANT:
            tryNext = tryNext.getParent();
            break;

          default: // myParent is now a non-subsidiary
            return (false);
        }

        if (foundOne)
        {
          break;
        }
      }
      myParent = (ConfigFileGroup)myParent.getParent();
    }
    return (true);
  }



  /**
   * Computes this subsidiary's path after its master moves to newMasterPath, given without the
   * root. Own ancestors are walked from self up to just below the root, and each one takes the
   * matching part of the new master path from the nearest related master ancestor, or keeps its
   * own name when none is related. Example: for master chain root/A/M renamed to "A/M2", and a
   * subsidiary root/S/N where N relates to M and S is unrelated to A, the result joins "S" and
   * "M2".
   */
  public String getNewSubsidiaryName(NestedMapElement currentMaster, String newMasterPath)
  {
    String[] newMasterPathParts = StringUtils.split(newMasterPath, getSeparator());

    List<NestedMap> subsidiaryAncestorsAndSelf = getAncestorsAndSelfAsList();
    List<String> newSubsidiaryPathParts = new ArrayList<String>(subsidiaryAncestorsAndSelf.size() - 1); // ignore root

    ConfigFileGroup masterParent = (ConfigFileGroup)currentMaster.getParent();
    List<NestedMapElement> masterAncestorsAndSelf = new ArrayList<NestedMapElement>();
    if (masterParent == null)
    {
      masterAncestorsAndSelf.add(currentMaster);
    }
    else
    {
      List<NestedMap> masterAncestors = masterParent.getAncestorsAndSelfAsList();
      masterAncestorsAndSelf.addAll(masterAncestors);
      masterAncestorsAndSelf.add(currentMaster);
    }
    // The master's chain includes the root, while the split path does not, hence the difference of
    // one.
    assert (masterAncestorsAndSelf.size() == newMasterPathParts.length + 1);

    assert (masterAncestorsAndSelf.get(0) == subsidiaryAncestorsAndSelf.get(0));// Both are the root

    int subsidiaryIdx = subsidiaryAncestorsAndSelf.size() - 1; // ignore root
    int masterIdx = masterAncestorsAndSelf.size() - 1; // ignore root
    while (subsidiaryIdx >= 1) // ignore root
    {
      ConfigFileGroup sub = (ConfigFileGroup)subsidiaryAncestorsAndSelf.get(subsidiaryIdx);
      boolean foundRelation = false;
      for (int j = masterIdx; j >= 1; j--) // ignore root
      {
        NestedMapElement master = masterAncestorsAndSelf.get(j);
        SubsidiaryRelation relation = sub.getSubsidiaryRelationTo(master);
        switch (relation)
        {
          case SUBSIDIARY:
          case BOTH_SUBSIDIARIES:
          case SAME_INSTANCE:
            // j - 1 converts from the chain index, which counts the root, to the path-part index;
            // masterIdx then moves below j so each master level is matched at most once.
            newSubsidiaryPathParts.add(0, newMasterPathParts[j - 1]); // newMasterPathParts has length masterPathParts - 1 (no root)
            masterIdx = j - 1;
            foundRelation = true;
            break;

          case NOT_RELEVANT:
            break;

          case NOT_SUBSIDIARY:
          case MASTER:
            // A master-side or conflicting relation means no consistent rename exists, so the
            // unchanged full name is returned.
            return getFullName(); // Give up!!

          default:
            throw new IllegalStateException("Unexpected SubsidiaryRelation " +
                                            relation);
        }
        if (foundRelation)
        {
          break;
        }
      }
      if (!foundRelation)
      {
        newSubsidiaryPathParts.add(0, sub.getRelativeName());
      }
      subsidiaryIdx--;
    }
    String[] pathStrings = newSubsidiaryPathParts.toArray(new String[newSubsidiaryPathParts.size()]);
    return joinKeys(pathStrings);
  }



  // Use with care !!
  public TreeMap<String, Object> getTreeMap()
  {
    Project project = getProject();
    Object lock = (project == null) ? this : project;
    synchronized (lock)
    {
      if (!_treeMapUpToDate)
      {
        updateTreeMap();
      }
      return _treeMap;
    }
  }



  private boolean hasListeners()
  {
    return (_configFileGroupListeners != null && !_configFileGroupListeners.isEmpty());
  }



  /**
   * Created lazily and kept until stopListeningToPropertiesFile clears it; buildDesignTime uses a
   * null field to mean not yet listening.
   */
  protected ConfigFileListener getPropertiesFileListener()
  {
    if (_propertiesFileListener == null)
    {
      _propertiesFileListener = new PropertiesFileListener();
    }
    return (_propertiesFileListener);
  }



  /**
   * In groups whose files option is exactly PROPERTIES_FILE, a file is accepted only when it has
   * the properties name and no properties file is present yet; anything else is refused with a
   * warning. Child groups are always accepted, and leaves of any other type are refused without a
   * message.
   */
  @Override
  protected boolean allowInsert(String relativeName, NestedMapElement leaf)
  {
    if (leaf instanceof ConfigFile)
    {
      ConfigFile cf = (ConfigFile)leaf;
      if (_definition.getFilesOption() == ConfigFileGroupDefinition.Files.PROPERTIES_FILE)
      {
        if (!isAPropertiesFile(relativeName) ||
            getPropertiesFile() != null)
        {
          TransformerEnv.printWarning(
              "File '" +
              cf.getContainer().getName() +
              "' unexpected in " +
              getRelativeName() +
              " directory. File ignored.");
          return (false);
        }
      }
    }
    else if (!(leaf instanceof ConfigFileGroup))
    {
      return (false);
    }
    return (true);
  }



  /**
   * Assigns each attached file its ConfigType: the properties type when the group allows a
   * properties file and the name matches, otherwise the user-file type if the definition has one.
   * Leaves that are neither files nor groups are a hard error here, although allowInsert normally
   * refuses them earlier.
   */
  @Override
  protected void childAttached(String relativeName, NestedMapElement child)
  {
    if (child instanceof ConfigFile)
    {
      ConfigFile cf = (ConfigFile)child;
      switch (_definition.getFilesOption())
      {
        case PROPERTIES_FILE:
        case PROPERTIES_AND_USER_NAMED:
          if (getPropertiesName().equals(relativeName))
          {
            cf.setType(getPropertiesFileConfigType());
            return;
          }
          break;
      }
      ConfigType t = _definition.getConfigTypeForUserFiles();
      if (t != null)
      {
        cf.setType(t);
      }
    }
    else if (!(child instanceof ConfigFileGroup))
    {
      throw new IllegalStateException("Cannot add a leaf element that is not of type ConfigFile, '" +
                                      child + "'");
    }
  }



  @Override
  protected void removeLeaf(String relativeName, NestedMapElement leaf)
  {
    super.removeLeaf(relativeName, leaf);
    // Stops the properties listener when the removed leaf carried the properties name, so its
    // change events no longer trigger re-instantiation.
    if (isAPropertiesFile(relativeName))
    {
      stopListeningToPropertiesFile();
    }
  }



  public boolean isLibrary()
  {
    return (_isLibrary);
  }



  void setIsLibrary(boolean isALibrary)
  {
    _isLibrary = isALibrary;
  }



  public boolean isUserDefined()
  {
    return (getDefinition().isUserNamed());
  }



  /**
   * Classifies nme against this group by definition role. Another group shares the role only when
   * both roles are equal and semantically significant; a file shares it only when this role names
   * definitions and the file's config class equals the role's definition class, and such a file
   * always counts as a primary namer. Equal relative names then decide MASTER, SUBSIDIARY or
   * BOTH_SUBSIDIARIES by which side is the primary namer, two primary namers are a definition
   * error, and differing names give NOT_SUBSIDIARY.
   */
  private SubsidiaryRelation getSubsidiaryRelationTo(NestedMapElement nme)
  {
    if (equals(nme))
    {
      return (SubsidiaryRelation.SAME_INSTANCE);
    }
    ConfigFileGroupDefinition.Role role = _definition.getRole();
    boolean sameRole = false;
    boolean otherIsPrimaryNamer = false;

    if (nme instanceof ConfigFileGroup)
    {
      ConfigFileGroup other = (ConfigFileGroup)nme;
      sameRole = role.equals(other._definition.getRole()) && role.isSemanticallySignificant();
      otherIsPrimaryNamer = other._definition.isPrimaryNamer();
    }
    else if (nme instanceof ConfigFile &&
             role.getRoleType().equals(ConfigFileGroupDefinition.RoleType.DEFINITION_NAME))
    {
      ConfigType ct = ((ConfigFile)nme).getType();
      sameRole = ct != null &&
                 ct.getConfigClass() != null &&
                 ct.getConfigClass().equals(role.getDefinitionClass());
      otherIsPrimaryNamer = true;
    }

    if (sameRole)
    {
      if (getRelativeName().equals(nme.getRelativeName()))
      {
        if (_definition.isPrimaryNamer())
        {
          if (otherIsPrimaryNamer)
          {
            throw new IllegalStateException("Bad ConfigFileGroupDefinitions - 2 primary namers " + getFullName() + " and " + nme);
          }
          else
          {
            return SubsidiaryRelation.MASTER;
          }
        }
        else if (otherIsPrimaryNamer)
        {
          return SubsidiaryRelation.SUBSIDIARY;
        }
        else
        {
          return SubsidiaryRelation.BOTH_SUBSIDIARIES;
        }
      }
      else
      {
        return SubsidiaryRelation.NOT_SUBSIDIARY;
      }
    }
    else
    {
      return SubsidiaryRelation.NOT_RELEVANT;
    }
  }



  /**
   * Starts after index 0 when a properties file is present, so the properties file never appears
   * among the listed entries.
   */
  public String[] relativeNamesToArray()
  {
    int firstIndex = (getPropertiesFile() == null) ? 0 : 1;
    return relativeNamesToArray(firstIndex);
  }



  public SortedMap<String, NestedMapElement> getSortedMap()
  {
    int firstIndex = (getPropertiesFile() == null) ? 0 : 1;
    return getSortedMap(firstIndex);
  }



  // NestedMap methods
  // ===================

  @Override
  public NestedMap createBranch(String relativeName)
  {
    return childConfigFileGroup(relativeName);
  }



  /**
   * When nobody listens, the group goes inactive instead of notifying, so an unused group stops
   * tracking changes until its next rebuild; otherwise listeners, including derived groups that
   * use this one as a base, are told to invalidate.
   */
  private void outdateTreeMap()
  {
    _treeMapUpToDate = false;
    if (!hasListeners())
    {
      becomeInactive();
    }
    else
    {
      fireGroupChangedListeners();
    }
  }



  private void propertiesFileChanged()
  {
    instantiatePropertiesObject();
  }



  /**
   * Only open files that have a loaded object re-resolve; closed files are left alone.
   */
  protected void reResolveAllReferencesInOpenFiles(ReferenceResolutionRequest request)
  {
    AllReferenceReResolver reResolver = new AllReferenceReResolver(request);
    recurse(reResolver);
  }



  public void reactivateListeners()
  {
    ListenerReactivator lp = new ListenerReactivator();
    recurse(lp);
  }



  /**
   * Removing the last listener deactivates the group; removing an unknown listener from a list
   * that becomes empty also deactivates it.
   */
  public void removeConfigFileGroupListener(ConfigFileGroupListener v)
  {
    if (_configFileGroupListeners != null)
    {
      _configFileGroupListeners.remove(v);
      if (_configFileGroupListeners.isEmpty())
      {
        becomeInactive();
      }
    }
  }



  @Override
  public void removedFromParent()
  {
    // Only empty groups may be detached, so callers must remove the children first.
    if (!isEmpty())
    {
      throw new IllegalStateException("Attempt to remove non-empty ConfigFileGroup");
    }
    super.removedFromParent();
    // Clears the link in both directions so the container no longer points at a detached group.
    if (_container != null)
    {
      _container.setConfigFileGroup(null);
      _container = null;
    }
  }



  /**
   * A null base is ignored rather than clearing the existing base. A non-null base is applied to
   * this whole subtree, each descendant taking the base's branch of the same name where its
   * definition permits inheritance.
   */
  public void setBaseGroup(ConfigFileGroup base)
  {
    if (base == null)
    {
      return;
    }
    recurse(new BaseSetter(base));
  }



  public boolean isUserPrimaryNamer()
  {
    return (_definition.isPrimaryNamer() && _definition.isUserNamed());
  }



  public boolean isRuleSetSubFolder()
  {
    // The list includes the root at index 0, so index 1 is the top-level folder. Example:
    // root/RULE_SETS/a/b/c gives size 5 and true, while root/RULE_SETS/a/b gives size 4 and false.
    List<NestedMap> nm = getAncestorsAndSelfAsList();
    return (nm.size() > 4 && nm.get(1).getRelativeName().equals(GroupName.RULE_SETS.toString()));
  }



  public boolean isTestSuiteSubFolder()
  {
    // True from two levels below TESTS onward; for example root/TESTS/a/b has size 4.
    List<NestedMap> nm = getAncestorsAndSelfAsList();
    return (nm.size() > 3 && nm.get(1).getRelativeName().equals(GroupName.TESTS.toString()));
  }



  public boolean isTestsSubFolder()
  {
    // True for any folder at least one level below TESTS, such as root/TESTS/a.
    List<NestedMap> nm = getAncestorsAndSelfAsList();
    return (nm.size() > 2 && nm.get(1).getRelativeName().equals(GroupName.TESTS.toString()));
  }



  public boolean isTestDataSubFolder()
  {
    List<NestedMap> nm = getAncestorsAndSelfAsList();
    return (nm.size() > 2 && nm.get(1).getRelativeName().equals(GroupName.TEST_DATA.toString()));
  }



  public boolean isTestsFolder()
  {
    // True only for the TESTS folder directly under a ProjectGroup root.
    return (getParent() instanceof ProjectGroup &&
      getRelativeName().equals(GroupName.TESTS.toString()));
  }



  // Do not use this unless really necessary !!  Use setBaseGroup() instead
  private void setBaseGroupNR(ConfigFileGroup base)
  {
    // Listening is dropped first so that the subscription on the old base is removed; it is
    // restored on the new base only if someone still listens.
    boolean wasActive = _listeningForTreeMapChanges;
    if (wasActive)
    {
      becomeInactive();
    }
    _base = base;
    if (wasActive && hasListeners())
    {
      becomeActive();
    }
    // Always marks the view stale, because the inherited entries change with the base.
    outdateTreeMap();
  }



  public void setContainer(MultiFileContainer mfc)
  {
    _container = mfc;
  }



  protected void startListeningToPropertiesFile()
  {
    ConfigFile propertiesFile = getPropertiesFile();
    if (propertiesFile != null)
    {
      // addListenerAndOpen keeps the file open for as long as the listener stays registered.
      propertiesFile.addListenerAndOpen(getPropertiesFileListener());
    }
  }



  protected void stopListeningToPropertiesFile()
  {
    ConfigFile propertiesFile = getPropertiesFile();
    // The file is only detached when a listener was registered; the field is cleared in every
    // case, so buildDesignTime will register again later.
    if (propertiesFile != null && _propertiesFileListener != null)
    {
      propertiesFile.removeListenerAndClose(_propertiesFileListener);
    }
    _propertiesFileListener = null;
  }



  @SuppressWarnings("unchecked")
  private void updateTreeMap()
  {
    // size counts all own entries, including a properties file at index 0.
    int size = size();
    if (_base == null)
    {
      // Copying a SortedMap into a TreeMap keeps its comparator, so lookups keep the group's case
      // sensitivity.
      _treeMap = new TreeMap(getSortedMap());
      _names = relativeNamesToArray();
    }
    else
    {
      TreeMap baseTreeMap = _base.getTreeMap();
      if (size == 0)
      {
        // An empty group shares the base's map and names outright instead of copying them.
        _treeMap = _base.getTreeMap();
        _names = _base.getNames();
      }
      else if (baseTreeMap.isEmpty())
      {
        _treeMap = new TreeMap(getSortedMap()); // Add own entries
        _names = relativeNamesToArray();
      }
      else
      {
        // Copies the base and overlays this group's own files, replacing base entries of the same
        // name; own child groups are not added. Example: base {a, b} and own files {b2 named "b",
        // c} give {a, b2, c}.
        _treeMap = new TreeMap(_base.getTreeMap()); // Add base
        for (int i = 0; i < size; i++)
        { // Add only the ConfigFiles
          NestedMapElement value = get(i);
          if (value instanceof ConfigFile)
          {
            _treeMap.put(value.getRelativeName(), value);
          }
        }
        // Names follow the merged map's key order, so they come out in comparator order.
        _names = new String[_treeMap.size()];
        _treeMap.keySet().toArray(_names);
      }
    }
    _treeMapUpToDate = true;
    // Activation after each rebuild ensures later changes to this map or its base mark the new
    // view stale.
    becomeActive();
  }



  public int getNumberOfFilesInGroup(boolean ignoreLibraries, boolean ignoreTestData)
  {
    // ignoreTestData skips files that have no ConfigType, and ignoreLibraries skips files that
    // belong to a library.
    FileCounter fc = new FileCounter(ignoreLibraries, ignoreTestData);
    recurse(fc);
    return (fc.getCount());
  }



  private static Comparator<String> makeComparator(ConfigFileGroupDefinition definition)
  {
    // Case-insensitive groups treat names differing only in case as the same key in the map and in
    // the merged view.
    return (definition.isCaseSensitive()) ? Comparators.CASE_SENSITIVE :
           String.CASE_INSENSITIVE_ORDER;
  }



  private NestedMapInsertionExaminer makeInsertionExaminer(ConfigFileGroupDefinition definition)
  {
    // Groups that can hold a properties file get policies that reserve index 0 for it; the others
    // use the standard sorted or unsorted policies.
    if (definition.getFilesOption().allowsPropertiesFile())
    {
      return (definition.areContentsSorted()) ? _sortedWithPropsInsertionExaminer :
             _appendingWithPropsInsertionExaminer;
    }
    else
    {
      return (definition.areContentsSorted()) ? NestedMapInsertionExaminer.SORTED :
             NestedMapInsertionExaminer.UNSORTED;
    }
  }



  private NestedMapKeySearcher makeKeySearcher(ConfigFileGroupDefinition definition)
  {
    if (definition.getFilesOption().allowsPropertiesFile())
    {
      // Unsorted groups use the plain unsorted searcher even when a properties file is allowed.
      return (definition.areContentsSorted()) ? _sortedWithPropsSearcher :
             NestedMapKeySearcher.UNSORTED;
    }
    else
    {
      return (definition.areContentsSorted()) ? NestedMapKeySearcher.SORTED :
             NestedMapKeySearcher.UNSORTED;
    }
  }



///////////////////////////////////////////////////////////////////////////////
  private class MyConfigFileGroupListener
  implements ConfigFileGroupListener
  {

    // ConfigFileGroupListener methods
    // ===============================

    public void groupChanged(ConfigFileGroup source)
    {
      // A change in the base group invalidates this group's merged view and, through
      // outdateTreeMap, propagates to groups that use this one as their base.
      outdateTreeMap();
    }



    /**
     * Bulk changes from the base need no action here, because reactivation marks views stale by
     * other paths.
     */
    public void bulkChange()
    {
    }
  } // End inner class MyConfigFileGroupListener



///////////////////////////////////////////////////////////////////////////////
  private class MyUpdateListener
  implements NestedMapListener
  {

    // NestedMapListener methods
    // =========================

    public void elementsInserted(NestedMapEvent e)
    {
      // Any structural change to this map invalidates the merged view.
      outdateTreeMap();
    }



    public void parentLost(NestedMapEvent e)
    {
      outdateTreeMap();
    }



    public void elementsRemoved(NestedMapEvent e)
    {
      outdateTreeMap();
    }



    public void structureChanged(NestedMapEvent e)
    {
      outdateTreeMap();
    }
  } // End inner class MyUpdateListener



///////////////////////////////////////////////////////////////////////////////
  private class BaseSetter
      extends
        Recursion
  {
    /**
     * Holds the base branch for each level of the recursion in progress; the top of the stack is
     * the base of the group currently being visited, and it may be null.
     */
    private Stack<ConfigFileGroup> _baseStack;
    /**
     * The base's provision level limits which descendants may inherit; it is taken from the base
     * passed in at the start.
     */
    private ConfigFileGroupDefinition.InheritanceLevel _baseLevel;



    BaseSetter(ConfigFileGroup base)
    {
      _baseStack = new Stack<ConfigFileGroup>();
      _baseStack.push(base);
      ConfigFileGroupDefinition definition = base.getDefinition();
      _baseLevel = definition.getInheritanceProvisionLevel();
    }



    public void branchPostCallback(NestedMap origin, NestedMap branch)
    {
      // Pops the base pushed for the branch being left, keeping the stack aligned with the
      // recursion depth.
      _baseStack.pop();
    }



    public boolean branchPreCallback(NestedMap origin, NestedMap branch)
    {
      // The starting group takes the base that is already on the stack from the constructor.
      if (origin == branch)
      {
        ((ConfigFileGroup)branch).setBaseGroupNR(_baseStack.peek());
      }
      else
      {
        // A child inherits only when its definition's inherit-from level is no deeper than the
        // base's provision level, and the base branch is found by the same relative name.
        ConfigFileGroup baseParent = _baseStack.peek();
        ConfigFileGroup baseBranch = null;
        ConfigFileGroupDefinition branchDefinition = ((ConfigFileGroup)branch)._definition;
        if (baseParent != null &&
            branchDefinition.getInheritFromLevel().ordinal() <=
            _baseLevel.ordinal())
        {
          // potential inheritance
          baseBranch = (ConfigFileGroup)baseParent.getBranch(branch.getRelativeName());
        }
        // Null is pushed when nothing matches, so every deeper descendant also ends up with no
        // base.
        _baseStack.push(baseBranch);
        ConfigFileGroup cfg = (ConfigFileGroup)branch;
        cfg.setBaseGroupNR(baseBranch);
      }
      return (true);
    }
  } // End inner class BaseSetter



///////////////////////////////////////////////////////////////////////////////
  private class PropertiesFileListener
      implements
        ConfigFileListener
  {

    // ConfigFileListener methods
    // ==========================

    public void fileChanged(FileChangedEvent event)
    {
      // Change events for opening for write, modification flags and runtime unloading are ignored;
      // any other property change, like any reference or referee change, re-reads the properties
      // object.
      String property = event.getPropertyName();
      if (!"OpenForWrite".equals(property) &&
          !"Modified".equals(property) &&
          !"RuntimeUnloaded".equals(property))
      {
        propertiesFileChanged();
      }
    }



    public void referenceChanged(ReferenceChangedEvent event)
    {
      propertiesFileChanged();
    }



    public void refereeChanged(RefereeChangedEvent event)
    {
      propertiesFileChanged();
    }
  } // End inner class PropertiesFileListener



  private class ListenerDeactivator
      extends
        Recursion
  {
    @Override
    public boolean branchPreCallback(NestedMap origin, NestedMap branch)
    {
      // Deactivates every group of the subtree, including those that still have listeners.
      if (branch instanceof ConfigFileGroup)
      {
        ConfigFileGroup cfg = (ConfigFileGroup)branch;
        cfg.becomeInactive();
      }
      return (true);
    }
  }



  private class ListenerReactivator
      extends
        Recursion
  {
    @Override
    public boolean branchPreCallback(NestedMap origin, NestedMap branch)
    {
      if (branch instanceof ConfigFileGroup)
      {
        ConfigFileGroup cfg = (ConfigFileGroup)branch;
        // Only groups that still have listeners are reactivated, and each one is told that a bulk
        // change happened while listening was off.
        if (cfg.hasListeners())
        {
          cfg.becomeActive();
          cfg.fireBulkChangeListeners();
        }
      }
      return (true);
    }
  }



  private class AllReferenceReResolver
  extends Recursion
  {
    private ReferenceResolutionRequest _request;



    AllReferenceReResolver(ReferenceResolutionRequest request)
    {
      super();
      _request = request;
    }



    @Override
    public void leafCallback(NestedMap origin, NestedMapElement value)
    {
      // Closed files and files without an object are skipped.
      if (value instanceof ConfigFile)
      {
        ConfigFile cf = (ConfigFile)value;
        if (cf.isOpen())
        {
          ConfigObject co = cf.getObject();
          if (null != co)
          {
            co.reResolveAllReferences(_request);
          }
        }
      }
    }
  }



///////////////////////////////////////////////////////////////////////////////
  private class FileCounter
      extends
        Recursion
  {
    private boolean _ignoreLibrary;
    private boolean _ignoreTestData;
    private int _count;



    FileCounter(boolean ignoreLib, boolean ignoreTestData)
    {
      super();
      _count = 0;
      _ignoreLibrary = ignoreLib;
      _ignoreTestData = ignoreTestData;
    }



    @Override
    public void leafCallback(NestedMap origin, NestedMapElement value)
    {
      if (value instanceof ConfigFile)
      {
        ConfigFile cf = (ConfigFile)value;
        // Library files are counted unless ignoreLib is set.
        if (cf.isPartOfLibrary() && _ignoreLibrary)
        {
          return;
        }
        if (cf.getType() == null && _ignoreTestData)
        {
          return;
        }
        ++_count;
      }
    }



    int getCount()
    {
      return (_count);
    }
  } // End inner class FileCounter



///////////////////////////////////////////////////////////////////////////////
  private class SortedWithPropertiesFileSearcher
      extends
        NestedMapKeySearcher.SortedNestedMapSearcher
  {
    /**
     * Lets the properties name be found only at index 0, returning 0 when it is present there and
     * -1 otherwise. Every other key is searched in the sorted range that begins after any
     * properties file, so the properties file never disturbs the binary ordering.
     */
    public int getIndexForKey(String simpleKey,
                              Comparator<String> comparator,
                              List<NestedMapElement> list)
    {
      boolean alreadyHasPropsFile = (!list.isEmpty() &&
                                     isAPropertiesFile(list.get(0).getRelativeName()));
      int result;
      if (isAPropertiesFile(simpleKey))
      {
        result = (alreadyHasPropsFile) ? 0 : -1;
      }
      else
      {
        int rangeStart = (alreadyHasPropsFile) ? 1 : 0;
        result = getIndexForKeyInSortedRange(simpleKey,
                                             comparator,
                                             list,
                                             rangeStart,
                                             -1);
      }
      return (result);
    }
  }



///////////////////////////////////////////////////////////////////////////////
  private class SortedWithPropertiesFileInsertionExaminer
      extends
        NestedMapInsertionExaminer.SortedNestedMapInsertionExaminer
  {

    /**
     * Always places the properties file at index 0, as a replacement when one is already there;
     * other keys are placed in sorted order after it.
     */
    public NestedMapInsertionExaminer.ResultImpl examineInsertionRequest(String simpleKey,
                                                                         NestedMapElement child,
                                                                         Comparator<String> comparator,
                                                                         List<NestedMapElement> list)
    {
      boolean alreadyHasPropsFile = (!list.isEmpty() &&
                                     isAPropertiesFile(list.get(0).getRelativeName()));
      NestedMapInsertionExaminer.ResultImpl result;
      if (isAPropertiesFile(simpleKey))
      {
        result = new NestedMapInsertionExaminer.ResultImpl();
        result.setInsertionPoint(0);
        result.setIsReplacement(alreadyHasPropsFile);
      }
      else
      {
        int rangeStart = (alreadyHasPropsFile) ? 1 : 0;
        result = examineInsertionRequestInSortedRange(simpleKey,
                                                      comparator,
                                                      list,
                                                      rangeStart,
                                                      -1);
      }
      return (result);
    }
  }



///////////////////////////////////////////////////////////////////////////////
  private class AppendingWithPropertiesFileInsertionExaminer
      extends
        NestedMapInsertionExaminer.AppendingNestedMapInsertionExaminer
  {

    /**
     * Same handling of the properties file as the sorted examiner; other entries are placed by the
     * plain appending rule, so they keep insertion order.
     */
    public NestedMapInsertionExaminer.ResultImpl examineInsertionRequest(String key,
                                                                         NestedMapElement child,
                                                                         Comparator<String> comparator,
                                                                         List<NestedMapElement> list)
    {
      boolean alreadyHasPropsFile = (!list.isEmpty() &&
                                     isAPropertiesFile(list.get(0).getRelativeName()));
      NestedMapInsertionExaminer.ResultImpl result;
      if (isAPropertiesFile(key))
      {
        result = new NestedMapInsertionExaminer.ResultImpl();
        result.setInsertionPoint(0);
        result.setIsReplacement(alreadyHasPropsFile);
      }
      else
      {
        result = super.examineInsertionRequest(key, child, comparator, list);
      }
      return (result);
    }
  }



///////////////////////////////////////////////////////////////////////////
  public enum SubsidiaryRelation
  {
    /**
     * Results of getSubsidiaryRelationTo: MASTER means this side is the primary namer, SUBSIDIARY
     * means the other side is, and NOT_RELEVANT means the roles do not match.
     */
    SAME_INSTANCE, SUBSIDIARY, MASTER, NOT_SUBSIDIARY, BOTH_SUBSIDIARIES, NOT_RELEVANT;
  }



///////////////////////////////////////////////////////////////////////////
  private final NestedMapKeySearcher _sortedWithPropsSearcher = new SortedWithPropertiesFileSearcher();

  /**
   * Per-instance policies, because their methods call this group's isAPropertiesFile and so depend
   * on its relative name.
   */
  private final NestedMapInsertionExaminer _sortedWithPropsInsertionExaminer = new SortedWithPropertiesFileInsertionExaminer();

  private final NestedMapInsertionExaminer _appendingWithPropsInsertionExaminer = new AppendingWithPropertiesFileInsertionExaminer();



///////////////////////////////////////////////////////////////////////////
// Deprecated names for the standard ConfigFileGroup names
// Use GroupName.X.toString() instead in new code
  @Deprecated
  public static final String BOTS = GroupName.BUSINESS_OBJECT_TYPES.toString();
  @Deprecated
  public static final String MDGS = GroupName.MESSAGE_DEFINITION_GROUPS.toString();
  @Deprecated
  public static final String PDGS = GroupName.MAPPING_DEFINITION_GROUPS.toString();
  @Deprecated
  public static final String RDGS = GroupName.RULE_DEFINITION_GROUPS.toString();
  @Deprecated
  public static final String COMS = GroupName.COMPONENTS.toString();
  @Deprecated
  public static final String CTYS = GroupName.COMPONENT_TYPES.toString();
  @Deprecated
  public static final String MSGS = GroupName.MESSAGE_DEFINITIONS.toString();
  @Deprecated
  public static final String PDDS = GroupName.MAPPING_DEFINITIONS.toString();
  @Deprecated
  public static final String NEDS = GroupName.ENRICHMENT_DEFINITIONS.toString();
  @Deprecated
  public static final String NCDS = GroupName.NAMED_CONDITION_DEFINITIONS.toString();
  @Deprecated
  public static final String SQDS = GroupName.SQL_QUERIES.toString();
  @Deprecated
  public static final String TABS = GroupName.LOOKUP_TABLES.toString();
  @Deprecated
  public static final String RLSS = GroupName.RULE_SETS.toString();
  @Deprecated
  public static final String TSTS = GroupName.TESTS.toString();
  @Deprecated
  public static final String TSTD = GroupName.TEST_DATA.toString();
  @Deprecated
  public static final String GLOB = GroupName.GLOBAL.toString();
  @Deprecated
  public static final String TMPL = GroupName.MESSAGE_DEFINITION_GROUP_TEMPLATES.toString();
  @Deprecated
  public static final String INBUILT_MDGS = GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString();
  @Deprecated
  public static final String EDFS = GroupName.EXTERNAL_DATA_FILES.toString();
  @Deprecated
  public static final String SVCF = GroupName.SERVICE_FUNCTIONS.toString();
  @Deprecated
  public static final String ESVC = GroupName.EXPOSED_SERVICES.toString();
  @Deprecated
  public static final String PUBL = GroupName.PUBLISHING.toString();

  @Deprecated
  public static final String TBEANS = GroupName.TBEANS.toString();
  @Deprecated
  public static final String TBEANS_SOURCE = GroupName.TBEANS_SOURCE.toString();
  @Deprecated
  public static final String TBEANS_CLASSES = GroupName.TBEANS_CLASSES.toString();
  @Deprecated
  public static final String SCHEMAS = GroupName.SCHEMAS.toString();
  @Deprecated
  public static final String TBES = GroupName.FUNCTIONS.toString();
  @Deprecated
  public static final String ACTIONS = GroupName.ACTIONS.toString();
  @Deprecated
  public static final String VGS = GroupName.VALUE_GENERATORS.toString();
  @Deprecated
  public static final String DECIDERS = GroupName.DECIDERS.toString();
  @Deprecated
  public static final String PARSERS = GroupName.PARSERS.toString();
  @Deprecated
  public static final String CONVERTERS = GroupName.CONVERTERS.toString();
  @Deprecated
  public static final String LOOKUPMAPPROVIDERS = GroupName.LOOKUP_MAP_PROVIDERS.toString();
  @Deprecated
  public static final String MTIS = GroupName.MESSAGE_TYPE_IDENTIFIERS.toString();
  @Deprecated
  public static final String MESSAGE_IMPORTERS = GroupName.MESSAGE_IMPORTERS.toString();
  @Deprecated
  public static final String MESS_TESTERS = GroupName.MESSAGE_TESTERS.toString();
  @Deprecated
  public static final String MAP_TESTERS = GroupName.MAPPING_TESTERS.toString();
  @Deprecated
  public static final String SERVICE_BUILDERS = GroupName.SERVICE_BUILDERS.toString();
  @Deprecated
  public static final String SERVICE_BUILDER_RESOURCES = GroupName.SERVICE_BUILDER_RESOURCES.toString();
  @Deprecated
  public static final String SERVICE_PERFORMERS = GroupName.SERVICE_PERFORMERS.toString();
  @Deprecated
  public static final String PUBLISHERS = GroupName.PUBLISHERS.toString();
  @Deprecated
  public static final String PUBLISHING_RESOURCES = GroupName.PUBLISHING_RESOURCES.toString();

  @Deprecated
  public static final String VALIDATION_RULE_SETS = GroupName.VALIDATION_RULE_SETS.toString();
  @Deprecated
  public static final String ENRICHMENT_RULE_SETS = GroupName.ENRICHMENT_RULE_SETS.toString();

  @Deprecated
  public static final String TEST_SUITE_RS = GroupName.TEST_SUITE_RULES_SET.toString();




  /**
   * Merged view of base entries and own files, valid only while _treeMapUpToDate is true; it may
   * be the base's own instance.
   */
  private TreeMap<String, Object> _treeMap;
  private String[] _names;
  /**
   * Group from which entries are inherited; set only through setBaseGroupNR.
   */
  private ConfigFileGroup _base;
  private List<ConfigFileGroupListener> _configFileGroupListeners;
  /**
   * This group's subscription on its base, created once and reused so it can be removed.
   */
  private ConfigFileGroupListener _configFileGroupListener;
  private NestedMapListener _updateListener;
  /**
   * Cleared by every change notification; set only by updateTreeMap.
   */
  private boolean _treeMapUpToDate;
  /**
   * True while subscribed to own and base changes; it guards becomeActive against registering
   * twice.
   */
  private boolean _listeningForTreeMapChanges;
  private MultiFileContainer _container;
  private PropertiesFileListener _propertiesFileListener;
  private boolean _isLibrary;

  {
    // Instance initializers run after the superclass constructor, so these assignments overwrite
    // anything set during that call.
    _treeMap = null;
    _names = null;
    _base = null;
    _configFileGroupListeners = null;
    _configFileGroupListener = null;
    _updateListener = null;
    _treeMapUpToDate = false;
    _listeningForTreeMapChanges = false;
    _container = null;
    _propertiesFileListener = null;
    _isLibrary = false;
  }
}
//
///////////////////////////////////////////////////////////////////////////////
