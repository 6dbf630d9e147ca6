package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.ActionStep;
import com.zenvavio.transformer.dad.NodeSpecRuntimeContext;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;

import java.util.List;

/**
 * Like InterruptAction, but used when the actions are not due to an exception
 * but due to a normal part of action definition (a SKIP DEFINITION)
 * 
 * ie normal flow
 **/
public class SkipAction extends InterruptActions
{
    /**
     * Kept as an AER_Scenario built from the int code, so getScenario can return its readable
     * form.
     */
    private AER_Scenario _aerScenario;

    /**
     * Stays null until setDefinitionLocation is called. No constructor sets it.
     */
    private List<ActionStep> _definitionLocation; // null means top level

    /**
     * Returns the list of nested actions containing the actual action which
     * defined the action which resulted in this "skip". eg if
     * 
     * a) defined: A - 2 -
     * 
     * then returns of the instance arising from executing "2" will return null
     * 
     * b) defined: A - 2- - possible - foo -
     * 
     * then the instances arising from executing "possible" will return the
     * list:
     * / ACTION_DEFINITION A / REPEAT_COUNT / NESTED_ACTIONS / ACTION_DEFINITION possible
     * (null if passed to a top-level action)
     */
    public java.util.List<ActionStep> getDefinitionLocation()
    {
        return _definitionLocation;
    }

    public void setDefinitionLocation(java.util.List<ActionStep> definitionLocation)
    {
        _definitionLocation = definitionLocation;
    }

    /**
     * This form calls no message constructor, so the exception has no message text. Tracing
     * happens only when detailed trace is on.
     */
    public SkipAction(NodeSpecRuntimeContext runtime, int aerScenario)
    {
        _aerScenario = new AER_Scenario(aerScenario);
        if (runtime.isDetailedTraceEnabled())
            runtime.trace("<< SkipAction: " + AER_Scenario.StringForType(aerScenario) + " >>");
    }

    /**
     * ActionRuntime is cast to NodeSpecRuntimeContext, so the runtime passed in must also be one
     * of those, or a ClassCastException is thrown.
     */
    public SkipAction(ActionRuntime runtime, int aerScenario)
    {
        this((NodeSpecRuntimeContext) runtime, aerScenario);
    }

    public SkipAction(NodeSpecRuntimeContext runtime, int aerScenarioInt, String message)
    {
        super(message);
        _aerScenario = new AER_Scenario(aerScenarioInt);
        // The trace here uses the AER_Scenario's toString, while the other constructor uses
        // StringForType on the raw int.
        if (runtime.isDetailedTraceEnabled())
            runtime.trace("<< SkipAction: " + _aerScenario + " >>");
    }

    public SkipAction(ActionRuntime runtime, int aerScenario, String message)
    {
        this((NodeSpecRuntimeContext) runtime, aerScenario, message);
    }
    
    public String getScenario()
    {
        return _aerScenario.toString();
    }

}
