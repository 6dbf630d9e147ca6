/*
 * Resolves a configured class name to a loaded Class and keeps the outcome as its validation
 * state. Each change of name or project reruns updateState, which tries the loaders in order: the
 * project's loader with the name as given, then with DEFAULT_PACKAGE prepended, then Class.forName
 * in both forms, stopping at the first that yields a class. Project loading is skipped until
 * setProject supplies a project. A message reported through ForeseenLinkageException is kept as
 * the error when no loader succeeds.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ForeseenLinkageException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.validation.StringValidation;
import com.zenvavio.validation.ValidatedValue;

public class JavaClassName implements ValidatedValue, Searchable
{
    private static final String DEFAULT_PACKAGE = "com.zenvavio.transformer.";

    private static abstract class ClassLoadMechanism
    {
        /**
         * Writes straight into the target's fields: a found class goes to _class. A missing class
         * is ignored so the next mechanism can be tried, and a ForeseenLinkageException leaves its
         * message as the error.
         */
        void updateClass (JavaClassName jcn)
        {
            try
            {
                jcn._class = loadClass(jcn);
            }
            catch (ClassNotFoundException e)
            {
            }
            catch (ForeseenLinkageException e)
            {
                jcn._validationMessage = e.getErrorMessage();
            }
        }

        abstract Class loadClass (JavaClassName jcn) throws ClassNotFoundException, ForeseenLinkageException;
    }

    private static final ClassLoadMechanism PROJECT_LOADER =
        new ClassLoadMechanism()
        {
            Class loadClass(JavaClassName jcn) throws ClassNotFoundException, ForeseenLinkageException
            {
                return jcn._project.loadClass(jcn._className);
            }
        };

    private static final ClassLoadMechanism PROJECT_LOADER_WITH_DEFAULT_PACKAGE =
        new ClassLoadMechanism()
        {
            Class loadClass(JavaClassName jcn) throws ClassNotFoundException, ForeseenLinkageException
            {
                // A short name such as "x.Y" is also tried as "com.zenvavio.transformer.x.Y".
                return jcn._project.loadClass(DEFAULT_PACKAGE + jcn._className);
            }
        };

    private static final ClassLoadMechanism CLASS_LOADER =
        new ClassLoadMechanism()
        {
            Class loadClass(JavaClassName jcn) throws ClassNotFoundException
            {
                return Class.forName(jcn._className);
            }
        };

    private static final ClassLoadMechanism CLASS_LOADER_WITH_DEFAULT_PACKAGE =
        new ClassLoadMechanism()
        {
            Class loadClass(JavaClassName jcn) throws ClassNotFoundException
            {
                return Class.forName(DEFAULT_PACKAGE + jcn._className);
            }
        };

    private String _className;
    private Class _class;
    private String _validationMessage = null;
    private boolean _isValid=true;
    private Project _project;

    public JavaClassName(String value)
    {
        _className = value;
        updateState();
    }

    public void setProject (Project project)
    {
        _project = project;
        updateState();
    }

    public Class getJavaClass()
    {
        return _class;
    }

    public boolean isValid()
    {
        return _isValid;
    }

    public String getValidationMessage()
    {
        if (isValid())
        {
            return null;
        }
        else
        {
            return _validationMessage;
        }
    }

    public void setIsValid(boolean isValid)
    {
        // False forces the value invalid without touching the message or the loaded class. True
        // does not just set the flag: it reruns resolution, so the value turns valid only if the
        // class actually loads.
        if (!isValid)
        {
            _isValid = false;
        }
        else
        {
            updateState();
        }
    }

    public void setValidationMessage(String message)
    {
        // The message is reported only while the value is invalid, and the next successful
        // updateState resets it to null.
        _validationMessage = message;
    }

    public String toString()
    {
        return _className;
    }

    private void updateState()
    {
        // This branch leaves _class as it was, so getJavaClass still returns whatever an earlier
        // name loaded.
        if (StringValidation.isNotSpecified(_className))
        {
            _isValid = false;
            _validationMessage = "No class name specified";
        }
        else
        {
            // Cleared first because each mechanism fills _class only on success, and the later
            // steps test for null to decide whether to go on.
            _class = null;
            // try to load via project
            if (_project != null)
            {
                PROJECT_LOADER.updateClass(this);
                if (_class == null)
                {
                    PROJECT_LOADER_WITH_DEFAULT_PACKAGE.updateClass(this);
                }
            }
            // try to load through VM classloader
            if (_class == null)
            {
                CLASS_LOADER.updateClass(this);
            }
            if (_class == null)
            {
                CLASS_LOADER_WITH_DEFAULT_PACKAGE.updateClass(this);
            }
            if (_class == null)
            {
                _isValid = false;
                // A message already present, such as one left by a ForeseenLinkageException during
                // this run, is kept instead of the generic not-found text.
                if (_validationMessage == null)
                {
                    _validationMessage = "class '" + _className + "' not found in CLASSPATH";
                }
            }
            else
            {
                // Success clears any earlier error, including one from a project load that failed
                // before a later loader succeeded.
                _isValid = true;
                _validationMessage = null;
            }
        }
    }

}
