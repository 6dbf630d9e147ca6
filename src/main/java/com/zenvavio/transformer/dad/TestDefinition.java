/*
 * Represents a test definition read from a configuration file: its description, name and suite
 * name, plus the tester that runs it. Each name setter fires a change notification keyed by the
 * same field name its XML descriptor uses. The design-time build runs in two phases: phase 1
 * rebuilds the property set from the tester reference and drops the tester, and phase 2 resolves
 * the reference and creates a new tester. The test then runs through that tester. Other methods
 * derive logical folder keys from the suite, target and test names, check and align those fields
 * against where the file sits, and seed a runtime context with the simulated date and context
 * variables.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.actionrequests.IActionRequest;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ReferenceChangedEvent;
import com.zenvavio.transformer.configfiles.ReferenceResolutionRequest;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TestingRuntimeContextImpl;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.Tester;
import com.zenvavio.transformer.tbeans.propertyeditors.TestFileValue;
import com.zenvavio.transformer.tbeans.testers.TraceTester;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.validation.ValidatedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Class <em>TestDefinition</em> is the base class of Test definitions.
 */
public abstract class TestDefinition extends PropertyValueSet
    implements HasDescription, RootObject {
  /**
   * Simple-type fields; getFieldValuesOfTypeSimple reports only the ones that are non-null.
   */
  private Description _description;
  private Name _name;
  private Name _testSuiteName;
  //Public constants ========================================


  /**
   * The key which identifies the current (simulated) date/time in the runtime context.
   */
  public static final String SIMULATED_DATE_KEY = "com.zenvavio.transformer.test.simulateddatetime";

  /**
   * Key in the properties map that getSimulatedDateTime reads. SIMULATED_DATE_KEY is the separate
   * key under which the value is stored in a runtime context.
   */
  public static final String SIMULATED_DATE_TIME= "SimulatedDateTime";

  //public methods ==========================================

  public Description getDescription()
  {
    return _description;
  }

  /**
   * The key passed to fireChangedNotification, here "Description", matches the field name in
   * makeTestDefinitionDescriptors, as it does in the other setters.
   */
  public void setDescription(Description aValue, ConfigUpdater u)
  {
    Description oldValue = getDescription();
    _description = aValue;
    fireChangedNotification("Description", -1, oldValue, aValue, u);
  }
  public Name getName()
  {
    return _name;
  }

  public void setName(Name aValue, ConfigUpdater u)
  {
    Name oldValue = getName();
    _name = aValue;
    fireChangedNotification("name", -1, oldValue, aValue, u);
  }
  public Name getTestSuiteName()
  {
    return _testSuiteName;
  }

  public void setTestSuiteName(Name aValue, ConfigUpdater u)
  {
    Name oldValue = getTestSuiteName();
    _testSuiteName = aValue;
    fireChangedNotification("testSuiteName", -1, oldValue, aValue, u);
  }

  /**
   * init
   */
  public void init()
  {
    // The parent's state is reset first, then the three local fields are nulled.
    super.init();
    _description = null;
    _name = null;
    _testSuiteName = null;
  }

  /**
   * Ends construction of the object. By calling this method we indicate that all fields
   * have been assigned - except for owned children
   * @param d
   * @param parent
   * @throws ConfigFileStructureException
   */
  protected void endConstructionImpl(ConfigDecodableDecoder d, ConfigDecodable parent)
      throws ConfigFileStructureException
  {
    super.endConstructionImpl(d, parent);
    ConfigObject.endConstruction(TestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),TestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  /**
   * Nested holder, so the descriptors container is built by class initialization only when first
   * used. It combines the PropertyValueSet descriptors with the local ones.
   */
  private static class TestDefinitionDescriptorsHolder {

    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
        TestDefinition.class, PropertyValueSet.getPropertyValueSetDescriptors(),
        makeTestDefinitionDescriptors(), null);

  }

  private static Collection<XMLFieldDescriptor> makeTestDefinitionDescriptors() {
    List<XMLFieldDescriptor> list = new ArrayList<>();
    // Description is encoded as an element; name and testSuiteName are attributes that share the
    // tmd:Name type.
    list.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
    list.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
    list.add(new XMLFieldDescriptor("testSuiteName", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
    return list;
  }

  protected static OrderedXMLFieldDescriptors getTestDefinitionDescriptors() {
    return TestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

      /**
       * getDescriptors
       * @return
       */
  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getTestDefinitionDescriptors();
  }

  /**
   * Get all the simple type attributes of a ConfigObject instance
   * being constructed from an XML file.
   */
  protected ValidatedValue[] getFieldValuesOfTypeSimple()
  {
    // The result is accumulated through LazyList, starting from the parent's values. For example,
    // with nothing from the parent and only description and name set, size is 2, and unless
    // LazyList already holds a ValidatedValue[], both are copied into a new two-element array. An
    // empty result returns the shared EMPTY_SIMPLE_ARRAY.
    Object result = super.getFieldValuesOfTypeSimple();
    if (_description != null)
        result = LazyList.add(result, _description);
    if (_name != null)
        result = LazyList.add(result, _name);
    if (_testSuiteName != null)
        result = LazyList.add(result, _testSuiteName);
    int size = LazyList.size(result);
    if (size == 0)
    {
        return EMPTY_SIMPLE_ARRAY;
    }
    else if (result instanceof ValidatedValue[])
    {
        return (ValidatedValue[])result;
    }
    else
    {
        ValidatedValue l[] = new ValidatedValue[size];
        for (int i=0; i < size; i++)
            l[i] = (ValidatedValue)LazyList.get(result, i);
        return l;
    }
  }

  /**
   * Get the Tester instance
   * @return the instance of the tester which runs this test
   */
  public Tester dgetTester() {
    return d_testerInstance;
  }

  /**
   * Null until buildDesignTime2PostChildren resolves a tester. Phase 1 of the build and
   * unbuildDesignTime clear it.
   */
  protected Tester d_testerInstance;

  /**
   * Unbuilds the design time information and drops the tester instance.
   */
  @Override
  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    d_testerInstance = null;
  }

  /**
     * Per object processing in the first part of the build sequence for the tree.
     */
    protected void buildDesignTime1PostChildren() {
      // When the build was started by a test data file resolution, the property set and the tester
      // are left as they are. Phase 2 then only revalidates the file names.
      if (!changeIsCausedByTestDataFileResolution()) {
        super.buildDesignTime1PostChildren();
        makePropertySet(getGenericTesterReference());
        // Drop any existing tester.
        d_testerInstance = null;
      }
    }
    /**
     * Per object processing in the second part of the build sequence for the tree.
     */
    protected void buildDesignTime2PostChildren() {
      // The short path needs an existing tester. Without one, the full rebuild below runs even for
      // a data-file-triggered build.
      if (changeIsCausedByTestDataFileResolution() && d_testerInstance != null) {
        // Only validate the data file names against the existing tester.
        d_testerInstance.validateTestDataFileNames(this);
      } else {
        // Let the reference pick up what it has previously resolved (e.g. during a buildDesignTime1 sequence).
        SmartReference testerReference = getGenericTesterReference();
        testerReference.setUsable();
        super.buildDesignTime2PostChildren();
        // Error state is read after the parent's build, so errors found there stop the tester from
        // being created. d_testerInstance then keeps its earlier value, which phase 1 normally
        // clears.
        boolean inError = isInError() || isChildInError();
        // Instantiate the references of the target so that it is there to be used later.
        ConfigObject target = getTargetObject();
        if (target != null)
            target.instantiateAllReferences();
        if (!inError) {
          // Resolve Tester object (if possible)
          ConfigObject testerObject = testerReference.getObject();
          // A tester is built only when the reference resolved to an object. Its configuration
          // gets the dynamic properties and is validated before the TBean is taken as the Tester.
          if (testerObject != null) {
            TBeanConfiguration testerConfig = new TBeanConfiguration(testerReference, this);
            testerConfig.setDynamicProperties();
            testerConfig.validate();
            d_testerInstance = (Tester )testerConfig.getTBean();
          }
        }
        checkPrimitiveProblems();
        for( int i= getPropertyCount() - 1; i >= 0; i-- ){
          Property p= getProperty(i);
          p.resetChildErrorFlags();
        }
      }
      // Runs on both branches, so child error flags are always cleared at the end of phase 2.
      resetChildErrorFlags();
  }

  /**
   * Does nothing when no tester has been built.
   */
  public void refreshTestDataFiles() {
    if (d_testerInstance != null)
      d_testerInstance.refreshDataFiles();
  }

  /**
   * Relies on a tester built by buildDesignTime2PostChildren. It differs from runQuietTest only in
   * enabling rather than suppressing log output.
   */
  public final short runTest(IActionRequest actionRequest) throws IOException, WriteMessageContentException, InvalidConfigFileException {
    // Log output is normally enabled.
    d_testerInstance.enableLogOutput();
    return d_testerInstance.runTest(this, dgetPropertiesMap(), actionRequest);
  }

  public final short runQuietTest(IActionRequest actionRequest)
      throws IOException,
      WriteMessageContentException,
      InvalidConfigFileException {
    d_testerInstance.suppressLogOutput();
    return d_testerInstance.runTest(this, dgetPropertiesMap(), actionRequest);
  }

  /**
   * Returns null when there is no tester, not an empty message.
   */
  public final String getErrorMessage() {
    if (d_testerInstance == null) return null;
    return d_testerInstance.getErrorMessage();
  }

  /**
   * Joins the TEST_OUTPUT group name, suite name, folder name and test name through fullKey. With
   * suite S, target file T and test N, the key is built from TEST_OUTPUT, S, T, N.
   */
  public final String getLogicalTestOutputDataFolderName() {
    return getProject().getProjectGroup()
        .fullKey(GroupName.TEST_OUTPUT.toString(), getTestSuiteName().toString(),
                 getFolderName(true), getName().toString());
  }

  public final String getLogicalTestDataFolderName() {
    return getProject().getProjectGroup().fullKey(GroupName.TEST_DATA.toString(), getTestSuiteName().toString(), getFolderName(true), getName().toString());
  }

  /**
   * Looks up the test data group under the key from getLogicalTestDataFolderName and casts it to a
   * ConfigFileGroup.
   */
  public final ConfigFileGroup getTestDataConfigFileGroup() {
    return (ConfigFileGroup )getProject().getProjectGroup().get(getLogicalTestDataFolderName());
  }

  public abstract void setTesterReference(String suiteName,
                                          ConfigUpdater changer);

  /**
   * Sets the target file and service object for the test.
   *
   * @param targetName  name of the target
   * @param serviceType name of the service type
   * @param u           the entity making the change
   */
  public abstract void setTarget(String targetName, String serviceType,
                                 ConfigUpdater u);

  /**
   * Returns the target of the test.
   *
   * @return the target
   */
  public abstract ConfigObject getTargetObject();

  public abstract SmartReference getGenericTargetReference();

  public abstract SmartReference getGenericGroupReference();

  public abstract SmartReference getGenericTesterReference();

  public String getFolderName(boolean isForTestData)
  {
    // Yields the name of the config file that the target reference points to. It returns null when
    // there is no target reference or the reference gives no file.
    return Optional.ofNullable(getGenericTargetReference())
        .map(SmartReference::configFileForName)
        .map(ConfigFile::getName)
        .orElse(null);
  }

  /**
   * Walks up from the file's folder and returns the first ancestor group whose role definition
   * class is TestSuiteProperties. It returns null if the walk reaches the top without finding one.
   */
  private ConfigFileGroup getSuiteFolder(ConfigFile cf) {
    ConfigFileGroup parent = (ConfigFileGroup) cf.getParent();
    while (parent != null) {
      ConfigFileGroupDefinition.Role role = parent.getDefinition().getRole();
      if (TestSuiteProperties.class.equals(role.getDefinitionClass())) {
        return parent;
      }
      parent = (ConfigFileGroup) parent.getParent();
    }
    return null;
  }

  protected String checkTarget(ConfigFileGroup targetFolder) {
    // Reports a mismatch only when both the folder name and the target name are present and
    // differ. If either is missing, it returns null.
    final Optional<String> containingFolderName = Optional.ofNullable(targetFolder)
        .map(NestedMap::getRelativeName);
  final Optional<String> targetName = Optional.ofNullable(getGenericTargetReference()).map(Name::toString);
  if (containingFolderName.isPresent() && targetName.isPresent() && !containingFolderName.get().equals(targetName.get())) {
    return "Attribute: target=\"" + targetName.get() + "\" does not match containing folder name.";
    }
    return null;
  }

  protected String checkSuite(ConfigFileGroup suite) {
    if (suite == null) {
      return null;
    }
    final String relativeName = suite.getRelativeName();
    // Compares the suite name with the suite folder's relative name; no suite folder means no
    // error.
    if (!_testSuiteName.toString().equals(relativeName)) {
      return "Attribute: suite=\"" + _testSuiteName + "\" does not match suite folder name.";
    }
    return null;
  }

  @Override
  public String checkFieldsMatchFileNameAndLocation() {
    // Checks run in order (parent fields, then target against the parent folder, then suite) and
    // stop at the first message. Null means everything matches.
    String retVal = super.checkFieldsMatchFileNameAndLocation();
    if (retVal != null) return retVal;
    ConfigFile cf = getConfigFile();
    retVal = checkTarget((ConfigFileGroup)cf.getParent());
    if (retVal != null) return retVal;
    return checkSuite(getSuiteFolder(cf));
  }

  protected boolean alignTarget(ConfigFileGroup targetFolder, final ConfigUpdater changer) {
    if (checkTarget(targetFolder) != null) {
      // The target is taken from the folder's name and the service type from its parent folder's
      // name. A file in folder Orders under folder Http gives setTarget("Orders", "Http",
      // changer).
      String targetName = targetFolder.getRelativeName();
      String serviceType = targetFolder.getParent().getRelativeName();
      setTarget(targetName, serviceType, changer);
      return true;
    }
    return false;
  }

  private boolean alignSuite(ConfigFileGroup suiteFolder, final ConfigUpdater changer) {
    if (checkSuite(suiteFolder) != null) {
      String folderName = suiteFolder.getRelativeName();
      setTestSuiteName(new Name(folderName), changer);
      return true;
    }
    return false;
  }

  @Override
  public boolean alignFieldsWithFileNameAndLocation(final ConfigUpdater changer) {
    // The |= operator does not short-circuit, so all three alignments run and the result is true
    // if any of them changed a field.
    ConfigFile cf = getConfigFile();
    boolean retVal = super.alignFieldsWithFileNameAndLocation(changer);
    retVal |= alignTarget((ConfigFileGroup)cf.getParent(), changer);
    retVal |= alignSuite(getSuiteFolder(cf), changer);
    return retVal;
  }

  public void dataChanged(Object changeToken) {
    // A reload is forced only when the runtime is loaded and the tester reports that the change
    // token affects its data.
    if (isRuntimeLoaded() && d_testerInstance.testDataChanged(changeToken)) {
      // Unload the runtime so that the changed data files are loaded again.
      getConfigFile().unloadRunTime();
    }
  }

  /**
   * The build counts as a test data file resolution when either the changed reference is a
   * TestFileValue or the resolution request is for a new file whose type is null.
   */
  private boolean changeIsCausedByTestDataFileResolution() {
    if (getBdtInitiationObject() instanceof ReferenceChangedEvent) {
      ReferenceChangedEvent refChangedEvent = (ReferenceChangedEvent) getBdtInitiationObject();
      if (refChangedEvent != null)
        return refChangedEvent.reference instanceof TestFileValue;
    } else if (getBdtInitiationObject() instanceof ReferenceResolutionRequest.NewFile) {
      ReferenceResolutionRequest.NewFile refChangedEvent = (ReferenceResolutionRequest.NewFile) getBdtInitiationObject();
      if (refChangedEvent != null)
        return refChangedEvent.getNewFile().getType() == null;
    }
    return false;
  }

  /**
   * Get the "canonical" logical namespace
   * @return
   */
  public String getCanonicalConfigFileName() {
    Project proj = getProject();
    // Throws IllegalStateException when there is no project or no target folder name, instead of
    // returning a partial key. Otherwise the key is built like the logical folder keys but under
    // GroupName.TESTS.
    if (proj == null) throw new IllegalStateException("The test definition does not belong to a project");
    String folderName = getFolderName(false);
    if (folderName == null) throw new IllegalStateException("The test definition cannot identify its proper folder");
    return proj.getProjectGroup().fullKey(GroupName.TESTS, getTestSuiteName(), folderName,  getName());
  }

  /**
   * Override to apply local variables
   */
  public  TestingRuntimeContextImpl createRuntimeContextImp() {
    // Builds a new testing context and seeds it with the global entries; overrides can add local
    // variables.
    TestingRuntimeContextImpl context = new TestingRuntimeContextImpl();
    addGlobalEntriesToContext(context);
    return context;
  }

  public void addGlobalEntriesToContext(RuntimeContext context) {
    // Add the simulated date/time in case it is needed.
    Long simDateTime = getSimulatedDateTime();
    // The simulated date/time is added only when getSimulatedDateTime gives a value.
    if (simDateTime != null)
      context.putUserObject(SIMULATED_DATE_KEY, simDateTime);

    // Add all the context table entries.
    LookupTable contextVarsTable = getContextVariablesTable();
    if (contextVarsTable != null) {
      // Each context table row is stored with its In value as the key and its Out value as the
      // value.
      for(int i = 0; i < contextVarsTable.getTableEntryCount(); ++i) {
        TableEntry tableEntry = contextVarsTable.getTableEntry(i);
        context.putUserObject(tableEntry.getIn(), tableEntry.getOut());
      }
    }
  }

  public LookupTable getContextVariablesTable() {
    Map properties = dgetPropertiesMap();
    // Returns the ContextTable property as a LookupTable, or null when the map has no such entry.
    return (LookupTable)properties.get("ContextTable");
  }

  public Long getSimulatedDateTime() {
    final Map properties = dgetPropertiesMap();
    final Object o = properties.get(SIMULATED_DATE_TIME);
    // Null is returned for a missing value, the "- NONE -" string, or any type other than
    // DateTime. A DateTime gives its time on the timeline.
    if (o != null) if (o instanceof String && "- NONE -".equals(o)) return null;
    else if (o instanceof DateTime) return ((DateTime)o).getTimeOnTimeLine();
    return null;
  }

}
