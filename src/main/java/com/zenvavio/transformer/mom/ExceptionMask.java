/*
 * Decides whether an exception, or an exception class, is hidden. A normal mask hides the listed
 * system categories (PARSE, STRUCTURE, BOT, CONVERTER, UNRECOGNIZED_DATA) and any RulesetException
 * whose ruleset name is listed. An inverse mask hides everything except what is listed.
 * setSystemMasks derives the category flags from the name list once, at construction. The shared
 * constant instances override masks to hide everything, hide nothing, or select by what determined
 * an exception.
 */
package com.zenvavio.transformer.mom;

public class ExceptionMask {
	/**
	 * System category names and user ruleset names together, matched exactly and case-sensitively.
	 */
	String[] _rulesetNames;
	boolean _maskAllUserRulesets;
	boolean _maskParse;
	boolean _maskStructure;
	boolean _maskBot;
	boolean _maskConverter;
	boolean _maskUnrecognized;
	/**
	 * When true, the listed names become the only things revealed rather than the things hidden.
	 */
	boolean _inverse; // internal use only: don't allow this to be set remotely //

	/**
	 * Leaves every flag false and the name list null, so the unoverridden masks(MomNodeException)
	 * returns false for every exception; the anonymous constants override masks anyway.
	 */
	protected ExceptionMask() {
	}

	private ExceptionMask(boolean maskAllUserRulesets, String[] rulesetNames) {
		_maskAllUserRulesets = maskAllUserRulesets;
		_rulesetNames = rulesetNames;
		_inverse = false;
		// Must run after _inverse and _rulesetNames are set, because the category flags are
		// derived from both.
		setSystemMasks(this);
	}

	public static ExceptionMask  makeMask(String[] rulesetNames) {
		return new ExceptionMask(false, rulesetNames);
	}

	public static ExceptionMask makeMask(boolean maskAllUserRulesets, String[] rulesetNames) {
		return new ExceptionMask(maskAllUserRulesets, rulesetNames);
	}

	/**
	 * A null list gives MaskEverything, since nothing is listed to reveal; e.g.
	 * {"PARSE","MyRules"} hides all but parse exceptions and RulesetExceptions from the ruleset
	 * "MyRules".
	 */
	public static ExceptionMask makeInverseMask(String[] unmaskedRulesetNames) {
		if (unmaskedRulesetNames == null) {
			return MaskEverything;
		}
		ExceptionMask mask = new ExceptionMask();
		mask._maskAllUserRulesets = false;
		mask._rulesetNames = unmaskedRulesetNames;
		mask._inverse = true;
		setSystemMasks(mask);
		return mask;
	}

	/**
	 * Each category flag starts at _inverse and flips if its name is listed; e.g. an inverse mask
	 * with {"BOT"} sets all category flags true except _maskBot. Other names are left for the
	 * ruleset check in masks. A null element throws NullPointerException.
	 */
	private static void setSystemMasks(ExceptionMask mask) {
		mask._maskParse = mask._inverse;
		mask._maskStructure = mask._inverse;
		mask._maskBot = mask._inverse;
		mask._maskConverter = mask._inverse;
		mask._maskUnrecognized = mask._inverse;
		if (mask._rulesetNames != null) {
			for (int ii = 0; ii < mask._rulesetNames.length; ++ii) {
				if (mask._rulesetNames[ii].equals("PARSE")) {
					mask._maskParse = !mask._inverse;
				} else if (mask._rulesetNames[ii].equals("STRUCTURE")) {
					mask._maskStructure = !mask._inverse;
				} else if (mask._rulesetNames[ii].equals("BOT")) {
					mask._maskBot = !mask._inverse;
				} else if (mask._rulesetNames[ii].equals("CONVERTER")) {
					mask._maskConverter = !mask._inverse;
				} else if (mask._rulesetNames[ii].equals("UNRECOGNIZED_DATA")) {
					mask._maskUnrecognized = !mask._inverse;
				}
			}
		}
	}

	/**
	 * The first matching family decides the answer. For ruleset exceptions, the all-user flag
	 * wins; otherwise a listed name returns !_inverse and an unlisted one returns _inverse. Other
	 * exception types, and ruleset exceptions when the name list is null, are not masked.
	 */
	public boolean masks(MomNodeException ex) {
		if (ex instanceof ParseException)
			return _maskParse;
		if (ex instanceof StructureException)
			return _maskStructure;
		if (ex instanceof BotConstructionException)
			return _maskBot;
		if (ex instanceof ConverterConstraintException)
			return _maskConverter;
		if (ex instanceof UnrecognizedContentException)
			return _maskUnrecognized;
		if (ex instanceof RulesetException) {
			if (_maskAllUserRulesets)
				return true;
			if (_rulesetNames != null) {
				for (int ii = 0; ii < _rulesetNames.length; ++ii) {
					if (_rulesetNames[ii].equals(ex._rulesetName))
						return !_inverse;
				}
				return _inverse;
			}
		}
		return false;
	}

	/**
	 * The class form cannot see a ruleset name, so ruleset classes answer only by the all-user
	 * flag, which is false for any inverse mask. Any class outside these families throws
	 * IllegalArgumentException.
	 */
	public boolean masks(Class exclass) {
		if (ParseException.class.isAssignableFrom(exclass))
			return _maskParse;
		if (StructureException.class.isAssignableFrom(exclass))
			return _maskStructure;
		if (BotConstructionException.class.isAssignableFrom(exclass))
			return _maskBot;
		if (ConverterConstraintException.class.isAssignableFrom(exclass))
			return _maskConverter;
		if (UnrecognizedContentException.class.isAssignableFrom(exclass))
			return _maskUnrecognized;
		if (RulesetException.class.isAssignableFrom(exclass))
			return _maskAllUserRulesets;
		throw new IllegalArgumentException();
	}

	/**
	 * Shows only the five category flags; the ruleset names and the inverse and all-user flags are
	 * omitted.
	 */
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("Mask parse: " + _maskParse);
		s.append(", ");
		s.append("Mask structure: " + _maskStructure);
		s.append(", ");
		s.append("Mask BOT: " + _maskBot);
		s.append(", ");
		s.append("Mask converter: " + _maskConverter);
		s.append(", ");
		s.append("Mask unrecognized: " + _maskUnrecognized);
		return s.toString();
	}

	public final static ExceptionMask MaskEverything = new ExceptionMask() {
		@Override
		public final boolean masks(MomNodeException ex) {
			return true;
		}

		@Override
		public final boolean masks(Class exclass) {
			return true;
		}
	};

	public final static ExceptionMask MaskNothing = new ExceptionMask() {
		@Override
		public final boolean masks(MomNodeException ex) {
			return false;
		}

		@Override
		public final boolean masks(Class exclass) {
			return false;
		}
	};

	/**
	 * Each of these reveals only exceptions whose matching determinedBy flag is true; the class
	 * form is unsupported because those flags belong to instances.
	 */
	final static ExceptionMask RevealHistoryExceptionsOnly = new ExceptionMask() {
		@Override
		public final boolean masks(MomNodeException ex) {
			return !ex.determinedByHistory();
		}

		@Override
		public final boolean masks(Class c) {
			throw new UnsupportedOperationException();
		}
	};

	final static ExceptionMask RevealContentExceptionsOnly = new ExceptionMask() {
		@Override
		public final boolean masks(MomNodeException ex) {
			return !(ex.determinedByContent());
		}

		@Override
		public final boolean masks(Class c) {
			throw new UnsupportedOperationException();
		}
	};

	final static ExceptionMask RevealDefinitionExceptionsOnly = new ExceptionMask() {
		@Override
		public final boolean masks(MomNodeException ex) {
			return !(ex.determinedByDefinition());
		}

		@Override
		public final boolean masks(Class c) {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Reveals an exception when either its content or its history determined it.
	 */
	final static ExceptionMask RevealContentAndHistoryExceptions = new ExceptionMask() {
		@Override
		public final boolean masks(MomNodeException ex) {
			return !ex.determinedByContent() && !ex.determinedByHistory();
		}

		@Override
		public final boolean masks(Class c) {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Reveals only the five system families and hides every other exception, ruleset exceptions
	 * included.
	 */
	public final static ExceptionMask RevealSystem = new ExceptionMask() {
		@Override
		public final boolean masks(MomNodeException ex) {
			if (!(ex instanceof ParseException) && !(ex instanceof UnrecognizedContentException)
					&& !(ex instanceof BotConstructionException) && !(ex instanceof ConverterConstraintException)
					&& !(ex instanceof StructureException))
				return true;
			return false;
		}

		@Override
		public final boolean masks(Class exclass) {
			if (!ParseException.class.isAssignableFrom(exclass)
					&& !UnrecognizedContentException.class.isAssignableFrom(exclass)
					&& !BotConstructionException.class.isAssignableFrom(exclass)
					&& !ConverterConstraintException.class.isAssignableFrom(exclass)
					&& !StructureException.class.isAssignableFrom(exclass))
				return true;
			return false;
		}
	};
}
