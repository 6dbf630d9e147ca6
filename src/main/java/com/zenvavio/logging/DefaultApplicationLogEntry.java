/*
 * Log entry holding a message with SLF4J-style {} placeholders, the values to fill them, an
 * optional throwable and an indent. getMessage indents every line of the raw message; toString
 * substitutes the values into that indented text with SLF4J's MessageFormatter and appends a short
 * throwable description, while getLogMessageAsObjects splits it into text pieces and values
 * instead. Values and indent can change after construction through addPlaceHolderValue and
 * setIndent, and each later call reflects them.
 */
package com.zenvavio.logging;

import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class DefaultApplicationLogEntry implements IApplicationLogEntry
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultApplicationLogEntry.class);

    public static final String PLACE_HOLDER = "{}";

    protected List<Object> _placeHolderValues;
    protected Throwable _throwable;
    protected StringBuilder _messageBuilder;
    /**
     * Spaces put before each line by getMessage; zero or negative adds none.
     */
    protected int _indent;


    public DefaultApplicationLogEntry(Throwable throwable)
    {
        this(null, throwable, new Object[0]);
    }

    public DefaultApplicationLogEntry(String message)
    {
        this(message, null, new Object[0]);
    }

    public DefaultApplicationLogEntry(String message, Throwable throwable)
    {
        this(message, throwable, new Object[0]);
    }

    /**
     * A lone Throwable after the message selects the (String, Throwable) constructor instead,
     * since Java prefers overloads without varargs.
     */
    public DefaultApplicationLogEntry(String message, Object... placeholderValues)
    {
        this(message, null, placeholderValues);
    }

    /**
     * A null message becomes empty text and a null or empty values array leaves the list empty;
     * values are copied into a new list.
     */
    public DefaultApplicationLogEntry(String message, Throwable throwable, Object... placeholderValues)
    {
        if (message == null)
        {
            _messageBuilder = new StringBuilder();
        }
        else
        {
            _messageBuilder = new StringBuilder(message);
        }

        _throwable = throwable;

        _placeHolderValues = new ArrayList<Object>(3);

        if (placeholderValues != null && placeholderValues.length > 0)
        {
            _placeHolderValues.addAll(Arrays.asList(placeholderValues));
        }
    }

    @Override
    public Throwable getException()
    {
        return _throwable;
    }

    @Override
    public String getMessage()
    {
        StringBuilder message = new StringBuilder(_messageBuilder.length() + _indent);
        message.append(_messageBuilder.toString());

        if (_indent > 0)
        {
            String indentString = getIndentString();
            message.insert(0, getIndentString());

            int endofLine = message.indexOf("\n");
            // Adds the indent after each newline except one that ends the text, so indent 2 turns
            // "a\nb\n" into "  a\n  b\n" with no trailing spaces; the search resumes after the
            // newline just handled.
            while (endofLine > -1 && endofLine  < message.length() - 1)
            {
                message.insert(endofLine + 1, indentString);
                endofLine = message.indexOf("\n",  endofLine + 1);
            }
        }

        return message.toString();
    }

    @Override
    public String toString()
    {
        // The indent is applied before substitution, so a value containing newlines is not
        // indented; the throwable's simple class name and message are joined to the text by one
        // space.
        FormattingTuple formattingTuple = MessageFormatter.arrayFormat(getMessage(), _placeHolderValues.toArray());

        StringBuilder message = new StringBuilder(formattingTuple.getMessage());

        String throwableRep = getThrowableStringRepresentation(_throwable);

        if (StringUtils.isNotBlank(throwableRep))
        {
            if (message.length() > 0)
            {
                message.append(" ");
            }

            message.append(throwableRep);
        }

        return message.toString();
    }

    public void addPlaceHolderValue(Object o)
    {
        _placeHolderValues.add(o);
    }

    /**
     * Indexes past the end give null; a negative index throws from List.get.
     */
    public Object getPlaceHolder(int index)
    {
        if (index < _placeHolderValues.size())
        {
            return _placeHolderValues.get(index);
        }
        return null;
    }

    public int getPlaceHolderCount()
    {
        return _placeHolderValues.size();
    }

    /**
     * Every {} is counted, with no escape handling, and whitespace-only text pieces are dropped.
     * With "a {} b {}" and values [1] the result is ["a ", 1, " b ", null], and a mismatch warning
     * reports 2 used against 1 value.
     */
    public List<Object> getLogMessageAsObjects()
    {
        List<Object> objects = new ArrayList<Object>(3);
        String message = getMessage();

        int nextIndex = message.indexOf(PLACE_HOLDER);

        if (nextIndex == -1)
        {
            objects.add(message);
        }
        else
        {
            int placeHolderObjectIndex = 0;

            int oldIndex = 0;
            while (nextIndex > -1)
            {
                // String from previous position until new placeholder
                String str = message.substring(oldIndex, nextIndex);

                if (StringUtils.isNotBlank(str))
                {
                    objects.add(str);
                }

                // Placeholder
                objects.add(getPlaceHolder(placeHolderObjectIndex++));

                oldIndex = nextIndex + PLACE_HOLDER.length();
                nextIndex = message.indexOf(PLACE_HOLDER, oldIndex);
            }

            validatePlaceholdersAllUsed(placeHolderObjectIndex);

            // String from last place holder until end of string
            String str = message.substring(oldIndex);
            if (StringUtils.isNotBlank(str))
            {
                objects.add(str);
            }
        }

        return objects;
    }

    public void setIndent(int indent)
    {
        _indent = indent;
    }

    /**
     * Only warns through SLF4J; it does not throw.
     */
    protected void validatePlaceholdersAllUsed(int placeHolderCount)
    {
        if (placeHolderCount != _placeHolderValues.size())
        {
            LOGGER.warn("Mismatch in the used placeholder values shown in the string representation of DefaultApplicationLogEntry; used " + placeHolderCount + " but actual values in entry are " + _placeHolderValues.size() + ". Message was '" + getMessage() + "'");
        }
    }

    /**
     * Returns null when t is null.
     */
    protected String getThrowableStringRepresentation(Throwable t)
    {
        String rep = null;

        // Class name
        if (t != null)
        {
            StringBuilder throwableRep = new StringBuilder(t.getClass().getSimpleName());

            // Message of the exception
            String causeMessage = t.getMessage();
            if (StringUtils.isNotBlank(causeMessage))
            {
                throwableRep.append(": ").append(causeMessage);
            }

            rep = throwableRep.toString();
        }

        return rep;
    }

    /**
     * Null for a missing or null value; otherwise the text comes from the overridable
     * getStringForPlaceholder.
     */
    protected String getPlaceHolderStringForIndex(int index)
    {
        String s = null;

        Object o = getPlaceHolder(index);
        if (o != null)
        {
            s = getStringForPlaceholder(o);
        }

        return s;
    }

    protected String getStringForPlaceholder(Object object)
    {
        String placeHolderString = object.toString();

        return placeHolderString;
    }

    protected String getIndentString()
    {
        String indentString = "";
        if (_indent > 0)
        {
            StringBuilder builder = new StringBuilder(_indent);
            for (int i = 0; i < _indent; ++i)
            {
                builder.append(" ");
            }
            indentString = builder.toString();
        }
        return indentString;
    }
}
