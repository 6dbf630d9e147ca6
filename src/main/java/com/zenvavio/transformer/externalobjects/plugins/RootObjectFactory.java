package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.transformer.mom.MomNode;

/**
 *
 * Mechanism for constructing and resolving the 'root object' of an external object at a Mapped Object Model node.
 */

public interface RootObjectFactory {
    /**
     * Create a new object to be populated for the given node.
     *
     * @param mn the mapped object model node for which to create the root object.
     * @param eom the external object manager.
     * @return the object to populate.
     */
    public Object createObjectToPopulate(MomNode mn, ExternalObjectManager eom);

    /**
     * Resolve the external object from a populated object.
     *
     * @param objectToPopulate the populated object
     * @param mn the mapped object model node of the external object
     * @param eom the external object manager
     * @return the external object
     */
    public Object getExternalFromPopulated(Object objectToPopulate, MomNode mn, ExternalObjectManager eom);

    /**
     * Retrieve the object to populate from an existing object.
     *
     * @param object the existing object
     * @param mn the mapped object model node.
     * @param eom the external object manager.
     * @return the object to populate.
     */
    public Object getObjectToPopulate(Object object, MomNode mn, ExternalObjectManager eom);
}
