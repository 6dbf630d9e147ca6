package com.zenvavio.transformer.mom;

import java.util.ArrayDeque;

/**
 * ParseStateStack is a subclass of ArrayDeque. It exists to provide some nice methods to push and 
 * pop states during the parse. It will not control them - that is your job: just code up the push/pop interface
 * along with the IParseState interface.
 */
public class ParseStateStack extends ArrayDeque<IParseState> {

	public static ParseStateStack getStack(MomNode node) {
		ParseContext pc = node.getParseContext();
		if (pc == null) throw new IllegalStateException("Parse Context cannot be null");
		// Returns the live stack, which is null outside a parse.
		return pc._states;
	}
	
	public static IParseState peekState(MomNode node) {
		return getStack(node).peekFirst();
	}
	
	/**
	 * The top of the stack is the first element; push, peek and pop all use that end.
	 */
	public static void pushState(MomNode node, IParseState state) {
		ParseContext pc = node.getParseContext();
		if (pc == null) throw new IllegalStateException("Parse Context cannot be null");
		if (pc.parseTraceEnabled()) pc.parseTrace("Push: " + node.getPathString(),-1);
		pc._states.addFirst(state);
	}

	public static IParseState popState(MomNode node) {
		ParseContext pc = node.getParseContext();
		if (pc == null) throw new IllegalStateException("Parse Context cannot be null");
		if (pc.parseTraceEnabled())  pc.parseTrace("Pop: " + node.getName() + " " + node.getPathString(),-1);
		// Throws if the stack is empty, so each pop must match an earlier push.
		return getStack(node).removeFirst();
	}

}
