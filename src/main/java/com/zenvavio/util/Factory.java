package com.zenvavio.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Reflective creation of objects by class name or Class, checked against an expected supertype.
 */
public class Factory {

    protected Factory() {
    }

    public static class FactoryFailureException extends InvocationTargetException {

        /**
         * This is for errors caused prior to the constructor being invoked.
         *
         * @param message The message to be translated into a
         * exception.
         */
        FactoryFailureException(String message) {
            // Null target means no constructor exception is wrapped.
            super(null, message);
        }

        /**
         * This method is for throwing an exception that has an
         * exception thrown by the constructor within it. This
         * exception is caused by the constructor throwing the
         * original exception.
         *
         * @param e The exception thrown by the constructor.
         * @param message The message explaining the error.
         */
        FactoryFailureException(Throwable e, String message) {
            super(e, message);
        }
    }

    public static Object createInstance(String className, Class<?> superClass, String defaultPackage)
            throws FactoryFailureException {
        // A name without a dot is treated as unqualified and gets the default package.
        if (className.indexOf('.') == -1) {
            className = defaultPackage + '.' + className;
        }

        return createInstance(className, superClass);
    }

    /**
     * Create an instance of the passed class and return it. The class must be a sub class of
     * the class specified by the superClass parameter.
     *
     * @param clazz      The class that will be used to create the instance.
     * @param superClass The class that the returned class must be a sub class of.
     * @return A new instance of the clazz parameter.
     */
    public static Object createInstance(Class<?> clazz, Class<?> superClass)
            throws FactoryFailureException {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // Allows a private no-argument constructor to be used.
            constructor.setAccessible(true);
            Object it = constructor.newInstance();

            // Checked only after construction, so constructor side effects happen even for a wrong
            // type.
            if (superClass.isInstance(it)) {
                return it;
            }

            throw new FactoryFailureException(clazz.getName()
                    + " is not a subclass of " + superClass.getName());
        } catch (FactoryFailureException e) {
            throw e;
        } catch (NoSuchMethodException e) {
            throw new FactoryFailureException(e, clazz.getName()
                    + " has no empty constructor");
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own exception as the cause.
            throw new FactoryFailureException(e.getTargetException(), "constructor failed");
        } catch (IllegalAccessException e) {
            throw new FactoryFailureException(e, clazz.getName() + " IllegalAccessException");
        } catch (InstantiationException e) {
            throw new FactoryFailureException(e, clazz.getName() + " InstantiationException");
        }
    }

    /**
     * Create an object of the passed class which must by a subclass of the passed
     * superClass. This is the fully qualified name of the class, by specifying it as a string
     * parameter
     *
     * @param className  The name of the class to be loaded.
     * @param superClass The class which all the names supplied through className will be
     *                   checked against.
     * @return An object if it succeeded.
     */
    public static Object createInstance(String className, Class<?> superClass)
            throws FactoryFailureException {
        // Load the class first
        Class<?> targetClass = null;

        try {
            targetClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new FactoryFailureException(e, "'" + className + "'"
                    + " is not a known class name");
        } catch (NoClassDefFoundError e) {
            throw new FactoryFailureException(e, "'" + className + "'"
                    + " is not a known class name");
        }

        return createInstance(targetClass, superClass);
    }

}
