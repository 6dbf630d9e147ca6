/*
 * Creates external objects for both root and child nodes. It looks up the class mapped to the
 * MomNode's DadNode through the ExternalObjectManager and calls that class's no-argument
 * constructor. The two subclasses differ only in how they call it: PublicConstructor uses
 * Class.newInstance, while NonPublicConstructor makes the declared constructor accessible and
 * caches it per class. Objects are populated in place, so no conversion step follows creation.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.transformer.mom.MomNode;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public abstract class ObjectFactoryByConstructor implements RootObjectFactory, ChildObjectFactory {

  /**
   * Stateless shared instance, used by FieldDetailsImpl as the default child factory.
   */
  public final static PublicConstructor PUBLIC_CONSTRUCTOR = new PublicConstructor();

  public final static NonPublicConstructor NON_PUBLIC_CONSTRUCTOR = new NonPublicConstructor();

  // ======= implementation of RootObjectFactory =======

  public Object getExternalObject(Object parent, MomNode momNode, ExternalObjectManager eom) {
    return getObjectForDadNode(momNode.getDadNode(), eom);
  }

  // ======= implementation of ChildObjectFactory =======

  public Object createObjectToPopulate(MomNode momNode, ExternalObjectManager eom) {
    return getObjectForDadNode(momNode.getDadNode(), eom);
  }

  /**
   * The populated object is already the external object, so it is returned unchanged.
   */
  public Object getExternalFromPopulated(Object populatedObject, MomNode momNode, ExternalObjectManager eom) {
    return populatedObject;
  }

  /**
   * Returns the same reference, so an existing object is filled in directly.
   */
  public Object getObjectToPopulate(Object existingObject, MomNode momNode, ExternalObjectManager eom) {
    return existingObject;
  }

  // ======= protected methods =======

  protected Object getObjectForDadNode(DadNode dadNode, ExternalObjectManager eom) {
    Class classToCreate = eom.getClassFromDadNode(dadNode);
    try {
      return createObject(classToCreate);
    } catch (InstantiationException e) {
      throw new IllegalStateException("Instances of " + classToCreate.getName() + " cannot be created by a parameterless public constructor - " + e.getMessage());
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      // Wraps an exception thrown by the constructor itself, rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  protected abstract Object createObject(Class<?> classToCreate) throws InvocationTargetException, InstantiationException, IllegalAccessException;

  // ======= Subclasses =======

  public static class PublicConstructor extends ObjectFactoryByConstructor {

    private PublicConstructor() {
    }

    // ======= implementation of ObjectFactoryByConstructor =======

    protected Object createObject(Class<?> classToCreate) throws InstantiationException, IllegalAccessException {
      // Needs an accessible no-argument constructor; otherwise InstantiationException or
      // IllegalAccessException reach getObjectForDadNode.
      return classToCreate.newInstance();
    }
  }

  public static class NonPublicConstructor extends ObjectFactoryByConstructor {

    private Map<Class<?>, Constructor<?>> _constructorMap;

    private NonPublicConstructor() {
      _constructorMap = new HashMap<Class<?>, Constructor<?>>();
    }

    /**
     * Caches the declared no-argument constructor per class after setAccessible(true), so private
     * constructors work too. It is synchronized because the one shared instance uses a plain
     * HashMap. A class without such a constructor is never cached, so it fails with
     * IllegalStateException on every call.
     */
    private synchronized <T> Constructor<T> getConstructor(Class<T> clazz) {
      Constructor<T> constructor = (Constructor<T>)_constructorMap.get(clazz);
      if (constructor == null) {
        try {
          constructor = clazz.getDeclaredConstructor();
          constructor.setAccessible(true);
          _constructorMap.put(clazz, constructor);
        } catch (NoSuchMethodException ignore) {
          throw new IllegalStateException("Instances of " + clazz.getName() + " cannot be created by a parameterless constructor");
        }
      }
      return constructor;
    }

    // ======= implementation of ObjectFactoryByConstructor =======

    protected Object createObject(Class<?> classToCreate) throws
        InvocationTargetException, InstantiationException,
        IllegalAccessException {
      return getConstructor(classToCreate).newInstance();
    }
  }
}
