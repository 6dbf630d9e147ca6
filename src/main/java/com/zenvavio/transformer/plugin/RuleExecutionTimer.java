package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.RuleSet;
import com.zenvavio.transformer.mom.MomNode;

/**
 * The interface for a class which can monitor how long the rules and actions take to execute on the Transformer.
 *<p>
 * Defining these methods allows a developer to determine bottlenecks within the overall Transformer transform.
 *
 */
public interface RuleExecutionTimer {
    /**
     * Called on execution of the action 
     * @param actionRuntime The actionRuntime object that this method is called on.
     */
    public void nasExecutionStarted(ActionRuntime actionRuntime);

    /**
     * Called after execution of the action
     * @param actionRuntime The actionRuntime object that this method is called on.
     */
    public void nasExecutionEnded(ActionRuntime actionRuntime);

    /**
     * Called on application of the rule set.
     * @param ruleSet The rule set object that this method is called on.
     * @param momNode The input node tree.
     * @param context The context of the input.
     */
    public void rulesApplicationStarted(RuleSet[] ruleSet, MomNode momNode, Object context);
    
    /**
     * Called after application of the rule set.
     * @param ruleSet The rule set object that this method is called on.
     * @param momNode The input node tree.
     * @param context The context of the input.
     */
    public void rulesApplicationEnded(RuleSet[] ruleSet, MomNode momNode, Object context);

    /**
     * Called to report the collected timings; when and in what form is up to the implementation.
     */
    public void dumpTimes();
    /**
     * Called to aggregate the recorded times, which suggests it runs before dumpTimes.
     */
    public void crunchTimes();

}
