package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Operation to pause the whole process until input is read on stdin.
 */
public class Pause extends ActionFunction {
    @Override
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime)
            throws ActionException, SkipAction, MomNodeException {
        // Blocks the calling thread until one character, or end of stream, arrives on stdin.
        System.out.println("Pausing until read on stdin");
        try {
            InputStreamReader isr = new InputStreamReader(System.in);
            isr.read();
        //if stdin cannot be read, carry on without pausing
        } catch (IOException e) {
        }
    }
}
