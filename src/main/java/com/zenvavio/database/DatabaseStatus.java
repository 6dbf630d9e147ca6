/*
 * Records the outcome of validating a database configuration and testing its connection, as a
 * State plus at most one result: a page of query rows, an update count or a Throwable. Package
 * code moves the state with setState and records a result with setResultSet, setUpdateCount or
 * setThrowable. Each of these first clears the other two, so the latest call wins. Callers read
 * the outcome back through isConnectionValid, getSQLResults and getFullStatusMessage, which adds
 * the recorded detail to the state message for failure states.
 */
package com.zenvavio.database;

import com.zenvavio.util.ExceptionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseStatus
{
    public enum State
    {
        NOT_VALIDATED("The configuration has not been validated"),
        INVALID_MISSING_URL("The JDBC URL is missing from the configuration."),
        INVALID_MISSING_DRIVER("A JDBC Driver was not found for the specified configuration."),
        INVALID_MISSING_USER_CREDENTIALS("The username and/or password are not specified for the configuration."),
        INVALID_INCORRECT_USER_CREDENTIALS("The username and/or password are not valid specified Database connection."),
        INVALID_MISSING_TEST_SQL("The test SQL for the configuration is missing."),
        INVALID_CONNECTION_CHECK("The value for the connection checking for the database in invalid."),
        VALIDATED_NO_CONNECTION("The configuration is valid, but has not been checked against a database."),
        VALIDATED_CONNECTION_FAILED("Failed to connect to the database."),
        VALIDATED_SQL_TEST_FAILED("The test SQL for the connection failed to execute."),
        VALIDATED_WITH_CONNECTION("Connection to the database was successful.");

        private String _message;

        State(String message)
        {
            _message = message;
        }

        public String getMessage()
        {
            return _message;
        }
    }

    private ResultSetPage _sqlResults;
    /**
     * Integer.MIN_VALUE means no update count has been recorded, and clearValues restores it.
     */
    private int _sqlUpdateCount;
    private Throwable _currentThrowable;
    private State _state;

    /**
     * Values are cleared before anything is recorded, so the update count starts at its MIN_VALUE
     * sentinel rather than zero.
     */
    DatabaseStatus()
    {
        clearValues();
        _state = State.NOT_VALIDATED;
    }

    public String getStateMessage()
    {
        return _state.getMessage();
    }

    public State getState()
    {
        return _state;
    }

    // ===========================================================
    // Status Methods
    // ===========================================================

    public boolean isConnectionValid()
    {
        // True only when the state says the connection worked, no error is held, and a row page or
        // an update count was recorded. VALIDATED_WITH_CONNECTION with nothing recorded still
        // gives false.
        return _state == State.VALIDATED_WITH_CONNECTION
                && _currentThrowable == null
                && (_sqlResults != null || _sqlUpdateCount != Integer.MIN_VALUE);
    }

    public String getSQLResults()
    {
        // Checks the row page first, then the error, then falls back to the update count. Because
        // the setters clear each other, normally only one of these is present.
        if (_sqlResults != null)
        {
           return _sqlResults.toString();
        }
        else if (_currentThrowable != null)
        {
            return ExceptionUtils.getFullDetails(_currentThrowable);
        }
        else
        {
            return "Updated " + _sqlUpdateCount + " rows.";
        }
    }

    public String getFullStatusMessage()
    {
        StringBuilder sb = new StringBuilder(getStateMessage());

        switch (_state)
        {
            case NOT_VALIDATED:
            case INVALID_MISSING_USER_CREDENTIALS:
            case INVALID_INCORRECT_USER_CREDENTIALS:
            case INVALID_MISSING_TEST_SQL:
            case INVALID_MISSING_URL:
            case INVALID_MISSING_DRIVER:
            case VALIDATED_NO_CONNECTION:
            case VALIDATED_WITH_CONNECTION:
                break;
            case INVALID_CONNECTION_CHECK:
            {
                sb.append("\nCheck Connection Method must be one of ");
                // Lists every ConnectionCheck constant except INVALID, each wrapped in single
                // quotes and separated by commas.
                for (int i = 0; i < ConnectionCheck.values().length; i++)
                {
                    ConnectionCheck check = ConnectionCheck.values()[i];
                    if (check != ConnectionCheck.INVALID)
                    {
                        sb.append("'");
                        sb.append(check);
                        sb.append("'");

                        if (i < ConnectionCheck.values().length - 1)
                        {
                            sb.append(", ");
                        }
                    }
                }
                break;
            }
            // Both failure states add the recorded detail on a new line; for a stored Throwable
            // that is the full text from ExceptionUtils.
            case VALIDATED_CONNECTION_FAILED:
            case VALIDATED_SQL_TEST_FAILED:
            {
                sb.append("\n");
                sb.append(getSQLResults());
                break;
            }
            // Every State constant has a case above, so this is reached only if a constant is
            // added without one.
            default:
                throw new IllegalStateException("Unknown state, " + _state);
        }
        return sb.toString();
    }

    void setState(State state)
    {
        _state = state;
    }

    /**
     * The state is set before the throwable, and setThrowable also drops any rows or update count
     * left by an earlier call.
     */
    void setState(State state, Throwable throwable)
    {
        setState(state);
        setThrowable(throwable);
    }

    void setThrowable(Throwable throwable)
    {
        clearValues();
        _currentThrowable = throwable;
    }

    /**
     * Values are cleared before ResultSetPage reads rows, so if reading throws SQLException the
     * status holds no result and no error.
     */
    void setResultSet(ResultSet rs) throws SQLException
    {
        clearValues();
        _sqlResults = new ResultSetPage(rs);
    }

    void setUpdateCount(int count)
    {
        clearValues();
        _sqlUpdateCount = count;
    }

    private void clearValues()
    {
        _currentThrowable = null;
        _sqlResults = null;
        _sqlUpdateCount = Integer.MIN_VALUE;
    }
}
