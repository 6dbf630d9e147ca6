package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper class to create and execute a SQL SELECT statement found in an
 * SqlQueryDefinition.
 *
 * This class abstracts away the differentiation between SqlAutoQuery and
 * SqlManualQuery, returning MomNodes to represent SQL result rows and allowing
 * the where clause parameters to be set in either case.
 */
public class SqlSelecter extends SqlExecuter
{


    //The SqlManualQuery, used to set the parameter values when there is
    //no SqlAutoQuery.
    private SqlManualQuery _manual;

    /**
     * Constructs a new SqlSelecter associated to an SqlQueryDefinition.
     *
     * @param query the SqlQueryDefinition which forms the basis for this
     *              SqlSelecter.
     *
     * @throws SQLException if a problem occurs in converting the query to
     *                      SQL.
     */
    public SqlSelecter(SqlQueryDefinition query) throws SQLException {
        super();
        super._query = query;
        // At most one of _auto and _manual is non-null, per SqlOrigin's choice rule.
        super._auto = query.getSqlOrigin().getSqlAutoQuery();
        _manual = query.getSqlOrigin().getSqlManualQuery();
        super._sqlString = query.dgetSql();
        if (super._auto != null) {
            // Only auto queries prepare a where clause here; manual SQL is used as given.
            getWhereClauseSQL(super._auto);
        }
    }

    /**
     * Set a where parameter in a prepared statement.
     * @param ps the prepared statement.
     * @param name The name of the where parameter.
     * @param whereParameter Value to set for the named parameter.
     * @throws SQLException
     * @throws DataException
     */
    public void setWhereParameter(PreparedStatement ps, 
                                  String name, 
                                  Object whereParameter)
    throws SQLException, DataException {
        if (super._auto == null) {
            // Named where parameters exist only for auto queries.
            throw new IllegalArgumentException
                ("This method can only be called if the Query is not manual");
        }
        // The final 1 is passed as the starting index; JDBC parameter indexes are 1-based.
        populateParameterForWhere(ps, name, whereParameter, 1);
    }

    /**
     * Set the Where parameters.
     * @param ps the prepared statement.
     * @param whereParameters the values of the where parameters.
     * @throws SQLException
     * @throws DataException
     */
    public void setWhereParameters(PreparedStatement ps, Object [] whereParameters)
    throws SQLException, DataException {
        if (super._auto != null) {
            populateStatementForWhere(ps, whereParameters, 1);
        } else if (_manual != null) {
            _manual.rsetParameterValues(ps, whereParameters);
        }
    }

    /**
     * Execute a prepared statement as configured in the SqlQueryDefinition.
     * @param ps the prepared statement.
     * @return the ResultSet.
     * @throws SQLException
     * @throws DataException If something goes wrong with subviews of the
     *                       where clause, for instance the mirror subview
     *                       is not given a mirror value.
     */
    public ResultSet execute(PreparedStatement ps)
    throws SQLException, DataException {
        return super._query.execute(ps);
    }

    /**
     * Takes a ResultSet from execution of the SqlQueryDefinition and
     * returns a MomNode containing the results.
     *
     * @param rs the result set.
     * @return the MomNode.
     * @throws SQLException
     * @throws MomNodeException
     */
    public MomNode getNextMomNode(ResultSet rs)
    throws SQLException, MomNodeException {
        // MaskNothing passes no mask, so row conversion errors are not suppressed.
        return super._query.rgetResultRowAsMomNode
            (rs, ExceptionMask.MaskNothing);
    }
}
