/*
 * Declares an abstract bean that evaluates a Condition against a variable map and an action
 * runtime to a boolean, and may throw SkipAction instead.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.Map;

public abstract class Decider extends TBean {
    
    public abstract boolean decide(Condition condition, Map varMap, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction;
}
