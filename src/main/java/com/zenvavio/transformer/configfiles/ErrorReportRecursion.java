/*
 * Builds a readable, indented report of validation errors while a ConfigObjectRecursion walk
 * visits a ConfigObject tree. For each branch that is in error, preCallback first writes a header
 * line for every ancestor not yet printed, then one for the branch. It then reads each field
 * through the descriptor's reflective getter and appends one line per invalid value. Each printed
 * header level adds ".." to the indentation, and postCallback removes it again when the walk
 * leaves that level. The accumulated text is read with getErrorString.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.Property;
import com.zenvavio.validation.ValidatedValue;

import java.lang.reflect.InvocationTargetException;

/**
 * Used by ConfigObjects to provide a human readable list of the validation errors of their descendents.
 */
public class ErrorReportRecursion extends ConfigObjectRecursion
{
    private StringBuilder _buffer;
    /**
     * Counts the header levels already written, so each ancestor header appears only once even
     * when several of its descendants are in error.
     */
    private int _nextReportDepth = 0;
    private String _indentationString = "";
    /**
     * Added to zero-based sequence indexes. It is set to 1 when the depth-0 branch has a project,
     * so the first element is shown as "[1]".
     */
    private int _positionSpecifierBase;

    public ErrorReportRecursion()
    {
        _buffer = new StringBuilder();
    }

    @Override
    public boolean preCallback(ConfigObject origin, ConfigObject branch)
    {
        if (null == branch)
        {
            return false;
        }

        int depth = getDepth();

        if ((depth == 0) && (null != branch.getProject()))
        {
            _positionSpecifierBase = 1;
        }

        if (branch.isInError())
        {
            try
            {
                int occurrenceCount;
                int descriptorCount;
                OrderedXMLFieldDescriptors descriptors;
                Object o;
                XMLFieldDescriptor xfd;
                Object[] getArgs;
                ValidatedValue vv;
                SmartReference ref;
                String errorMessage;
                StringBuilder sb = new StringBuilder(_indentationString);

                // Fills in ancestor headers that have not been printed yet. For example, at depth
                // 2 with nothing printed, ancestor 0 is written with "", ancestor 1 with "..", and
                // the branch itself with "....". The local sb keeps growing from the starting
                // indentation.
                while (_nextReportDepth < depth)
                {
                    appendErrorMessage(getReportingString(getAncestor(_nextReportDepth)));
                    _indentationString = sb.append("..").toString();
                    _nextReportDepth++;
                }

                appendErrorMessage(getReportingString(branch));
                _indentationString = sb.append("..").toString();
                _nextReportDepth++;

                descriptors = branch.getDescriptors();
                descriptorCount = descriptors.size();

                for (int i = 0; i < descriptorCount; i++)
                {
                    xfd = descriptors.get(i);

                    if (xfd.isSequence)
                    {
                        // A sequence field is read by passing an index to its getter, up to the
                        // count returned by countMethod. A single field is read by invoking its
                        // getter with a null argument array, which means no arguments.
                        occurrenceCount = (Integer) xfd.countMethod.invoke(branch);
                        getArgs = new Object[1];
                    }
                    else
                    {
                        occurrenceCount = 1;
                        getArgs = null;
                    }

                    for (int j = 0; j < occurrenceCount; j++)
                    {
                        if (xfd.isSequence && (null != getArgs))
                        {
                            getArgs[0] = j;
                        }

                        o = xfd.getMethod.invoke(branch, getArgs);

                        if (null != o)
                        {
                            errorMessage = null;

                            switch (xfd.xfdType)
                            {
                                // smart reference field
                                case XMLFieldDescriptor.SMARTREFERENCE:
                                    ref = (SmartReference) o;

                                    if (!ref.isValid())
                                    {
                                        errorMessage = ref.getValidationMessage();
                                    }
                                    break;

                                // validated value field
                                case XMLFieldDescriptor.SIMPLETYPE:
                                    vv = (ValidatedValue) o;

                                    if (!vv.isValid())
                                    {
                                        errorMessage = vv.getValidationMessage();
                                    }
                                    break;

                                // property field
                                case XMLFieldDescriptor.PROPERTYVALUE:
                                    // Casts the branch, not the field value, to Property. The
                                    // property's own message is skipped when its value is a
                                    // ConfigObject that is itself in error or has a child in
                                    // error.
                                    Property p = (Property) branch;
                                    Object value = p.getValue();

                                    if ((!(value instanceof ConfigObject))
                                            || ((!((ConfigObject) value).isInError()) && (!((ConfigObject) value).isChildInError())))
                                    {
                                        if (!p.isValid())
                                        {
                                            errorMessage = p.getValidationMessage();
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }

                            if (null != errorMessage)
                            {
                                _buffer.append(_indentationString);

                                // Property messages are written without a field label. Other
                                // fields get "name : message", or for a sequence "name[j+base] :
                                // message"; with base 1 and j=0 this gives "Item[1] : message".
                                if (xfd.xfdType != XMLFieldDescriptor.PROPERTYVALUE)
                                {
                                    _buffer.append(xfd.xmlName);

                                    if (xfd.isSequence)
                                    {
                                        _buffer.append("[");
                                        _buffer.append(j + _positionSpecifierBase);
                                        _buffer.append("]");
                                    }

                                    _buffer.append(" : ");
                                }

                                _buffer.append(errorMessage);
                                _buffer.append("\n");
                            }
                        }
                    }
                }

                if (branch.getReferenceState() == SmartReference.TICKETY_BOO)
                {
                    // Only when the branch's reference state equals SmartReference.TICKETY_BOO is
                    // it handed this recursion, so it can add further lines, for example through
                    // appendErrorMessage.
                    branch.reportNonPrimitiveProblems(this);
                }
            }
            catch (IllegalAccessException | InvocationTargetException e)
            {
                // Reflection failures from the descriptor methods are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        return branch.isChildInError();
    }

    @Override
    public void postCallback(ConfigObject origin, ConfigObject branch)
    {
        // Undoes one indentation level when a header was printed for this branch, keeping
        // _nextReportDepth and the two-dot indentation in step with the walk depth.
        if (this._nextReportDepth > this.getDepth())
        {
            _indentationString = _indentationString.substring(2);
            _nextReportDepth--;
        }
    }

    public void appendErrorMessage(String errorMsg)
    {
        _buffer.append(_indentationString);
        _buffer.append(errorMsg);
        _buffer.append("\n");
    }

    public String getErrorString()
    {
        return _buffer.toString();
    }

    private String getReportingString(ConfigObject co)
    {
        // The label is the config path expression. If that is empty, it falls back to the config
        // file's root element name, and otherwise to an empty string. A reporting key is appended
        // in quotes when present.
        String path = co.getConfigPathToParent().getPathExpression();
        StringBuffer sb;

        if (path.length() > 0)
        {
            sb = new StringBuffer(path);
        }
        else if (co.getConfigFile() != null)
        {
            sb = new StringBuffer(co.getConfigFile().getType().getRootElementName());
        }
        else
        {
            sb = new StringBuffer();
        }

        String reportingKey = co.getReportingKey();

        if (reportingKey != null)
        {
            sb.append(" '");
            sb.append(reportingKey);
            sb.append("'");
        }

        return sb.toString();
    }

}
