/*
 * Runs another mapping, chosen at run time by name, and wires this function's inputs and outputs
 * to that mapping. Input slot 0 holds the mapping name and the following slots hold the values for
 * the invoked mapping; the destination array holds its outputs. doWork resolves the name against
 * the owning definition group and checks the slot counts against the mapping's definition. It then
 * builds a child runtime from the copied slices and executes the mapping there, so
 * updateDestination has nothing left to do.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DGRelated;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.DGRelatedReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedRuntimeException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

/**
 * This function invokes a mapping specified by the first input of this function (which is the name of a mapping defined
 * by the configurator).  Subsequent inputs go to the inputs of the invoked mapping;
 * the outputs of this function go to the outputs of the
 * invoked mapping.
 */
public class InvokeMappingByName extends AER_Aware_ActionFunction {

    public static final String MAPPING_NAME_NAME = "MappingName";

    /**
     * Spec of the mapping name input; getValidObject compares against it so that this input is
     * read as a string.
     */
    private NodeSpec _mappingNameNS;
    /**
     * Definition group of the configuration's root object; mapping names are resolved relative to
     * it.
     */
    private DefinitionGroup _defGroup;



    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);

        DGRelated rootObject = (DGRelated) owner.getRootObject();
        _defGroup = (DefinitionGroup) rootObject.getGroupReference().getObject();
        _mappingNameNS = (NodeSpec)properties.get(MAPPING_NAME_NAME);
    }

    @Override
    protected boolean deferOptionalOutputCreation() {
        return true;
    }

    /**
     * Uses Object slots, since the mapping inputs may be nodes or objects rather than strings.
     */
    protected final Object[] makeInputArray(int inputCount) {
        return new Object[inputCount];
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction {
        if (mns == null) {
            return null;
        }
        // A spec without a path node spec is resolved directly to its object value.
        if (mns.getPathNodeSpec() == null) {
            return runtime.getObjectFromNodeSpec(mns);
        }
        if (mns.equals(_mappingNameNS)) {
            return runtime.getStringFromNodeSpec(mns);
        } else {
            // Other specs pass their source node itself, not its text, to the invoked mapping.
            return mns.rgetSource(runtime);
        }
    }

    protected final Object doWork(Object input, Object destinationNode, ActionRuntime runtime) throws ActionException {
        Project  project = runtime.getProject();
        Object[] inArray = (Object[])input;
        if (inArray[0] instanceof String) {
            String mappingName = (String) inArray[0];
            NamedActionSet nas;
            // The config file and its run-time object are looked up while holding the project's
            // monitor, so the lookup does not interleave with other code synchronizing on the same
            // project.
            synchronized(project) {
                ConfigFile cf = getMappingConfigFile(mappingName);
                if (cf==null) {
                    // This call always throws, so cf is not null past this point.
                    throwInvalidDefinitionName(mappingName);
                }
                try {
                    nas = (NamedActionSet)project.getRunTimeObject(cf);
                } catch (InvalidConfigFileException e) {
                    throw new InvalidConfigFileRuntimeException(e);
                }
            }
            int mappingInputCount = nas.getInputDefinitionCount();
            // Extra input slots are allowed only when empty: for a mapping with 2 inputs and an
            // array of length 4, slot 3 must be null, otherwise the call fails.
            if (inArray.length > 1 + mappingInputCount) {
                for (int i = 1 + mappingInputCount; i < inArray.length; i++) {
                    if (inArray[i]!=null) {
                        throw new IncompatibleMappingException(mappingName,"Requires only "+mappingInputCount+" inputs - too many input values supplied");
                    }
                }
            }
            // Slot 0 is the name, so a mapping with 2 inputs needs at least 3 slots.
            if (inArray.length < 1 + mappingInputCount) {
                throw new IncompatibleMappingException(mappingName,"Requires "+mappingInputCount+" inputs - too few input values supplied");
            }
            Object[] mappingInputs = new Object[mappingInputCount];

            // Copies slots 1 through mappingInputCount, skipping the name.
            System.arraycopy(inArray,1,mappingInputs,0,mappingInputCount);
            int mappingOutputCount = nas.getOutputDefinitionCount();
            Object[] outArray = (Object[])destinationNode;
            // Surplus output slots must likewise be null: with 1 mapping output and 3 slots, slots
            // 1 and 2 are checked.
            if (outArray.length > mappingOutputCount) {
                for (int i = mappingOutputCount; i < outArray.length; i++) {
                    if (outArray[i]!=null) {
                        throw new IncompatibleMappingException(mappingName,"Has only "+mappingOutputCount+" outputs - too many output values supplied");
                    }
                }
            }
            if (outArray.length < mappingOutputCount) {
                throw new IncompatibleMappingException(mappingName,"Requires "+mappingOutputCount+" outputs - too few output values supplied");
            }
            Object[] mappingOutputs = new Object[mappingOutputCount];
            System.arraycopy(outArray,0,mappingOutputs,0,mappingOutputCount);
            ActionRuntime subRuntime;
            try {
                // An IllegalArgumentException from building the child runtime is reported as an
                // incompatible mapping.
                subRuntime = nas.makeRuntime(mappingInputs,mappingOutputs,runtime);
            } catch(IllegalArgumentException iae) {
                throw new IncompatibleMappingException(mappingName,iae);
            }
            // The invoked mapping produces the outputs through the child runtime, so null is
            // returned as the output.
            nas.rExecuteActions(subRuntime);
            return null;
        } else {
            // A missing name and a non-string name fail with different exceptions.
            if (inArray[0]==null) {
                throw new NullMappingNameException();
            } else {
                throw new IllegalStateException("First input should be a string specifying a mapping name");
            }
        }

    }

    /**
     * Left empty because the invoked mapping writes the outputs during doWork.
     */
    final protected void updateDestination(Object input, Object destinationNode, Object output, ActionRuntime runtime) {
    }


    /**
     * Note that the <code>updateDestination</code> method has no effect for this mapper - there is no one
     * destination node controlled by this mapper.
     *
     * @return true
     */
    @Override
    protected final boolean doWorkAffectsDestination() {
        return true;
    }


    /**
     * This mapper has multiple sources - the mapping name and the inputs passed on to the invoked mapping.
     *
     * @return false
     */
    @Override
    protected boolean isSingleSource() {
        return false;
    }

    /**
     * This mapper has multiple destinations - the outputs of the invoked mapping.
     *
     * @return false
     */
    @Override
    protected boolean isSingleDestination() {
        return false;
    }

    private ConfigFile  getMappingConfigFile(String referenceString) {
        // Parses the reference string into a namespace part and a local name, then looks the file
        // up among the mapping definitions relative to the owning group; a null result means no
        // such mapping.
        Name name = new Name(referenceString);
        return DGRelatedReference.configFileForName(_defGroup, GroupName.MAPPING_DEFINITIONS.toString(), name.getNamespaceName(), name.getLocalName());
    }

    private void throwInvalidDefinitionName(String mappingName) throws ActionException {
        // Wrapped as a MessageProcessingActionException around an UnrecognizedMessageException
        // that carries the missing name.
        String message = "There is no mapping named " + mappingName;
        throw new MessageProcessingActionException(new UnrecognizedMessageException(message,mappingName));
    }

    /**
     * Runtime exception to indicate there is a mismatch in inputs or outputs between this function
     * and the mapping it attempts to execute.
     */
    private static class IncompatibleMappingException extends ConfigurationRelatedRuntimeException {
        IncompatibleMappingException(String mappingName, String problem) {
            // The message begins with the mapping name, followed directly by the problem text.
            super(mappingName + problem);
        }
        IncompatibleMappingException(String mappingName,IllegalArgumentException iae) {
            // Keeps the IllegalArgumentException's message but not the exception itself.
            super(mappingName + " is not compatible with the specified inputs or outputs:\n"+iae.getMessage());
        }
    }

    /**
     * Runtime exception to indicate the mapping name is null
     */
    private class NullMappingNameException extends  ConfigurationRelatedRuntimeException {
        NullMappingNameException() {
            super ("Mapping Name cannot be null");
        }
    }
}
