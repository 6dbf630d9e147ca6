package com.zenvavio.transformer.mom;

import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

/**
 * A TypeException occurs when an attempt to create a MomNode with a type
 * derived from, but not the same as, the DAD type specified for that
 * particular node.
 **/
public class TypeException extends MomNodeException
{

    public TypeException(SchemaValidityFailure svf)
    {
        // The schema failure message becomes the text of this exception, under the "SUBSTITUTION"
        // category.
        super("SUBSTITUTION", svf.getMessage());
    }
    /**
     * Only the definition decides a type failure, not history or content.
     */
    protected boolean determinedByHistory() { return false; }
    protected boolean determinedByContent() { return false; }
    protected boolean determinedByDefinition() { return true; }

}
