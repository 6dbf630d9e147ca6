package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.externalobjects.ExternalObjectManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers fields from non-private, non-abstract get/is/set methods, plus removeAll...s/add...
 * pairs for collections. Fields already known for the superclass are skipped.
 */
public class NonPrivateSetAndGetWithCollectionsFieldDiscoverer implements FieldDiscoverer {

  private static final Logger LOGGER = LoggerFactory.getLogger(NonPrivateSetAndGetWithCollectionsFieldDiscoverer.class);

  // instance fields
  private final boolean fieldNamesStartWithLowerCase;
  private final boolean discoverIfNoSetter;

  public NonPrivateSetAndGetWithCollectionsFieldDiscoverer(boolean fieldNamesStartWithLowerCase, boolean discoverIfNoSetter) {
    this.fieldNamesStartWithLowerCase = fieldNamesStartWithLowerCase;
    this.discoverIfNoSetter = discoverIfNoSetter;
  }

  // ======= Implementation of FieldDiscoverer =======

  public List<FieldDetails> discoverFields(Class clazz, ExternalObjectManager eom) {
    List<FieldDetails> l = new ArrayList<FieldDetails>();

    // Insertion order is kept so the fields are returned in the order the getters were found.
    Map<String, Method> getters = new LinkedHashMap<String, Method>();
    Map<String, Method> setters = new HashMap<String, Method>();
    Map<String, Method> initializers = new HashMap<String,Method>();
    Map<String,Method> adders = new HashMap<String, Method>();

    // Declared methods are walked first so that, when two return types are equal, the method from
    // this class wins in the update maps.
    walkMethods(clazz, getters, setters, initializers, adders, clazz.getDeclaredMethods());

    // also include inherited public methods
    walkMethods(clazz, getters, setters, initializers, adders, clazz.getMethods());

    for (Map.Entry<String, Method> entry : getters.entrySet()) {
      String fieldName = entry.getKey();

      // Only the direct superclass is asked; a field it already describes is left to it, so no
      // field is described twice.
      Class superClass = clazz.getSuperclass();
      if (superClass != null) {
        if (eom.getFieldDetails(superClass, fieldName) != null) {
          // if the field comes from a superclass, we're done
          continue;
        }
      }

      Method getter = entry.getValue();
      Method setter = setters.get(fieldName);
      // Non-collection setters must take exactly the getter's class, and that class must not be
      // ignored by the manager.
      if (setter != null && checkSetGetType(eom, clazz, getter, setter)) {
        // Lets non-public setters be called.
        setter.setAccessible(true);
        l.add(makeSimpleFieldDetailsByMethod(clazz, fieldName, getter, setter));
      } else {
        // no typical set methods found
        if (Collection.class.isAssignableFrom(getReturnClass(clazz, getter))) {
          Class<?> fieldClass = getReturnCollectionType(clazz, getter);
          Method initializer = initializers.get(fieldName);
          Method adder = adders.get(fieldName);

          // Element-wise population needs removeAll<Name>s() to clear, add<Name>(x) to add each
          // element, and an element type that the adder's parameter matches, either equal or
          // mapped to the same bot.
          if (initializer != null && adder != null && fieldClass != null && classesMeanSameInTransformer(eom, fieldClass, getParameterClass(clazz, adder))) {
            l.add(new FieldDetailsImpl(fieldName, fieldClass, true,
                new CollectionGetterByMethod(getter),
                new CollectionSetterFromElementsByMethod(initializer, adder),
                ObjectFactoryByConstructor.NON_PUBLIC_CONSTRUCTOR));
          } else {
            // No known way to add/remove individual elements of the collection
            // so see whether we can setCollection
            if (setter != null) {
              // check through all known Collection implementation and see
              // whether setter can accept one of them
              // currently only check for ArrayList and HashSet

              Class<?> parameterClass =  getParameterClass(clazz, setter);

              // The setter must take a Collection whose element type matches the getter's element
              // type.
              if (Collection.class.isAssignableFrom(parameterClass) && fieldClass != null && classesMeanSameInTransformer(eom, fieldClass, getParameterCollectionType(clazz, setter))) {
                boolean knownCollectionType = false;
                boolean collectionIsSet = false;

                // The setter must accept an ArrayList or a HashSet, because only those two can be
                // built to pass to it. ArrayList is tried first, so a Collection parameter is
                // given a list.
                if (parameterClass.isAssignableFrom(ArrayList.class)) {
                  knownCollectionType = true;
                } else if (parameterClass.isAssignableFrom(HashSet.class)) {
                  knownCollectionType = true;
                  collectionIsSet = true;
                }

                if (knownCollectionType) {
                  l.add(new FieldDetailsImpl(fieldName, fieldClass, true,
                      new CollectionGetterByMethod(getter),
                      new CollectionSetterFromCollectionByMethod(setter, collectionIsSet),
                      ObjectFactoryByConstructor.NON_PUBLIC_CONSTRUCTOR));
                }   // else no discoverable ways to add items of a collection, so probably not currently transformable
              }
              } else {
              // no setter found for collection, but may still be created through use of factory methods and then have items added
              if (discoverIfNoSetter) {
                // A getter-only collection is still described, with no setter and no factory, so
                // callers must handle nulls here.
                l.add(new FieldDetailsImpl(fieldName, fieldClass, true,
                    new CollectionGetterByMethod(getter), null, null));
              }
            }
          }
        } else {
          // if the field is not populated through a collection it is treated as a simple field
          if (discoverIfNoSetter) {
            // A read-only simple field. The setter is built around a null method, so calling it
            // would fail.
            l.add(makeSimpleFieldDetailsByMethod(clazz, fieldName, getter, null));
          }
        }
      }
    }

    return l;
  }

  // ======= Private methods =======

  private boolean classesMeanSameInTransformer(ExternalObjectManager eom, Class<?> clazz1, Class<?> clazz2) {
    // Two classes count as the same if they are equal or map to the same non-null bot.
    return clazz1.equals(clazz2) || eom.getBotForExternalClass(clazz1) != null && eom.getBotForExternalClass(clazz1).equals(eom.getBotForExternalClass(clazz2));
  }

  /**
   * The reluctant group 2 leaves a trailing "s" to group 3. For example, "getItems" gives prefix
   * "get", name "Item", suffix "s". A name with no prefix matches with group 1 null.
   */
  static final Pattern METHOD_NAME_PATTERN = Pattern.compile("(is|get|set|add|removeAll)?(.+?)(s)?");

  // if fieldNamesStartWithLowerCase is set, the String matched to Group 2 is made to start with lower-case

  private void walkMethods(Class<?> clazz, Map<String, Method> getters, Map<String, Method> setters, Map<String, Method> initializers, Map<String,Method> adders, Method[] methods) {
    for (Method m : methods) {
      Matcher matcher = METHOD_NAME_PATTERN.matcher(m.getName());

      // Private and abstract methods are never treated as accessors.
      if ((m.getModifiers() & Modifier.PRIVATE) == 0 && (m.getModifiers() & Modifier.ABSTRACT) == 0) {
        // method is not private or abstract
        if (matcher.matches()) {
          String prefix = matcher.group(1);
          String fieldName = matcher.group(2);
          if (fieldNamesStartWithLowerCase) {
            // For example, "Item" becomes "item". Group 2 is never empty, so substring(0, 1) is
            // safe.
            fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
          }

          String suffix = matcher.group(3);

          int paramCount = m.getParameterTypes().length;

          if ("get".equals(prefix) && paramCount == 0) {
            // For a non-collection the "s" belongs to the name, so getStatus keeps "Status". For a
            // collection it marks the plural, so getItems maps to "Item", the same key as addItem
            // and removeAllItems.
            if ("s".equals(suffix) && !Collection.class.isAssignableFrom(getReturnClass(clazz,m))) {
              // Collections can go straight to "s"
              fieldName += suffix;
            }
            updateGetterMap(clazz, getters, fieldName, m);
          } else if ("is".equals(prefix) && paramCount == 0) {
            if ("s".equals(suffix)) {
              fieldName += suffix;
            }
            updateGetterMap(clazz, getters, fieldName, m);
          } else if ((null == prefix) && (paramCount == 0) && boolean.class.equals(m.getReturnType())) {
            // boolean accessor without a prefix: use the name with its first letter made upper case
            int len = fieldName.length();
            StringBuilder sb = new StringBuilder(len);
            sb.append(Character.toUpperCase(fieldName.charAt(0)));
            if (len > 1) {
              sb.append(fieldName.substring(1, len));
            }
            updateGetterMap(clazz, getters, sb.toString(), m);
          } else if ("set".equals(prefix) && paramCount == 1) {
            if ("s".equals(suffix) && !Collection.class.isAssignableFrom(getParameterClass(clazz, m))) {
              // Collections can go straight to "s"
              fieldName += suffix;
            }
            updateSetterMap(clazz, setters, fieldName, m);
          } else if ("removeAll".equals(prefix) && "s".equals(suffix) && paramCount == 0) {
            initializers.put(fieldName, m);
          } else if ("add".equals(prefix) && paramCount == 1 && !"s".equals(suffix) && !Collection.class.isAssignableFrom(getParameterClass(clazz, m))) {
            // The setter rules also decide clashes between adders.
            updateSetterMap(clazz, adders, fieldName, m);
          }
        }
      }
    }
  }

  private void updateGetterMap(Class<?> clazz, Map<String, Method> getters, String fieldName, Method m) {
    Class<?> returnClass = getReturnClass(clazz, m);

    // Getters returning Object, or returning a raw or unresolved collection, are ignored.
    if (!Object.class.equals(returnClass) &&
        !(Collection.class.isAssignableFrom(returnClass) && getReturnCollectionType(clazz, m) == null)) {
      // Is there a previous method for this field
      Method existing = getters.get(fieldName);
      if (existing == null) {
        getters.put(fieldName, m);
      } else {
        // resolve a clash with the previous method, failing if the two are incompatible
        Class<?> existingReturnClass = getReturnClass(clazz, existing);
        // For equal types, the method from the class itself replaces an inherited one; otherwise
        // the first one found stays.
        if (existingReturnClass.equals(returnClass)) {
          // then prefer the one declared in this class
          if (m.getDeclaringClass().equals(clazz)) {
            getters.put(fieldName, m);
          }
        } else if (existingReturnClass.isAssignableFrom(returnClass)) {
          // the new method is more specific so make that the field class
          getters.put(fieldName, m);
        } else if (returnClass.isAssignableFrom(existingReturnClass)) {
          // existing is more specific so leave old field class
        } else {
          // When getX and getXs clash, the plural method moves to the key with "s" added. For
          // example, "Item" plus getItems gives a second key "Items".
          if (m.getName().equals(existing.getName() + "s")) {
            getters.put(fieldName + "s", m);
          } else if (existing.getName().equals(m.getName() + "s")) {
            // existing method is plural and new is not, so move existing to the plural name
            getters.put(fieldName + "s", existing);
            getters.put(fieldName, m);
          } else {
            // Two unrelated getter types under one name cannot be resolved, so discovery stops for
            // the whole class.
            throw new IllegalStateException(MessageFormat.format("Incompatible methods with same field name and zero parameters\n{0}\n{1}", m, existing));
          }
        }
      }
    }
  }

  /**
   * Same clash rules as for getters, except that an unresolved overload is logged and dropped
   * instead of thrown.
   */
  private void updateSetterMap(Class<?> clazz, Map<String, Method> setters, String fieldName, Method m) {
    // Is there a previous method for this field
    Method existing = setters.get(fieldName);
    if (existing == null) {
      setters.put(fieldName, m);
    } else {
      // is there incompatibility between previous? If so, log and ignore
      Class<?> existingParamClass = getParameterClass(clazz, existing);
      Class<?> newParamClass = getParameterClass(clazz, m);
      if (existingParamClass.equals(newParamClass)) {
        // then prefer the one declared in this class
        if (m.getDeclaringClass().equals(clazz)) {
          setters.put(fieldName, m);
        }
      } else if (existingParamClass.isAssignableFrom(newParamClass)) {
        // the new one is more specific so prefer that
        setters.put(fieldName, m);
      } else if (newParamClass.isAssignableFrom(existingParamClass)) {
        // existing is more specific so keep existing
      } else {
        // does this look like a plural?
        if (m.getName().equals(existing.getName() + "s")) {
          setters.put(fieldName + "s", m);
        } else if (existing.getName().equals(m.getName() + "s")) {
          // existing method is plural and new is not, so move existing to the plural name
          setters.put(fieldName + "s", existing);
          setters.put(fieldName, m);
        } else {
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn(MessageFormat.format("overloaded set method is being ignored\n{0}", m));
          }
        }
      }
    }
  }

  private static boolean checkSetGetType(ExternalObjectManager eom, Class<?> classUnderConsideration, Method getter, Method setter) {
    Class<?> returnClass = getReturnClass(classUnderConsideration, getter);
    Class<?> parameterClass = getParameterClass(classUnderConsideration, setter);

    // Collection setters are never matched here; the collection branch deals with them.
    if (Collection.class.isAssignableFrom(parameterClass)) {
      return false;
    }

    // Types must be exactly equal, so a setter taking a supertype of the getter's type is
    // rejected.
    if (returnClass.equals(parameterClass)) {
      if (eom.ignoreFieldOfClass(returnClass)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("appears that set/get accessor pair have data type definition with no Translator equivalent ({0})\n{1}\n{2}", returnClass.getName(), getter, setter));
        }

        return false;
      } else {
        return true;
      }
    } else {
      if (LOGGER.isWarnEnabled()) {
        LOGGER.warn(MessageFormat.format("appears that set/get accessor pair have incompatible data type definitions\n{0}\n{1}", getter, setter));
      }
    }

    return false;
  }

  @SuppressWarnings({"unchecked"})
  private static Class<?> getReturnClass(Class classUnderConsideration,Method getter) {
    Class simpleClass = getter.getReturnType();
    Type type = getter.getGenericReturnType();

    return getTypeClass(getter.getDeclaringClass(),classUnderConsideration, simpleClass, type);
  }

  @SuppressWarnings({"unchecked"})
  private static Class<?> getParameterClass(Class classUnderConsideration,Method setter) {
    Class simpleClass = setter.getParameterTypes()[0];
    Type type = setter.getGenericParameterTypes()[0];

    return getTypeClass(setter.getDeclaringClass(),classUnderConsideration, simpleClass, type);
  }

  private static Class<?> getReturnCollectionType(Class<?> classUnderConsideration,Method getter) {
    Type type = getter.getGenericReturnType();
    return getCollectionType(classUnderConsideration, getter, type);
  }

  private static Class<?> getParameterCollectionType(Class<?> classUnderConsideration,Method setter) {
    Type[] types = setter.getGenericParameterTypes();
    if (types.length != 1) {
      throw new IllegalStateException(MessageFormat.format("getParameterCollectionType called when Method does not have one parameter\n{0}", setter));
    }
    return getCollectionType(classUnderConsideration, setter, types[0]);
  }

  /**
   * Returns the single element class of a parameterized collection type, for example String for
   * List<String>. Returns null if the type is raw, has several arguments, or has an argument that
   * cannot be resolved.
   */
  private static Class<?> getCollectionType(Class<?> classUnderConsideration, Method m, Type type) {
    if (type instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) type;
      Type[] actualTypeArguments = pt.getActualTypeArguments();
      if (actualTypeArguments.length == 1) {
        if (actualTypeArguments[0] instanceof Class) {
          return (Class) actualTypeArguments[0];
        } else {
          Class<?> typeClass = getTypeClass(m.getDeclaringClass(),classUnderConsideration, null, actualTypeArguments[0]);
          if (typeClass == null) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(MessageFormat.format("{0}: Collection does not have an actual type argument {1}", m.getName(), actualTypeArguments[0]));
            }
          }
          return typeClass;
        }
      } else {
        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn(MessageFormat.format("{0}: Collection does not have a single parameterized type", m.getName()));
        }
        return null;
      }
    } else {
      if (LOGGER.isWarnEnabled()) {
        LOGGER.warn(MessageFormat.format("getCollectionType called but Collection does not appear to be parameterized\n{0}", m));
      }
      return null;
    }
  }

  @SuppressWarnings({"unchecked"})
  private static Class<?> getTypeClass(Class<?> declaringClass, Class<?> classUnderConsideration, Class<?> nongenericValueClass, Type type) {
    if (type instanceof TypeVariable) {
      // if there is a parameterized type it should override the actual class
      TypeVariable typeVariable = (TypeVariable) type;
      String typeName = typeVariable.getName();
      TypeVariable<? extends Class<?>>[] typeVariables = declaringClass.getTypeParameters();
      int idx = -1;
      for (int i = 0; i < typeVariables.length; i++) {
        if (typeVariables[i].getName().equals(typeName)) {
          // found the matching parameter
          idx = i;
          break;
        }
      }

      if (idx != -1) {
        // look up the actual type argument at this index in the generic superclass of classUnderConsideration
        Type superclassType = classUnderConsideration.getGenericSuperclass();
        if (superclassType instanceof ParameterizedType) {
          ParameterizedType pType = (ParameterizedType)superclassType;
          // Assumes the declaring class is the direct generic superclass; if it is not, the index
          // can pick the wrong argument.
          Type actualType = pType.getActualTypeArguments()[idx];
          if (actualType instanceof Class) {
            return (Class)actualType;
          }
        }

        // otherwise fall back to the non-generic class
        return nongenericValueClass;
      } else {
        // A type variable declared on the method rather than the class is not found here and ends
        // up in this exception.
        throw new IllegalStateException(MessageFormat.format("no matching type variable in class declaration {0}", typeName));
      }
    } else {
      return nongenericValueClass;
    }
  }

  /**
   * The getter must not be null. A null setMethod still gives a FieldSetterByMethod, which fails
   * only when it is called.
   */
  public static FieldDetails makeSimpleFieldDetailsByMethod(Class<?> classUnderConsideration, String fieldName, Method getMethod, Method setMethod) {
    Class fieldClass = getReturnClass(classUnderConsideration, getMethod);
    ChildObjectFactory factory = ObjectFactoryByConstructor.NON_PUBLIC_CONSTRUCTOR;
    return new FieldDetailsImpl(fieldName, fieldClass, false, new FieldGetterByMethod(getMethod), new FieldSetterByMethod(setMethod), factory);
  }
}
