package com.zenvavio.transformer.tbeans.cobol.parsers;

/** 
 * Implemented by parsers that can report the maximum width of the data they handle.
 */
public interface KnowsMaxWidth
{

    /**
     * See description for {@link com.zenvavio.transformer.dad.FieldDefinition#getWidth}
     */
    public int getMaxWidth();

}
