/*
 * Base for numeric converters. External values go back to the transformer unchanged, while the
 * other direction delegates to convertNumeric and wraps any exception in a DataException with the
 * same message.
 */
package com.zenvavio.transformer.externalobjects.socs;

import com.zenvavio.transformer.mom.DataException;

public abstract class NumericBOT<T,E> extends SOCImplementingTBean<T,E>
{
    public NumericBOT()
    {
        
    }

    public Object transformerFromExternalObject(E externalObject) throws DataException {
        return externalObject;
    }

    public E externalObjectFromTransformer(T transformerObject) throws DataException {
        try
        {
            return convertNumeric(transformerObject);
        }
        catch (Exception ex)
        {
            throw new DataException(ex.getMessage());
        }
    }
    
    protected  abstract E convertNumeric(T transformerObject);

}
