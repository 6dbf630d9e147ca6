/*
 * Names the kinds of structural rule that a StructureException can report as broken.
 */
package com.zenvavio.transformer.mom;

public enum StructureExceptionType
{
    TOO_FEW_CHILDREN,
    TOO_MANY_CHILDREN,
    DUPLICATE_CHILD,
    MISSING_MANDATORY,
    SELECTED_TWO_CHOICES,
    NO_CHOICE_SELECTED,
    PROHIBITED,
    MISSING_PREVIOUS_CHILDREN,
    DUPLICATE_ID,
    UNKNOWN_ID

}
