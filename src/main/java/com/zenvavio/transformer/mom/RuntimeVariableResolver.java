package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.PathSpecification;

/**
 * Position specifiers are negative so that they can never collide with a real repetition index,
 * which is zero or greater.
 */
public interface RuntimeVariableResolver
{
    /**
     * as used for selecting marked elements or extracting strings from
     * elements.
     **/
    public final static int POS_NODESET = -1;
    /**
     * as used in a repeat count expression.
     **/
    public final static int POS_REPEAT_COUNT = -2;
    /**
     * as used in an INT-TOKENIZED variable, indicates that the result will
     * be a group - i.e. will be "inserted" in place of the variable.
     **/
    public final static int POS_VARIABLE = -3;
    /**
     * as used in a capture
     **/
    public final static int POS_ABSOLUTE_PATH = -4;
    /**
     * as used in a FromNode, indicates that the repetition should be
     * the LAST repetition already in existence.
     **/
    public final static int POS_LAST = -5;
    /**
     * as used in a FromNode, indicates that the repetition should be
     * a NEW repetition.
     **/
    public final static int POS_NEW = -6;
    /**
     * as used in a FromNode, indicates that if a repetition matching
     * the markers is found, then use that, but if not, no need
     * to make a new one - there's an implicit ALGORITHM_IF marking.
     **/
    public final static int POS_UNKNOWN = -7;
    /**
     * As used in a FromNode. Indicates that the element which this
     * represents as a placeholder should not be included in the
     * current processing, although it may influence the program
     * flow as it if were a marked element.
     */
    public final static int POS_PLACEHOLDER = -8;
    /**
     * As used in a FromNode, represents an "omitted" node. should not be placed
     * in the parent node, but which influences program flow by being nevertheless
     * "marked"
     */
    public final static int POS_OMITTED = -9;
    /**
     * As used in a FromNode, represents an node which is known to be "omitted".
     * should not be placed in the parent node, and which does not
     * influences program flow by being nevertheless "marked"
     */
    public final static int POS_SHOULD_BE_OMITTED = -10;
    
    
    /**
     * As used in BULK_MOVE operations
     */
    public final static int POS_ALL = -21;
    
    /**
     * As used in several XPath-related operations
     */
    public final static int POS_ANY = -31;
    /**
     * As used in XPath predicates
     */
    public final static int POS_COMPARISON = -32;
    /**
     * As used in XPath predicates
     */
    public final static int POS_PRESENT = -33;
    /**
     * As used in XPath predicates
     */
    public final static int POS_NEED_REGISTER = -31;
    
    /**
     * Tells whether a position specifier picks one exact repetition, any one that matches, or all
     * of them.
     */
    public enum PositionSpecifierSemantics
    {
        EXACT, ANY_ONE, ALL;
        
        /**
         * Only POS_ALL, POS_ANY, POS_COMPARISON and POS_PRESENT (and the equal POS_NEED_REGISTER)
         * change the result. Every other value, including any index of zero or more, gives EXACT.
         */
        public static PositionSpecifierSemantics semanticsFor(int posSpecifier)
        {
            switch(posSpecifier)
            {
                case POS_ALL:  return ALL;
                case POS_ANY:  
                case POS_COMPARISON:
                case POS_PRESENT: return ANY_ONE;
                default: return EXACT;
            }
        }
    }
    
    /**
     * Repetition values are looked up by variable name; setRepetitionValue stores one for later
     * getRepetitionValue calls.
     */
    public int getRepetitionValue(String name);
    public void setRepetitionValue(String name, int value);
    public int getIntValue(PathSpecification ps);
    public AbstractMomPath getMomPath(PathSpecification ps);
}
