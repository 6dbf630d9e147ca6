/*
 * Copies a node's user data string to a destination node as its value. getValidObject reads the
 * user data of the node named by the spec, falling back to the configured TestValue when it is
 * null. doWork passes that value through unchanged, and updateDestination stores it on the
 * destination SimpleNode using the function's exception mask.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class UserDataToString extends AER_Aware_ActionFunction
{
    
    /**
     * Read from the configuration in setProperties. It stays null when TestValue is unset, so
     * missing user data then yields null.
     */
    private String _testValue;

    public static final String RESULT_NAME = "Result";
    public static final String TEST_VALUE_NAME = "TestValue";



    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        Object testValue = configuration.getPropertyValue(TEST_VALUE_NAME);
        if (testValue != null)
        {
            _testValue = (String)testValue;
        }
    }

    @Override
    protected final Object getValidObject (NodeSpec nodeSpec, ActionRuntime runtime)
    {
        if (nodeSpec == null)
        {
            return null;
        }
        
        MomNode node = nodeSpec.rgetNode(runtime);
        
        // The cast requires the user data to be a String or null.
        String input = (String) node.getUserdata();

        if (input == null)
        {
            input = _testValue;
        }

        return input;
    }

    @Override
    protected final Object doWork(Object input, Object destinationNode, ActionRuntime runtime)
    {
        return input;
    }

    @Override
    protected final void updateDestination(Object input, Object destinationNode, Object output, ActionRuntime runtime)
            throws MomNodeException
    {
        ((SimpleNode)destinationNode).setObjectValue(output, getExceptionMask());
    }

    @Override
    protected final boolean doWorkAffectsDestination()
    {
        // doWork only returns its input, so it does not change the destination; only
        // updateDestination writes to it.
        return false;
    }
}
