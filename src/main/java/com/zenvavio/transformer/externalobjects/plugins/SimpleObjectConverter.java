package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.mom.DataException;

/**
 * Generic converter between Java transformer types and external objects.
 *
 * SimpleObjectConverter uses generics as follows:<br/>
 *     Class of Transformer Object:  T<br/>
 *     Class of External Object: E<br/>
 *
 *
 */
public interface SimpleObjectConverter<T, E> {
    /**
     * Convert an external simple object to a java object usable by the transformer.
     *
     * @param externalObject  object to convert
     * @return Java object usable by the transformer
     * @throws DataException if the conversion fails.
     */
    public abstract Object transformerFromExternalObject(E externalObject) throws DataException;

    /**
     * Convert from a transformer object to an external simple object.
     *
     * @param transformerObject the java object to convert from, of type getBotClass().
     * @return the object converted, an object of type getExternalObjectClass().
     * @throws DataException if the conversion fails.
     */
    public abstract E externalObjectFromTransformer(T transformerObject) throws DataException;

    /**
     * @return  the Class of the java object used in the transformer.
     */
    public Class<T> getBotClass();

    /**
     * @return  the Class of the object used by the external object graph.
     */
    public Class<E> getExternalObjectClass();
}
