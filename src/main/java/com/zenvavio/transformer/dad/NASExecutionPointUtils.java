/*
 * Builds diagnostics for an exception raised while action steps run, by walking the chain of
 * ActionRuntime frames from the current one back through each _caller. processActionException is
 * the entry point: it may save breakpoint frame state, collects the step stack, the repeat
 * counters and a text description, stores them in the ActionException, and can then log it. The
 * text comes from a recursive append that either writes config paths and file names inline or,
 * when given a link list, writes "{}" placeholders and collects the matching objects in
 * placeholder order. appendToLogEntry then attaches those objects to the log entry as links.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.logging.TApplicationLogEntry;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.util.TruncationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NASExecutionPointUtils {
	private static final String MESSAGE_AT_LOCATION = " at location ";
	private static final String MESSAGE_IN_FILE = " in file ";
	private NASExecutionPointUtils() {
		throw new UnsupportedOperationException("non-instantiable");
	}

	/**
	 * Frame state is saved only when a breakpoint exists and has not yet recorded an execution
	 * point, so a later exception does not overwrite it.
	 */
	public static void processActionException(ActionException ae, ActionRuntime runtime,boolean shouldLog) {
		if(runtime._breakpoint!=null&&runtime._breakpoint._executionPoint==null) {
			runtime.saveBreakpointFrameState();
		}
		String executionPointDetails=toString(runtime);
		List<ActionStep> stack = getStack(runtime);
		List<Map<String, Integer>> repeatCounterValues = getRepeatCounterValues(runtime);
		ae.fillInDetails(stack, repeatCounterValues, executionPointDetails);
		// runtime state 3 is not logged again
		if(shouldLog&&runtime.getRuntimeState()!=ActionRuntime.DYNAMIC_TESTING_STATE) {
			NASExecutionPointUtils.logExecutionErrorPoint(ae, runtime);
		}
	}

	/**
	 * Each frame is inserted at index 0 while walking from callee to caller, so the outermost
	 * caller comes first. For example, if A calls B and B calls C, a runtime at C yields [A, B,
	 * C].
	 */
	public static List<Map<String, Integer>> getRepeatCounterValues(ActionRuntime runtime){
		List<Map<String, Integer>> l=new ArrayList<>();
		for(ActionRuntime art = runtime;art!=null;art=art._caller) {
			l.add(0,art.getRepeatVariables());
		}
		return l;
	}
	/**
	 * Uses the same outermost-first ordering as getRepeatCounterValues, so index i of both lists
	 * describes the same frame.
	 */
	public static List<ActionStep> getStack(ActionRuntime runtime) {
		List<ActionStep> l=new ArrayList<>();
		for(ActionRuntime art = runtime;art!=null;art=art._caller) {
			l.add(0,art._currentStep);
		}
		return l;
	}



	public static String toString(ActionRuntime runtime) {
		StringBuilder sb=new StringBuilder();
		append(runtime,sb, null);
		return sb.toString();
	}
	public static void appendToLogEntry(ActionRuntime runtime, TApplicationLogEntry ale) {
		StringBuilder sb=new StringBuilder();
		List<Object> links=new ArrayList<>();
		append(runtime,sb, links);
		ale.appendToMessage(sb.toString());
		for(Object link : links){
            if(link instanceof ConfigObject){
                ale.addLink((ConfigObject) link);
            }else if(link instanceof ConfigFile){
                ale.addLink((ConfigFile) link);
            }
        }
	}
	/**
	 * With links null the text is self-contained; otherwise each "{}" matches the next entry added
	 * to links. A frame with no current step returns at once, so none of its callers are described
	 * either.
	 */
	private static void append(ActionRuntime runtime,StringBuilder sb,List<Object> links) {
		ActionStep location=runtime._currentStep;
		if(location==null) {
			return;
		}
		sb.append("\n").append(" '").append(TruncationUtils.getUntruncatedString(location)).append("'");
		sb.append('\n');
		sb.append(MESSAGE_AT_LOCATION);
		if(links==null) {
			sb.append('\'').append(location.getConfigPathToRoot()).append('\'');
		}else {
			sb.append("{}");
			links.add(location);
		}
		ConfigFile cf = location.getRootObject().getConfigFile();
		if(cf!=null){
			sb.append("\n");
			sb.append(MESSAGE_IN_FILE);
			if(links==null) {
				sb.append('\'').append(cf.getName()).append('\'');
			}else {
				sb.append("{}");
				links.add(cf);
			}
		}
		Map<String, Integer> repeatVars=runtime.getRepeatVariables(); 
		for(Map.Entry<String, Integer> var : repeatVars.entrySet()) {
			sb.append("\n repeat variable ").append(var.getKey()).append(" = ").append(var.getValue());
		}
		// A rule target is reported only when there is exactly one input or exactly one output and
		// it is a MomNode; a single input is checked first.
		if (runtime._nas instanceof IRule) {
			MomNode target = null;
			if (runtime._input != null && runtime._input.length == 1 && runtime._input[0] instanceof MomNode) {
				target = (MomNode) runtime._input[0];
			} else if (runtime._output != null && runtime._output.length == 1 && runtime._output[0] instanceof MomNode) {
				target = (MomNode) runtime._output[0];
			}
			if (target != null) {
				sb.append("\nRule applied to: ").append(target.stringifier().withNamesAndTags());
				// Line and offset are printed only when the node has a valid offset into readable
				// content and that content is present.
				if (target.hasValidRmcOffset()) {
					int pay = target.getPayloadStart();
					ReadableMessageContent rmc = target.getRmc();
					if (rmc != null) {
						int line = rmc.getLineNumberForOffset(pay);
						sb.append("\n line:       ").append(line);
						sb.append("\n offset:     ").append(rmc.getOffsetWithinLine(pay));
					}
				}
				if (target instanceof SimpleNode) {
					sb.append("\n data:      '");
					sb.append(((SimpleNode) target).getValueFragment());
					sb.append("'");
				}
			}
		}

		// Recurses into the caller, so the text lists frames from the innermost outward, the
		// reverse of getStack.
		if(runtime._caller!=null) {
			sb.append("\nCalled from: ");
			append(runtime._caller,sb, links);
		}		
	}
	static void logExecutionErrorPoint(Exception e, ActionRuntime runtime) {
		TApplicationLogEntry tale = new TApplicationLogEntry("Exception is being thrown during ActionSteps execution: ");
		if(e instanceof ActionException){
			ActionException ae=(ActionException)e;
			tale.appendToMessage(ae.getShortMessage());
		}else{
			tale.appendToMessage(e.getMessage()); 	
		}
		tale.appendToMessage("\nExecution point details:");
		NASExecutionPointUtils.appendToLogEntry(runtime, tale);
		tale.appendToMessage("\n\n");
		// The log category ends with the exception's simple class name, so each exception type is
		// logged under its own category.
		String sb = "com.ellaria.APP.EXCEPTION.translator.NAS." + e.getClass().getSimpleName();
		TransformerEnv.logError(sb, tale);
	}
}
