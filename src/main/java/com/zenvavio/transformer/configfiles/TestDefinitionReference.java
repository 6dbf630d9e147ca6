package com.zenvavio.transformer.configfiles;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ConfigFile references (the part of the Name class which refers to ConfigFile
 * instances) in the test instance data structure.
 *
 */
public class TestDefinitionReference extends Name implements ValidatedValue, Finishable {
    
    /**
     * A test which is specifically a test of a TestDefinition - and thus, is in
     * the default location
     */
    public static final short NORMAL_TEST = 0;
    
    /**
     * A test which is specifically a test of a RuleSet
     */
    
    public static final short RULE_TEST = 1;
    
    /**
     * A test which is specifically a test of an EnrichmentRuleSet
     */
    
    public static final short ENRICHMENT_RULESET_TEST = 2;
    
    /**
     * A test which is specifically a test of a ValidationRuleSet
     */
    
    public static final short VALIDATION_RULESET_TEST = 3;
    
    /**
     * A test which could be a test of either an Enrichment RuleSet or a
     * Validation RuleSet; but not specifically a TestDefinition in the
     * MessageDefinitionsGroup or a test of a RuleSet. 
     */
    
    public static final short ANY_RULESET_TEST = 4;
    
    /**
     * The ConfigFile this reference resolves to, or null if unresolved
     */
    
    private ConfigFile _configFile;
    
    /**
     * The object upon which the test is to be run
     */
    
    private ConfigObject _testTarget;
    
    /**
     * The Kind of Test the Definition is i.e. Normal, Rule Set, etc.
     */
    
    private short _testKind;
    
    /**
     * Constructor
     * 
     * @param target The configuration file upon which the test is to be run.
     * @param name The name of the test definition - preceeded by the map where
     * the test definition is located, and the Test Suite that has the definition
     * example: experiment:root_test
     * @param testKind specifies whether the name refers to <i>exclusively</i> TestDefinitions, or
     * to <i>exclusively</i> one kind of RuleSet, or could be to either kind of RuleSet
     * @throws IllegalArgumentException
     */
    public TestDefinitionReference(ConfigObject target, String name, short testKind) {
        // our reference can have the syntax of a namespace or a local name
        // so we specify that in calling our superclass constructor
        
        super(name, -1);
        // Target and kind must be set before resolveName(), which reads both.
        _testTarget = target;
        _testKind = testKind;
        // Only a syntactically valid name has namespace and local parts to resolve; otherwise
        // _configFile stays null and isValid() reports false.
        if (super.isValid()) {
            resolveName();
        }
    }
    
    /**
     * Return the ConfigFile that this reference points to, or null if the
     * reference is unresolved / unbound.
     * 
     * @return '_configFile'.
     */
    
    public ConfigFile getConfigFile() {
        return _configFile;
    }
    
    /**************************************************************************
     * Resolve the name of the test referred to by this instance.
     * 
     * @throws IllegalArgumentException
     **************************************************************************
     */
    
    public void resolveName() {
        // ANY_RULESET_TEST tries the enrichment location first and falls back to validation only
        // if nothing was found, so an enrichment match wins when both exist.
        if (_testKind == ANY_RULESET_TEST) {
            doResolveName(ENRICHMENT_RULESET_TEST);
            if (_configFile == null) {
                doResolveName(VALIDATION_RULESET_TEST);
            }
        } else {
            doResolveName(_testKind);
        }
    }
    
    /**************************************************************************
     * Resolve the name of the test referred to by this instance.
     * 
     * @param testKind the kind of test to look for; ANY_RULESET_TEST is not allowed
     * @throws IllegalArgumentException
     **************************************************************************
     */
    
    private void doResolveName(short testKind) {
        
        // Guards against recursion: the ANY kind must be split by resolveName before reaching
        // here.
        if (testKind == ANY_RULESET_TEST) {
            throw new IllegalArgumentException("ANY_RULESET_TEST not valid here");
        }
        
        // get the parts of the namespace/local name
        String suiteName = getNamespaceName();
        String definitionName = getLocalName();
        
        // The test folder mirrors the target's own location, so moving or renaming the target
        // changes which tests resolve.
        String targetFullName = _testTarget.getConfigFile().getName();
        
        String logicalFolder = getLogicalFolder(targetFullName, testKind);
        // The result is joined as tests, suite, logical folder, definition; for
        // "experiment:root_test" the suite is "experiment" and the definition "root_test".
        String fullName = ConfigFileGroup.joinKeys(GroupName.TESTS.toString(), suiteName, logicalFolder, definitionName);
        
        // get the handle on the project to be used
        Project proj = _testTarget.getProject();
        // Overwrites any earlier result, so a failed lookup leaves _configFile null even if it was
        // previously resolved.
        _configFile = proj.getConfigFile(fullName);
    }
    
    /**
     * Implementation of Finishable.
     */
    
    @Override
    public void finished() {
        _configFile = null;
        _testTarget = null;
    }
    
    /**
     * Implementation of ValidatedValue interface. Be careful writing code that
     * uses isValid (and getValidationMessage) to ensure that it is legal to call
     * it.
     */
    
    @Override
    public boolean isValid() {
        // Both the name syntax and a successful resolution are required; a well-formed name
        // pointing at no file is invalid.
        return super.isValid() && (_configFile != null);
    }
    
    /**
     * Implementation of ValidatedValue interface.
     */
    
    @Override
    public String getValidationMessage() {
        // Syntax errors from the superclass take priority over the unresolved-file message.
        String message = super.getValidationMessage();
        if (message != null) {
            return message;
        } else if (_configFile == null) {
            return "Name '" + this.toString() + "'"
                    + " does not refer to any file in the Project";
        } else {
            return null;
        }
    }
    
    /**
     * Maps a target's full name to the folder where its tests live, swapping the message
     * definition group prefix for the group matching the kind.
     */
    public static String getLogicalFolder(String targetFullName, short testKind) {
        
        switch (testKind) {
        
            case NORMAL_TEST:
                return targetFullName;
            case RULE_TEST:
                // replaceFirst treats the group name as a regular expression and replaces only the
                // first occurrence; if the prefix is absent the name comes back unchanged.
                return targetFullName.replaceFirst(GroupName.MESSAGE_DEFINITION_GROUPS.toString(),
                        GroupName.TEST_SUITE_RULES_SET.toString());
            case ENRICHMENT_RULESET_TEST:
                return targetFullName.replaceFirst(GroupName.MESSAGE_DEFINITION_GROUPS.toString(),
                        GroupName.ENRICHMENT_RULE_SETS.toString());
            case VALIDATION_RULESET_TEST:
                return targetFullName.replaceFirst(GroupName.MESSAGE_DEFINITION_GROUPS.toString(),
                        GroupName.VALIDATION_RULE_SETS.toString());
                        
            // Covers ANY_RULESET_TEST and unknown kinds, which therefore resolve like NORMAL_TEST
            // here.
            default:
                // default to the same behaviour as NORMAL_TEST
                return targetFullName;
        }
    }
    
    /**
     * Returns the names of the test definitions that are in the appropriate
     * subfolder of every test suite, based upon the location of the testTarget.
     * Each name has the form suiteName:definitionName.
     * 
     * @param target The configuration file upon which the test is to be run.
     * @param testKind the kind of test to look for
     */
    
    public static Collection<String> getAvailableTests(ConfigObject target, short testKind) {
        
        // Enrichment results come before validation results and duplicates are not removed.
        if (testKind == ANY_RULESET_TEST) {
            Collection<String> c = new ArrayList<String>();
            c.addAll(getAvailableTests(target, ENRICHMENT_RULESET_TEST));
            c.addAll(getAvailableTests(target, VALIDATION_RULESET_TEST));
            return c;
        }
        
        List<String> list = new ArrayList<String>();
        
        String targetFullName = target.getConfigFile().getName();
        String logicalFolder = getLogicalFolder(targetFullName, testKind);
        
        // look in every test suite for the logical folder of the target and
        // list all the files in it
        
        // get the handle on the project to be used
        Project proj = target.getProject();
        ConfigFileGroup projectTests = (ConfigFileGroup) proj.getProjectGroup().getBranch(GroupName.TESTS);
        
        // for each test suite, get the map
        int tsCount = projectTests.size();
        for (int i = 0; i < tsCount; i++) {
            NestedMapElement nme = projectTests.get(i);
            // Only branch entries are test suites; plain files at this level are skipped.
            if (nme instanceof NestedMap) {
                NestedMap testSuite = (NestedMap) nme;
                
                // the folder of the target within this test suite
                ConfigFileGroup homeMap = (ConfigFileGroup) testSuite.get(logicalFolder);
                
                // if it's null - there are no tests in the Test Suite
                if (homeMap != null) {
                    String[] compNames = homeMap.getNames();
                    for (String compName : compNames) {
                        // The suite prefix matches the namespace:local syntax the constructor
                        // expects, so each entry can be fed back as a name.
                        list.add(testSuite.getRelativeName() + ":" + compName);
                    }
                }
            }
        }
        return list;
    }
    
    /**************************************************************************
     * This method returns the test suites configuration file group for a named
     * test suite.
     * 
     * @param pg
     * @param suiteName
     *
     * @return the configuration file group for a particular set of tests
     **************************************************************************
     */
    
    public static ConfigFileGroup configFileGroupForSuiteName(ProjectGroup pg, String suiteName) {
        // Throws NullPointerException if the tests branch is missing, since the first getBranch
        // result is used unchecked.
        return (ConfigFileGroup) pg.getBranch(GroupName.TESTS.toString()).getBranch(suiteName);
    }
}
