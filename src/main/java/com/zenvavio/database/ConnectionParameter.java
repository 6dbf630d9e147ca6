package com.zenvavio.database;

import java.util.Objects;

/**
 * One spare connection parameter of a {@link DatabaseConfiguration}: a name and a value that are
 * passed to the JDBC driver as a connection property. Two parameters are equal when their names
 * and values are equal.
 */
public class ConnectionParameter
{
    /**
     * The fields are final, so equals and hashCode stay stable while a parameter is held in a hash
     * set or map.
     */
    private final String _name;
    private final String _value;

    public ConnectionParameter(final String name, final String value)
    {
        _name = name;
        _value = value;
    }

    /**
     * Copies another parameter.
     *
     * @param other the parameter that is to be copied.
     */
    public ConnectionParameter(final ConnectionParameter other)
    {
        // A null other throws NullPointerException.
        this(other.getName(), other.getValue());
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // instanceof lets a subclass with the same name and value compare equal.
        if (!(o instanceof ConnectionParameter))
        {
            return false;
        }
        final ConnectionParameter that = (ConnectionParameter) o;
        // Objects.equals makes two null names, or two null values, count as equal.
        return Objects.equals(_name, that._name) && Objects.equals(_value, that._value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_name, _value);
    }
}
