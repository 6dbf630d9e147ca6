/*
 * Builds a DELETE statement once, in the constructor, from a checked automatic query. It then runs
 * that statement through a caller-supplied PreparedStatement and returns the update count. WHERE
 * values are bound starting at parameter index 1.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlDeleter
	extends SqlExecuter
{
	public SqlDeleter(SqlQueryDefinition query)
	{
		_query = query;
		_auto = getAndCheckAutoQuery(query);
		// The SQL string is built once here, so the query definition is read only at construction
		// time.
		_sqlString = createDeleteSQL(_auto);
	}

	public int execute(PreparedStatement ps) throws SQLException, DataException {
		return ps.executeUpdate();
	}

	public void setWhereParameter(PreparedStatement ps, String name, Object whereParameter) throws SQLException, DataException
	{
		// Index 1 is used because the DELETE text contains no other placeholders before its WHERE
		// clause.
		populateParameterForWhere(ps, name, whereParameter, 1);
	}
	
	public void setWhereParameters(PreparedStatement ps, Object[] whereParameters) throws SQLException, DataException
	{
		populateStatementForWhere(ps, whereParameters, 1);
	}
	
	@Override
	public void validateColumns() throws ActionException {}

	/**
	 * Produces "DELETE FROM " followed by the table names and then the WHERE clause text. Any
	 * spacing between the two comes from getTableNames and getWhereClauseSQL.
	 */
	private String createDeleteSQL(SqlAutoQuery query)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ");
		sb.append(getTableNames(query));
		sb.append(getWhereClauseSQL(query));
		return sb.toString();
	}

}
