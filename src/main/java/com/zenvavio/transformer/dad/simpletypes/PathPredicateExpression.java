/*
 * Holds one predicate expression, which is an operator with one or two operands. When it is built,
 * it checks that the operand kinds fit the operator, and it evaluates EQUALS and NOT_EQUALS
 * comparisons. The constructor classifies each operand into an OperandType by its runtime class.
 * Callers read getOperandType to pick the matching typed getter, then pass resolved values to
 * evaluateComparison. The nested Operator enum maps between symbols and constants.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.PathSpecification;

/**
 * A compare expression occurs inside the square brackets of a predicate, for example:
 * "@attribute1 = 'xyx'"
 * Can be a compare operation or a bare path, for a 'present' test.
 * <p/>
 */
public class PathPredicateExpression {
    /**
     * Shared with PathTokens, so both size their operand arrays alike; with {0, 1} each array has
     * two slots and the constructor loop visits both.
     */
    public static final int[] OPERAND_NUMS = PathTokens.OPERAND_NUMS;


    public enum OperandType {
        QUOTED,
        RELATIVE_PATH,
        ABSOLUTE_PATH
    }

    Operator _operator;

    /**
     * Parallel to _operandType: slot i there records the kind of _operand[i], or stays null when
     * the operand is null or of another class.
     */
    Object[] _operand = new Object[OPERAND_NUMS.length];
    OperandType[] _operandType = new OperandType[OPERAND_NUMS.length];

    public PathPredicateExpression(Operator operator, Object operand1, Object operand2) {
        _operator = operator;
        _operand[0] = operand1;
        _operand[1] = operand2;
        for (int i : OPERAND_NUMS) {
            // For example, operands "xyz" and a RelativePathSpecification give the types QUOTED
            // and RELATIVE_PATH.
            if (_operand[i] instanceof String)
                _operandType[i] = OperandType.QUOTED;
             else if (_operand[i] instanceof RelativePathSpecification)
                _operandType[i] = OperandType.RELATIVE_PATH;
             else if (_operand[i] instanceof PathSpecification) {
                _operandType[i] = OperandType.ABSOLUTE_PATH;
            }
        }
        // Check for incorrect combinations of operator and operandType
        if (_operator == null) {
            throw new IllegalArgumentException("Operator cannot be null");
        } else if (_operator == Operator.PRESENT) {
            // PRESENT is an existence test, so it takes exactly one relative-path operand and
            // rejects any second operand.
            if (_operandType[0] != OperandType.RELATIVE_PATH || operand2 != null)
                throw new IllegalArgumentException("PRESENT must have one operand which is a relative path");
        } else if (_operator ==Operator.INT_VALUE) {
            // INT_VALUE likewise takes a single operand, but it must be an absolute
            // PathSpecification.
            if (_operandType[0] != OperandType.ABSOLUTE_PATH || operand2 != null)
                throw new IllegalArgumentException("INT_VALUE must have one operand which is an absolute path");
        } else {
            // EQUALS and NOT_EQUALS need both operands of a recognised kind, so a null or
            // unclassified operand fails here.
            if (_operandType[0] == null || _operandType[1] == null)
                throw new IllegalArgumentException("Comparison must have two operands");
        }
    }

    public OperandType getOperandType(int operandNum) {

        // Valid indices are 0 and 1; a null result means that operand was absent or of an
        // unrecognised class.
        return _operandType[operandNum];
    }

    public RelativePathSpecification getRelativePathSpecificationOperand(int operandNum) {

        // The getters cast blindly, so a mismatched kind throws ClassCastException; check
        // getOperandType first.
        return (RelativePathSpecification) _operand[operandNum];
    }

    public String getLiteralOperand(int operandNum) {
        return (String) _operand[operandNum];
    }

    public PathSpecification getPathSpecificationOperand(int operandNum) {
        return (PathSpecification) _operand[operandNum];
    }

    public Operator getOperator() {
        return _operator;
    }

    public static enum Operator {
        EQUALS,
        NOT_EQUALS,
        PRESENT,
        INT_VALUE;


       /**
        * INT_VALUE has no symbol and yields null; a null argument makes the switch throw
        * NullPointerException.
        */
       public static String fromOperator(Operator operator) {
            switch (operator) {
                case EQUALS:
                    return "=";
                case NOT_EQUALS:
                    return "<>";
                case PRESENT:
                    return "PRESENT";
                default:
                    return null;
            }
        }

        /**
         * Symbols are matched case-sensitively and words case-insensitively, so "ne", "!=" and
         * "<>" all give NOT_EQUALS; INT_VALUE has no string form, and unknown text gives null.
         */
        static Operator fromString(String operatorString) {

            if ("EQ".equalsIgnoreCase(operatorString) || "=".equals(operatorString))
                return EQUALS;
            else if ("NE".equalsIgnoreCase(operatorString) || "!=".equals(operatorString) || "<>".equals(operatorString))
                return NOT_EQUALS;
            else if ("PRESENT".equalsIgnoreCase(operatorString))
                return PRESENT;
            else
                return null;
        }
    }


    /**
     * Applies the comparison operator to two values
     * @param left the first value
     * @param right the second value
     * @return the result of the comparison
     */
    public boolean evaluateComparison(Object left, Object right) {

        // PRESENT and INT_VALUE pass construction but cannot be evaluated here.
        switch (_operator) {
            case EQUALS:
                return objectsAreEqual(left, right);
            case NOT_EQUALS:
                return !objectsAreEqual(left, right);
            default:
                throw new IllegalStateException("Unexpected operator " + _operator);
        }
    }

    /**
     * Null matches only null; otherwise the left value's equals decides, so the String "1" and the
     * Integer 1 compare unequal.
     */
    private static boolean objectsAreEqual(Object left, Object right) {
        if (left == null)
            return right == null;
        else
            return left.equals(right);
    }
}
