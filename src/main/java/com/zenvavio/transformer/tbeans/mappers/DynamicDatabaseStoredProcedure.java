/*
 * Binds a configured database stored procedure to the mapper. At design time,
 * getDynamicPropertyDefinitions and validateConfiguration open a design-time connection and look
 * the procedure up in the database metamodel. They check that each procedure parameter has a
 * matching property in the configuration, and they derive one property definition per parameter
 * from the base bean info. At setup, setProperties reads the same procedure, builds Param objects
 * for its parameters, stores its syntax template in _sql and splits the params into the input and
 * output lists.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.database.dbmetamodel.DbmDatabase;
import com.zenvavio.database.dbmetamodel.DbmProcedureColumn;
import com.zenvavio.database.dbmetamodel.DbmStoredProcedure;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNodeReference;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicDatabaseStoredProcedure extends DatabaseStoredProcedure
{
	/**
	 * Key of the property that holds the procedure name; it is used both to read the configured
	 * value and to find or remove its property definition.
	 */
	protected static final String STORED_PROC =  "StoredProcedure" ;
	
	// ====================================================================================
	// Configuration
	// ====================================================================================

	
	/**
	 * Reads the configured stored procedure from the database and prepares
	 * its SQL template and input/output parameters.
	 */
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration config)
	{
		super.setProperties(owner, properties, config);
		// The data source is stored before the null check, so it is kept even when no procedure is
		// configured and the method returns early.
		_dataSourceName = (SqlDataSourceName) properties.get("DataSource");
		String storedProcedure = (String) properties.get(STORED_PROC);
		if (storedProcedure == null)
			return;
		try
		{
			// The try-with-resources block closes the design-time connection when the block ends,
			// also when the lookup throws.
			try (Connection conn = _dataSourceName.getDesignTimeConnection()) {
				DbmDatabase database = _dataSourceName.getDataSourcesPool().getDbmDatabase(conn, false);
				DbmStoredProcedure storedProc = database.getStoredProcedure(storedProcedure);
				// A missing procedure is raised as SQLException so it takes the same path as
				// driver errors: it is wrapped below in an unchecked RuntimeException and setup
				// fails.
				if (storedProc == null)
					throw new SQLException("Stored Procedure does not exist in DB");
				List<Param> allParameters = createParameters(storedProc.getAllParams(), owner.getProject().getProjectGroup());
				_sql = storedProc.getCompleteSyntaxTemplate();
				loadParameters(allParameters);
			}
		} 
		catch (SQLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Builds one Param per procedure column, in the order the metamodel lists them. The position
	 * is the 1-based loop index, so the third column gets 3. The node spec is the function's
	 * effective property named after the column, or null if it has none. The business object type
	 * is the one the project's type group maps to the column's SQL type.
	 */
	private List<Param> createParameters(List sqlParameters, ProjectGroup pg)
	{
		List<Param> allParameters = new ArrayList<Param>();
		BusinessObjectTypes bots = (BusinessObjectTypes) pg.getBranch(GroupName.BUSINESS_OBJECT_TYPES.toString());
		PropertySet ps = _func.dgetPropertySet();
		for(int i = 0;i < sqlParameters.size();i++)
		{
			DbmProcedureColumn col = (DbmProcedureColumn) sqlParameters.get(i);
			int index = ps.indexForName(col.getName());
			Property p = ps.getEffectiveProperty(index);
			NodeSpec ns = (p == null ? null : (NodeSpec) p.getValue());
			int sqlType = col.getSqlDataType();
			BusinessObjectType bot = bots.getBOTForSqlType(sqlType);
			Param parameter = new Param(ns, bot, sqlType,i+1, col.getColumnType());
			allParameters.add(parameter);
		}	
		return allParameters;
	}
	
	/**
	 * Uses the currently configured stored procedure to create PropertyDefinitions
	 * for its input and output parameters.
	 * NOTE: Without a design-time DB connection the stored procedure property is removed.
	 */
	public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config)
	{
		// Stays null unless a procedure is resolved, so a placeholder value or a failed lookup
		// makes the method return null.
		PropertyDefinitionSet newDefinitionSet = null;
		PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) config.getReference().getObject();

		Connection conn = null;
		Object o = config.getPropertyValue("DataSource");
		if (o instanceof SqlDataSourceName){
			SqlDataSourceName dataSourceName = (SqlDataSourceName) config.getPropertyValue("DataSource");
			conn = dataSourceName.getDesignTimeConnection();
		}
		// Without a design-time connection (data source unset or not a SqlDataSourceName) the
		// procedure cannot be read. A copy of the base definitions is then returned with the
		// StoredProcedure definition removed, and the base set itself is not changed.
		if (conn == null){
			newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
			newDefinitionSet.setProject(baseDefinitionSet.getProject());
			newDefinitionSet.removePropertyDefinition(newDefinitionSet.getPropertyDefinition(STORED_PROC), null);
			return newDefinitionSet;
		}
		Property spProperty = config.getProperty(STORED_PROC);
		DbmStoredProcedure storedProc = null;
		try{
			//only do this if it's not "Please specify....."
			if ("- Please Specify -".compareTo((String)spProperty.getValue()) != 0){
				storedProc = validateStoredProcedure(owner, config, conn);
			}
			conn.close();
		}catch(SQLException e){
			throw new RuntimeException(e);
		}
		if (storedProc != null){

			// Marks the StoredProcedure property unusable when a parameter has no matching
			// property definition in the configuration.
			validateProcedureParameters(storedProc, config);

			// include default properties
			newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
			newDefinitionSet.setProject(baseDefinitionSet.getProject());

			PropertyDefinition pd;
			BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(owner.getProject());
			for(DbmProcedureColumn col: storedProc.getAllParams()){
				int type = col.getColumnType();
				BusinessObjectType bot = types.getBOTForSqlType(col.getSqlDataType());
				// Input parameters are appended at the end, while in-out, out and return
				// parameters are inserted just before the current last definition. Example: with
				// [A, B, C], count 3, an output goes to index 2, giving [A, B, Out, C], and each
				// later output also lands just before C.
				switch (type){
				case DatabaseMetaData.procedureColumnIn:		
					pd = createInputPropertyDefinition(col, bot);
					newDefinitionSet.addPropertyDefinition(pd, null);
					break;
				case DatabaseMetaData.procedureColumnInOut:
				case DatabaseMetaData.procedureColumnOut:
				case DatabaseMetaData.procedureColumnReturn:
					pd = createOutputPropertyDefinition( col, bot);
					int index = newDefinitionSet.getPropertyDefinitionCount() - 1;
					newDefinitionSet.addPropertyDefinition(index, pd, null);
					break;
				default:
					// Any other column type marks the procedure property unusable and returns
					// null, which drops the partly built set.
					spProperty.setUnusable("Stored Procedure contains unsupported parameter types.");
					return null;
				}
			}
		}			
		return newDefinitionSet;
	}
	
	/**
	 * Reports problems by marking the DataSource or StoredProcedure property unusable rather than
	 * by throwing; only SQL errors escape, wrapped in RuntimeException.
	 */
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration config)
	{
		try
		{
			SqlDataSourceName dataSourceName = (SqlDataSourceName) config.getPropertyValue("DataSource");
			Connection conn = dataSourceName.getDesignTimeConnection();
			DbmStoredProcedure storedProc = validateStoredProcedure(owner, config, conn);
			if (storedProc != null){
				validateProcedureParameters(storedProc, config);
				for(DbmProcedureColumn col: storedProc.getAllParams()){
					int type = col.getColumnType();
					switch (type){
					case DatabaseMetaData.procedureColumnIn:
					case DatabaseMetaData.procedureColumnInOut:
					case DatabaseMetaData.procedureColumnOut:
					case DatabaseMetaData.procedureColumnReturn:
						break;
					default:
						Property spProperty = config.getProperty(STORED_PROC);
						spProperty.setUnusable("Stored Procedure contains unsupported parameter types.");
						// The connection is closed on this early return as well as on the normal
						// path below.
						if (conn != null){
							conn.close();
						}
						return;
					}
				}
			}
			if (conn != null){
				conn.close();
			}
		}
		catch(SQLException ex){			
			throw new RuntimeException(ex); 
		}
	}

	/**
	 * Input parameters only need a property definition with the parameter's name. In-out, out and
	 * return parameters also need an isDestination meta-property set to true, the flag that
	 * createOutputPropertyDefinition adds. Returns false at the first missing definition or
	 * unsupported column type, after setting the reason on the StoredProcedure property.
	 */
	protected boolean validateProcedureParameters(DbmStoredProcedure storedProc, TBeanConfiguration config){

		Property spProperty = config.getProperty(STORED_PROC);

		PropertyDefinition pd;
		for(DbmProcedureColumn col: storedProc.getAllParams()){
			String parameterName = col.getName();
			switch (col.getColumnType()){
			case DatabaseMetaData.procedureColumnIn:
				pd = config.getPropertyDefinition(parameterName);
				if (pd == null){
					spProperty.setUnusable("Missing required input property, '" + parameterName + "'");
					return false;
				}
				break;
			case DatabaseMetaData.procedureColumnInOut:
			case DatabaseMetaData.procedureColumnOut:
			case DatabaseMetaData.procedureColumnReturn:
				pd = config.getPropertyDefinition(parameterName);
				if (pd == null){
					spProperty.setUnusable("Missing required output property, '" + parameterName +"'");
					return false;
				}
				Property destProp = pd.getMetaProperty("isDestination");
				if (destProp == null){
					spProperty.setUnusable("Output property, '" + parameterName +"' is not defined as a destination");
				}else if (!(Boolean) destProp.getValue()){
					spProperty.setUnusable("Output property, '" + parameterName +"' is not defined as a destination");
				}
				break;
			default:
				spProperty.setUnusable("Stored Procedure contains unsupported parameter(s).");
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks the procedure up through the project's data sources pool using the given connection.
	 * It returns null after marking the matching property unusable when the data source value is
	 * null or the procedure is not found. A missing StoredProcedure property also gives null but
	 * marks nothing.
	 */
	protected DbmStoredProcedure validateStoredProcedure(ConfigObject owner, TBeanConfiguration config, Connection conn) throws SQLException 
	{
		Property dsProperty = config.getProperty("DataSource");
 		SqlDataSourceName dsName = (SqlDataSourceName)dsProperty.getValue();
 		
		if (dsName == null){
			dsProperty.setUnusable("Invalid Database name");
			return null;
		}

		Property spProperty = config.getProperty(STORED_PROC);
		if (spProperty == null) 
			return null;
		
		String spName = (String) spProperty.getValue();
		DbmDatabase database = owner.getProject().getDataSourcesPool().getDbmDatabase(conn, false);
		DbmStoredProcedure storedProc = database.getStoredProcedure(spName);
		if (storedProc == null){
			spProperty.setUnusable("Stored Procedure not found in database.");
			return null;
		}
		return storedProc;
	}

	/**
	 * Builds a required nodespec definition named and labelled after the column. The Type
	 * meta-property that refers to the business object type is added only when a type was found
	 * for the column's SQL type.
	 */
	private PropertyDefinition createInputPropertyDefinition( DbmProcedureColumn col, BusinessObjectType bot)
	{
		PropertyDefinition pd = PropertyDefinition.createDefinition(col.getName(), "nodespec");
		pd.setOptional(false, null);
		if (bot != null){
			DadNodeReference dnr = new DadNodeReference();
			dnr.setBotReference(bot.getName().toString(), null);
			Property nodeType = Property.createDadNodeRefValue("Type", dnr);
			pd.addMetaProperty(nodeType, null);
		}
		Property p = Property.createLabel(col.getName());
		pd.addMetaProperty(p, null);
		return pd;
	}
	
	/**
	 * Starts from the input definition and adds isDestination=true, which
	 * validateProcedureParameters checks. Out and return parameters become optional, while in-out
	 * parameters stay required like inputs.
	 */
	private PropertyDefinition createOutputPropertyDefinition(DbmProcedureColumn col, BusinessObjectType bot)
	{
		PropertyDefinition pd = createInputPropertyDefinition(col, bot);
		if (col.getColumnType() != DatabaseMetaData.procedureColumnInOut)
			pd.setOptional(true,null);
		Property p = Property.createBooleanValue("isDestination", Boolean.TRUE);
		pd.addMetaProperty(p, null);
		return pd;
	}

	/**
	 * Only procedureColumnIn goes to the input list, and every other type goes to the output list,
	 * keeping the relative order. Both lists are replaced, not appended to, on each call.
	 */
	private void loadParameters(List<Param> allParameters)
	{
		_inputParams = new ArrayList<Param>();
		_outputParams = new ArrayList<Param>();
		for(Param param : allParameters){
			if (param.getColumnType() == DatabaseMetaData.procedureColumnIn)
				_inputParams.add(param);
			else
				_outputParams.add(param);
		}
	}

}
