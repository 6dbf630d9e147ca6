package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.transformer.mom.MomNode;

/**
 * Creates a Java object for a child of a Java Object. Note that
 * a child of a complex Java Type can be a Collection, Array, Java well-behaved type,
 * or a complex type.   This interface is defined to create the Java Object for the
 * child <i>if the corresponding field, collection, etc. was null</i>.
 * (If the corresponding child was not null, it would be retrieved by
 * an appropriate Getter instead).  The Child Object Factory is provided
 * by the field details.
 */
public interface ChildObjectFactory {
  /**
   * Called only when the parent's field is null; childExistingMom supplies the data for choosing
   * or building the object.
   */
  public Object getExternalObject(
			Object parentObj, MomNode childExistingMom, ExternalObjectManager eom);
}
