package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.mom.MomNode;

import java.util.List;

/**
 * This class represents information extracted from a config file that guide the data generation algorithm when filling in 
 * the <code>MomNode</code> during data generation.
 */
public class GenerateDataProperties {

    private MomNode _mom;
    private String _value;
    private int _numberOfRepeats;
    private boolean _generateOptional;
    private boolean _randomChoices;
    private List<String> _ruleSets;
    
    /**
     * Keeps the list reference passed in, so later changes to that list are visible through this
     * object.
     */
    public GenerateDataProperties(MomNode mom, String value, int numberOfRepeats, boolean generateOptional, boolean randomChoices, List<String> ruleSets) {
        _mom = mom;
        _value = value;
        _numberOfRepeats = numberOfRepeats;
        _generateOptional = generateOptional;
        _randomChoices = randomChoices;
        _ruleSets = ruleSets;
    }
    
    /**
     * Takes every setting from oldProps but attaches it to a different node; the rule-set list
     * object is shared, not copied.
     */
    public GenerateDataProperties(MomNode mom, GenerateDataProperties oldProps) {
        _mom = mom;
        _value = oldProps.getSimpleValue();
        _numberOfRepeats = oldProps.getNumberOfRepeats();
        _generateOptional = oldProps.getGenerateOptional();
        _randomChoices = oldProps.getRandomChoices();
        _ruleSets = oldProps.getEnrichmentRuleSets();
    }

    /**
     * Get the node that corresponds to the node in the in-memory representation of the file that  
     * corresponds to the point in the file in which the <code>GenerateDataProperties</code> are obtained.  
     * 
     * @return the node that corresponds to the node in the in-memory representation of the file that  
     * corresponds to the point in the file in which the <code>GenerateDataProperties</code> are obtained 
     */
    public MomNode getMomNode() {
        return _mom;
    }

    /**
     * Get the simple value that should be assigned to the node in the in-memory representation of the file that  
     * corresponds to the point in the file in which the <code>GenerateDataProperties</code> are obtained, if that 
     * node is a simple one.
     * 
     * @return the simple value that should be assigned to the node. 
     */
    public String getSimpleValue() {
        return _value;
    }

    /**
     * Get the number of repeats of the node in the in-memory representation of the file that  
     * corresponds to the point in the file in which the <code>GenerateDataProperties</code> are obtained, if that 
     * node is a repeating one.
     * 
     * @return the number of repeats of the node 
     */
    public int getNumberOfRepeats() {
        return _numberOfRepeats;
    }

    /**
     * Get a Boolean flag indicating whether the node in the in-memory representation of the file that  
     * corresponds to the point in the file should have children of optional nodes populated, and recursively 
     * grandchildren and beyond, if the node in the file is a complex node.
     *  
     * @return whether the node in the file should have children populated
     */
    public boolean getGenerateOptional() {
        return _generateOptional;
    }

    /**
     * Get a Boolean flag indicating whether the children of the node in the in-memory representation of the file that  
     * corresponds to the point in the file should be chosen randomly, if the node in the file is a complex node containing 
     * alternative children
     *  
     * @return whether the children of the node in the file should be randomly chosen
     */
    public boolean getRandomChoices() {
        return _randomChoices;
    }

    /**
     * Returns the list stored at construction, which may be null.
     */
    public List<String> getEnrichmentRuleSets() {
        return _ruleSets;
    }
}
