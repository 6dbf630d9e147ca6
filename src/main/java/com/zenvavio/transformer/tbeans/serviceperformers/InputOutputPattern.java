/*
 * Holds an immutable pair of input and output cardinalities for a service. makeInputOutputPattern
 * derives the pair from a NamedActionSet's definitions. The static setters and getters keep one
 * pattern in a RuntimeContext, under this class's name as the key. getInputOutputPattern returns
 * null when nothing is stored, while the static cardinality getters throw IllegalStateException.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.NamedActionSet;

public class InputOutputPattern {
	/**
	 * The key is the fully qualified class name, so each context holds one pattern under it.
	 */
	public static final String RUNTIME_CONTEXT_KEY = InputOutputPattern.class.getName();
	
	public enum Cardinality {
		ZERO,
		ONE,
		MANY;
	}
	
	public static final Cardinality ZERO = Cardinality.ZERO;
	public static final Cardinality ONE = Cardinality.ONE;
	public static final Cardinality MANY = Cardinality.MANY;
	
	/**
	 * Shared instance; fields are final, so it can be reused freely.
	 */
	public static final InputOutputPattern ONE_TO_ONE = new InputOutputPattern(ONE, ONE);

	private final Cardinality _input;
	
	private final Cardinality _output;
	
	public InputOutputPattern(final Cardinality input, final Cardinality output) {
		_input = input;
		_output = output;
	}
	
	/**
	 * Zero definitions give ZERO and more than one give MANY. A single definition gives MANY if it
	 * repeats, else ONE. For example, two non-repeating inputs and one repeating output give MANY
	 * to MANY.
	 */
	public static InputOutputPattern makeInputOutputPattern(final NamedActionSet nas) {
		int inDefCount = nas.getInputDefinitionCount();
		final Cardinality input =  inDefCount == 0 ? ZERO
		                     		 : inDefCount > 1  ? MANY
		                     		 : nas.getInputDefinition(0).getRepeating() ? MANY
		                    		 : ONE;
		int outDefCount = nas.getOutputDefinitionCount();
		final Cardinality output = outDefCount == 0 ? ZERO
				                   : outDefCount > 1  ? MANY
			                       : nas.getOutputDefinition(0).getRepeating() ? MANY
		                           : ONE;
		return new InputOutputPattern(input, output);		
	}

	public Cardinality getInputCardinality() {
		return _input;
	}
	
	public Cardinality getOutputCardinality() {
		return _output;
	}
	
	public static void setInputOutputPattern(final RuntimeContext context, final InputOutputPattern iop) {
		context.putUserObject(RUNTIME_CONTEXT_KEY, iop);
	}
	
	public static InputOutputPattern getInputOutputPattern(final RuntimeContext context) {
		// Returns null when nothing is stored; the cast fails if another kind of object sits under
		// this key.
		return (InputOutputPattern)context.getUserObject(RUNTIME_CONTEXT_KEY);
	}
	
	public static void setInputOutputPattern(final RuntimeContext context, final Cardinality input, final Cardinality output) {
		final InputOutputPattern iop = new InputOutputPattern(input, output);
		setInputOutputPattern(context, iop);
	}
	
	public static Cardinality getInputCardinality(final RuntimeContext context) {
		final InputOutputPattern iop = getInputOutputPatternOrThrow(context);
		return iop.getInputCardinality();
	}
	
	public static Cardinality getOutputCardinality(final RuntimeContext context) {
		final InputOutputPattern iop = getInputOutputPatternOrThrow(context);
		return iop.getOutputCardinality();		
	}

	/**
	 * Shared by both static cardinality getters, so they fail the same way when no pattern was
	 * set.
	 */
	private static InputOutputPattern getInputOutputPatternOrThrow(final RuntimeContext context) {
		final InputOutputPattern iop = getInputOutputPattern(context);
		if (iop == null)
			throw new IllegalStateException("No InputOutputPattern in RuntimeContext");
		return iop;
	}

}
