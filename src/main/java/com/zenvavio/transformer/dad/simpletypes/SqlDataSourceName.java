package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.DataSourcesPool;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.validation.StringValidation;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A literal value (contained by the super class) wrapped as a data source name.
 * Finds out whether or not the data source is valid on load and stores the
 * information until reset (performed via finished() method).
 */

public class SqlDataSourceName extends Literal implements Finishable, Searchable
{

	private boolean _dsIsValid = true;
	private String _dsErrorMessage;
	private DataSourcesPool _dsp;

	private final static Logger LOG = LoggerFactory.getLogger(SqlDataSourceName.class);;

	public SqlDataSourceName(String name)
	{
		super(name);
	}

	public DataSourcesPool getDataSourcesPool()
	{
		return _dsp;
	}

	/*
	 * Looks up the data source and determines if its definition is valid,
	 * storing the acquired information against the DSN.
	 */
	public void resolveName(Project proj)
	{
		// Clearing the pool first means an unspecified name leaves no pool from an earlier resolve
		// while keeping the valid flag as it was.
		_dsp = null;
		if (StringValidation.isSpecified(_literalValue))
		{
			// Starts out invalid and becomes valid only once the pool reports no error for this
			// name.
			_dsIsValid = false;
			_dsErrorMessage = null;

			_dsp = proj.getDataSourcesPool();
			if (_dsp == null)
				_dsErrorMessage = "No data sources defined for this Project";
			else
			{
				String error = _dsp.getErrorMessage(_literalValue);
				if (error == null)
					_dsIsValid = true;
				else
					_dsErrorMessage = "Invalid Data Source: " + error;
			}
		}
	}

	/**
	 * Returns null when the name or its data source is invalid; an SQL failure is reported and
	 * rethrown unchecked.
	 */
	public Connection getDesignTimeConnection()
	{
		if(isValid())
		{
			try
			{
			  LOG.debug("getting designtime connection for SqlDataSourceName {}",_literalValue);
				return _dsp.getDesignTimeConnection(_literalValue);
			}
			catch (SQLException e)
			{
                TransformerEnv.printError("Unexpected SQL failure: " + e.getMessage());
				throw new RuntimeException(e);
			}
		}
		else
		{
			return null;
		}
	}

	/*
	 * Resets the resolved data source information.
	 * 
	 * @see com.zenvavio.interfaces.Finishable#finished()
	 */
	public void finished()
	{
		// just resetting member vars.
		_dsp = null;
		_dsIsValid = true;
		_dsErrorMessage = null;
	}

	public boolean isValid()
	{
		return _dsIsValid && super.isValid();
	}
	
	/**
	 * A fault in the literal itself is reported before any data source error.
	 */
	public String getValidationMessage()
	{
		if( super.isValid() )
			return _dsErrorMessage;
		else
			return super.getValidationMessage();	
	}

}
