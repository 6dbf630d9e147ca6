package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;

/**
 * Definition of ConcreteModel
 *
 */
public interface ConcreteModel
    extends ComplexContentInterface
{
    /**
     * Name used to identify updates that come from the concrete model.
     */
    String CONCRETE_MODEL_UPDATE_NAME = "ConcreteModel";

    /**
     * Get a chosen concrete component by name of object
     * @param componentName  name of component whose choice is required
     * @return  the chosen concrete component with the given name
     */
    DomChildOrAttribute getConcreteChoice(String componentName);

    /**
     * Get a chosen concrete component defined by the containing configuration file
     * @param configFile   containing configuration file
     * @return the selected non masked abstract implementation that has a containing
     * configuration file of configFile
     */
    DomChildOrAttribute getConcreteChoice(ConfigFile configFile);
    /**
     * Get the node used when no override is chosen.
     */
    ViewOnlyDadNode getNodeForNoOverride();

    /**
     * Get a description for the concrete model. This description
     * is based on the abstract component the model represents
     * and the models name. This description is normally to identify
     * the model in user dialogs
     */
    String getModelDescription();
}
