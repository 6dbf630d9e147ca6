package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ParseContext holds all the information required to maintain state during a complex document parse.
 * 
 * During this information a number of actions are recorded from which it may be later necessary to recover,
 * The most common is for forms of repetition of alternation where if we come through a repeat and parse through
 * to the end of the message and find an exception we would want to restore back to this 'checkpoint' and try again.
 */
public class ParseContext 
{
	private static final Logger PARSE_LOGGER = LoggerFactory.getLogger("com.ellaria.SYS_DIAG.translator.PARSE");	
	
	private String nameForLog = "";
	/**
	 * where parsing is taking place
	 */
	ReadableMessageContent _rmc;
	/**
	 * should defaults be used
	 */
	boolean _useDefaults;
	/**
	 * node marks the origin of this parse operation
	 */
	MomNode _parseOrigin;
	/**
	 * set true if too many restarts have occurred
	 */
	boolean _failFast = false;
	/** 
	 * offset of the furthest point parse has reached in an attempt which failed after an uncertainty
	 */
	int _bestAttemptOffset = -1;
	/**
	 * node which parsed the furthest before failing
	 */
	MomNode _bestAttemptNode;
	/**
	 * parent of _bestAttemptNode
	 */
	ComplexNode _bestAttemptNodeParent;
	/**
	 * index within _bestAttemptNodeParent
	 */
	int _bestAttemptIndex;
	/**
	 * snapshot of repeat countes at the time _bestAttemptNode tried its attempt
	 */
	int[][] _bestAttemptRepeatsSnapshot;
	/**
	 * definition index at each level on the path to the best attempt, used when restarting
	 */
	int[] _restartSnapshot;
	/**
	 * trace sequence counter, reset at the start and end of each parse.
	 */
	int _debugCount;
	/**
	 * the number of times the root of the parse has been restarted.
	 */
	int _noOfRestarts;	
	/**
	 * spare ComplexNode for reuse during parsing.
	 */
	ComplexNode _spareComplex;
	/**
	 * spare SimpleNode for reuse during parsing.
	 */
	SimpleNode _spareSimple;	
	/**
	 * lookahead information recorded during the parse.
	 */
	HashMap _lookaheadInfo;

	/**
	 * A map of what should now be absent, after a defining statement 
	 */
	HashMap _absentParserInfo;
	
	/**
	 * Indication of whether trace logging is enabled for the current parse
	 * (captured at beginParse for efficiency).
	 */
	private boolean _parseTraceEnabled;	
	
	/**
	 * marks unlimited loops that should only be parsed at the top level.
	 */
	boolean _parse_ALL_unlimited = false;
	
	
	/**
	 * Each node in the current parse path
	 */
	ParseStateStack _states;
	
	/**
	 * Copy of the states at the time when we go beyond any previously reached position. 
	 */
	ParseStateStack _bestAttemptStates;
	
	/**
	 * Package-private constructor so that only the engine can create this class.
	 */
	ParseContext() {
	}
	
	
	/**
	 * beginParse is called at the start of a parse to set items up
	 */
	final void beginParse(MomNode origin) {
		// Only one parse may run on a context at a time; endParse clears the origin again.
		if (_parseOrigin != null) throw new IllegalParseStateException("beginParse cannot be called when a parse is already underway");
		if (origin == null) throw new IllegalArgumentException("Origin of parse cannot be null");
		_parseOrigin = origin;
		DadNode dad = origin.getDadNode();
		ConfigObject co = dad.getDefiningConfigObject();
		if (co != null) {
			ConfigFile cf = co.getConfigFile();
			if (cf != null)
				nameForLog = cf.getLoggerName();
		}
		// Falls back to the definition name when no config file gives a logger name.
		if((nameForLog == null) || nameForLog.isEmpty()) {
			nameForLog = dad.getName().toString();
		}
		
		// Keeps only the last 30 characters so log lines stay aligned; shorter names are used
		// whole.
		nameForLog = (nameForLog.length() < 30) ? nameForLog : nameForLog.substring(nameForLog.length() - 30);  
		if (PARSE_LOGGER.isTraceEnabled()) {
			_parseTraceEnabled = true;
			_debugCount = 0;
			parseTrace("Beginning parse of " + origin._dadNode.getName(),0);
		} else {
			_parseTraceEnabled = false;
		}
		// Fresh stacks per parse so no state leaks between parses.
		_states = new ParseStateStack();
		_bestAttemptStates = new ParseStateStack();
		_noOfRestarts = 0;
		_failFast = false;
	}
	
	/**
	 * endParse is called on completion of each parse
	 */
	@SuppressWarnings( "unchecked" )
	final void endParse(MomNode origin) {
		// endParse must be called with the same origin that began the parse.
		if (origin != _parseOrigin) throw new IllegalArgumentException("The origin must match the parse origin");
		
		/*
		 * Perform post-parse exception report annotation
		 */
		
		if(origin._hasEverHadExceptions) {
			// Annotation happens once, after the whole tree is built, so exceptions on reinstated
			// nodes are included.
			MessageDefinitionGroup mdg = origin.getDadNode().getDefiningGroup();
			if(mdg != null) {
				ExceptionAnnotator annotator = mdg.getExceptionAnnotator();
				
				// Collect all the exceptions that have ever been generated during the parse
				final List<MomNodeException> collectedExceptions = new ArrayList<MomNodeException>();
				MomRecursion mr = new MomRecursion(false) {
					@Override
					public boolean preCallback(ComplexNode origin, ComplexNode branch) {
						getExceptionsForNode(branch);
						return true;
					}
					@Override
					public void leafCallback(ComplexNode origin, SimpleNode leaf) {
						getExceptionsForNode(leaf);
					}
					private void getExceptionsForNode(MomNode node) {
						if(node._exceptionList != null) collectedExceptions.addAll(node._exceptionList);
					}
				};
				
				// Perform the recursion
				mr.recurse(origin);
				
				// Annotate each collected exception
				if(!collectedExceptions.isEmpty()) {
					for(MomNodeException exception : collectedExceptions) {
						annotator.annotateException(exception);
					}
				}
			}
		}
		
		/*
		 * Mark end of parse
		 */
		
		_parseOrigin = null;
		// Best-attempt data must not carry over into the next parse.
		clearFailedUncertain();
		
		/*
		 * You should now not try ever restarting from the beginning
		 */
		
		_restartSnapshot = null;		// allow GC

		if (_parseTraceEnabled) {
			_debugCount = 0;
			parseTrace("Ending parse of " + origin._dadNode.getName(),0);
		}
		
		_parseTraceEnabled = false;
		
		// Dropping the stacks makes a stray push or pop after the parse fail rather than corrupt a
		// later parse.
		_states = null;
		_bestAttemptStates = null;
	}
	
	
	/**
	 * Predicate indicating whether trace logging is enabled for the current parse.
	 * 
	 * @return Indication of whether trace logging is enabled for the current parse.
	 */
	public boolean parseTraceEnabled() {
		return _parseTraceEnabled;
	}
	
	public void parseTrace(String s, int depth)
	{
		if(_parseTraceEnabled) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < depth; i++) {
				sb.append(" ");
			}
			sb.append(s);
			PARSE_LOGGER.trace("{} {}", this.nameForLog, sb.toString());
		}
	}
	/*
	 * this section for 'best attempt' list
	 */
	/**
	 * Records a node whose parse ended in a 'FAILED_UNCERTAIN' condition at posReached.
	 * The node becomes the best attempt if it reached further than the previous best attempt,
	 * or if it is an ancestor of the previous best attempt; the repeat counts along its path are
	 * then snapshotted. Otherwise the node is handed back as a spare.
	 */
	final void recordFailedUncertain(MomNode node, int posReached, int depth) {
		ComplexNode parent = node.getParent();
		int childIndex = node._myDefinitionIndex;
		// After too many restarts no best attempt is kept; the node is simply returned as a spare.
		if (_failFast) {
			if (node instanceof ComplexNode)
				_parseOrigin.spareNode((ComplexNode) node);
			else
				_parseOrigin.spareNode((SimpleNode) node);
			return;
		}
		if (_parseTraceEnabled) {
			StringBuilder sb = new StringBuilder();
			sb.append("       ");
			sb.append("recording FAILED_UNCERTAIN ");
			sb.append(node._dadNode.getName());
			sb.append(" at line ");
			sb.append(_rmc.getLineNumberForOffset(posReached));
			sb.append(" column ");
			sb.append(_rmc.getOffsetWithinLine(posReached));
			
			parseTrace(sb.toString(), depth);
		}
		int best = _bestAttemptOffset;
		boolean nodeIsNewBest;
		// A node that reached no further can still win if it encloses the previous best, since it
		// holds that attempt.
		if (posReached <= best) {
			nodeIsNewBest = false;
			// go back up to see if node is ancestor... this is permitted
			MomNode oldBestAncestor = _bestAttemptNodeParent;
			while (oldBestAncestor != null) {
				if (oldBestAncestor == node) {
					nodeIsNewBest = true;
					if (_parseTraceEnabled) {
						StringBuilder sb = new StringBuilder();
						sb.append("       ");
						sb.append(" - best attempt because ancestor of previous best");
						parseTrace(sb.toString(), depth);
					}
					break;
				}
				oldBestAncestor = oldBestAncestor.getParent();
			}
		} else {
			nodeIsNewBest = true;
			if (_parseTraceEnabled) {
				StringBuilder sb = new StringBuilder();
				sb.append("       ");	
				sb.append(" - best attempt because furthest forward");
				parseTrace(sb.toString(), depth);
			}
		}
		if (nodeIsNewBest) {
			_bestAttemptOffset = posReached;
			_bestAttemptNode = node;
			_bestAttemptNodeParent = parent;
			_bestAttemptIndex = childIndex;
			// One row per level from the parent up, each holding the repeat count of every child
			// slot at that time.
			_bestAttemptRepeatsSnapshot = new int[depth][];
			ComplexNode cn = parent;
			for (int i = depth-1; i >= 0; i--) {
				_bestAttemptRepeatsSnapshot[i] = new int[cn._childCount];
				for (int j = cn._childCount-1; j >= 0 ; j--) {
					_bestAttemptRepeatsSnapshot[i][j] = cn.cnsGetRepeatCount(j);
				}
				cn = cn._parent;
			}
			// if we're going to be restarting into the parent of a direct repeat, this will make sure the repeat happens
			_bestAttemptRepeatsSnapshot[depth-1][_bestAttemptIndex] -= 1;
			recordParseStateStack();
		}	else {
			// Nodes that lose are handed back for reuse.
			if (node instanceof ComplexNode)
				_parseOrigin.spareNode((ComplexNode) node);
			else
				_parseOrigin.spareNode((SimpleNode) node);
		}
	}
	
	/**
	 * If a 'best fail' was recorded at or after the current parse position, the 'best fail'
	 * is reinstated after resetting the message content to the point it reached,
	 * and a ParseRestart exception is thrown.
	 */
	final void reconsiderBestFailedAttempt(int depth, ComplexNode whereabouts) throws ParseRestart { 
		// Once fail-fast is set, no restart is tried from here.
		if (_failFast) return;
		int currentPos = _rmc.getPosition();
		StringBuffer sb = new StringBuffer();
		if (_parseTraceEnabled) {
			sb.append("      ");
			sb.append(" ** parse dilemma in ");
			sb.append(whereabouts._dadNode.getName());
			sb.append(" at line ");
			sb.append(_rmc.getLineNumberForOffset(currentPos));
			sb.append(" column ");
			sb.append(_rmc.getOffsetWithinLine(currentPos));
			
			parseTrace(sb.toString(), depth);
			sb.setLength(0);
			if (_bestAttemptOffset >= 0) {
				sb.append("          best attempt is ");
				sb.append(_bestAttemptNode._dadNode.getName());
				sb.append(" at line ");
				sb.append(_rmc.getLineNumberForOffset(_bestAttemptOffset));
				sb.append(" column ");
				sb.append(_rmc.getOffsetWithinLine(_bestAttemptOffset));
				sb.append(" in ");
				sb.append(_bestAttemptNodeParent._dadNode.getName());
			} else {
				sb.append("          no current attempt ");
			}
			
			parseTrace(sb.toString(),depth);
		}
		// Only an attempt that got at least as far as the current position is worth restarting
		// into.
		if (_bestAttemptOffset >= currentPos) {
			MomNode bestAttempt = _bestAttemptNode;			  
			if (_parseTraceEnabled) {
				sb = new StringBuffer();
				sb.append("      ");
				sb.append("    reinstating ");
				sb.append(bestAttempt._dadNode.getName());
				sb.append(" into ");
				sb.append(_bestAttemptNodeParent._dadNode.getName());
				
				parseTrace(sb.toString(),depth);
			}
			// Reinstating into another tree would splice nodes across messages.
			if (_bestAttemptNodeParent.getRoot() != _parseOrigin.getRoot()) throw new IllegalStateException("cannot reinstate into a node which is not part of the MOM tree being built");
			ComplexNode cn = _bestAttemptNodeParent;
			_restartSnapshot = new int[_bestAttemptRepeatsSnapshot.length];
			_restartSnapshot[_bestAttemptRepeatsSnapshot.length-1] = _bestAttemptIndex;
			/*
			 * Walk up through the ancestors, removing children added since the snapshot
			 * and recording the definition index at each level for the restart
			 */
			for (int i = _bestAttemptRepeatsSnapshot.length-1; i >= 0; i--) {
				for (int j = cn._childCount-1; j >= 0; j--) {
					// Repetitions above the snapshot count were added after the best attempt and
					// are removed, highest index first so indices stay valid.
					for (int k = cn.cnsGetRepeatCount(j)-1; k >= _bestAttemptRepeatsSnapshot[i][j]; k--) {
						cn.cnsRemoveChildNode(j,k);
					}
				}
				if (i > 0)
					_restartSnapshot[i-1] = cn._myDefinitionIndex;
				cn = cn._parent;
			}
			_bestAttemptNodeParent.cnsAppendChildNode(_bestAttemptIndex, bestAttempt);

			// remove any structure exceptions before an attempt to process it again
			_bestAttemptNodeParent.nodeRemoveExceptions(StructureException.RevealStructureExceptions);

			currentPos = _bestAttemptOffset;
			_rmc.setPosition(currentPos);

			// The saved stack replaces the live one so each level replays from its state at the
			// best attempt.
			_states = _bestAttemptStates;
			_bestAttemptStates = new ParseStateStack();

			clearFailedUncertain();		// clear them all - including those attempted since
			// After the 100th restart the parse stops recording best attempts so it cannot loop
			// forever.
			if (++_noOfRestarts == 100) {
				_failFast = true;		// stop recording 'best restarts' - going on for ages
			}
			// unwind so that parsing continues from the reinstated position
			throw new ParseRestart();
		}
	}
	
	/**
	 * Restarts the parse from the beginning: all children of the origin are removed,
	 * the message content is reset to the origin's payload and the state stack is cleared.
	 */
	final void restartFromBeginning() throws ParseRestart {
		if (_parseTraceEnabled) parseTrace("Restarting from beginning", 0);
		if (_parseOrigin instanceof ComplexNode) {
			ComplexNode cn = (ComplexNode) _parseOrigin;
			// remove all previous attempts made
			for (int i = 0; i < cn._childCount; i++) {
				cn.cnsRemoveAllRepetitions(i);
			}
		}
		_rmc.setPosition(_parseOrigin._payloadStart);
		_rmc.setStart(_parseOrigin._payloadStart);
		// A payload end of -1 means the payload runs to the end of the content.
		_rmc.setLimit((_parseOrigin._payloadEnd == MomNode.UNKNOWN_END) ? _rmc._size : _parseOrigin._payloadEnd);
		
		// throw the parse stack away completely so that a good replay is done at each level
		_states.clear();
		
		// Thrown so callers unwind to the root and parse again from the reset position.
		throw new ParseRestart();
	}
	
	/**
	 * Forgets any recorded best failed attempt.
	 */
	final void clearFailedUncertain() {
		_bestAttemptOffset = -1;
		_bestAttemptNode = null;
		_bestAttemptNodeParent = null;		
	}

	/**
	 * Copies the current parse states into _bestAttemptStates, keeping their order.
	 */
	public void recordParseStateStack() {
		_bestAttemptStates = new ParseStateStack();
		for (IParseState s : _states) {
			// Each state is copied so later pushes and pops on the live stack do not change the
			// saved one.
			IParseState copy = s.copyConstruct();
			_bestAttemptStates.addLast(copy);
		}
	}
	
	/**
	 * A Throwable rather than an Exception so ordinary catch blocks do not swallow the restart.
	 */
	static class ParseRestart extends Throwable {
		
	}
	public static class IllegalParseStateException extends IllegalStateException {
		public IllegalParseStateException(String s) {
			super(s);
		}
	}
}
