/*
 * Pauses the calling thread for a number of milliseconds read from the function call's first
 * input, and prints the current thread to standard output before and after the pause. The instance
 * pattern is declared as SINGLETON, and the class keeps no fields.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.math.BigInteger;
import java.util.Map;

/*
 * Program to sleep for a specified number of milliseconds.
 */
public class Sleep extends ActionFunction {

    @Override
    public final int instancePattern() {

        return SINGLETON;
    }

    @Override
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, SkipAction, MomNodeException {

        NodeSpec ns = owner.dgetInputMNS()[0];
        // The input must arrive as a BigInteger; longValue keeps only its low 64 bits if the value
        // is larger.
        long ms = ((BigInteger) runtime.getObjectFromNodeSpec(ns)).longValue();
        System.out.println("" + Thread.currentThread() + " about to sleep");
        try {
            // An interrupt ends the wait early, and the method then prints its resuming line as
            // usual.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        System.out.println("" + Thread.currentThread() + " resuming");
    }
}
