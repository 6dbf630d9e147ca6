/*
 * Models one configured SQL query: its input parameters, SQL origin, name, group, category, data
 * source and three flags, with every setter firing a change notification. XML field descriptors
 * drive how the definition is decoded. The design-time build phases open a connection and database
 * metamodel for the data source, index the input parameters by name, and test-run the query
 * against the database, keeping any failure as a reported error message. At run time the query
 * runs as a single-row lookup (optionally cached by input values) or as a multi-row query that
 * builds a node tree, using prepared statements from the project's data sources pool, which
 * unbuildRunTime closes before dropping the cache.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.database.ResultSetPage;
import com.zenvavio.database.dbmetamodel.DatabaseType;
import com.zenvavio.database.dbmetamodel.DbmDatabase;
import com.zenvavio.database.dbmetamodel.DbmStoredProcedure;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DataSourcesPool;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContextProvider;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.parsers.CsvParser;
import com.zenvavio.transformer.util.CompositeKey;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config fields come first, then design-time state prefixed d_ and run-time state prefixed r_;
 * design-time fields are filled by the buildDesignTime phases and the r_ helpers are created
 * lazily once run time is loaded.
 */
public class SqlQueryDefinition extends ConfigObject implements
        HasDescription, HasCategory, DGRelated {

	/**
	 * Ordered input parameters; init creates the list and no accessor below checks it for null, so
	 * init must have run first.
	 */
	private List<SqlInputParameter> _sqlInputParameter;
	private Description _description;
	private SqlOrigin _sqlOrigin;
	private Name _name;
	private DefinitionGroupReference _groupReference;
	private Literal _category;
	private SqlDataSourceName _dataSource;
	private boolean _revealCatalogsAndSchemas;
	/**
	 * When false, buildInputOutProperties adds the output properties and the optional IsCaching
	 * property; when true neither is added.
	 */
	private boolean _multiRowResultSet;
	/**
	 * When true, buildDesignTime2PostChildren skips the test run and records a not-validated
	 * message, which still marks the definition as having a content error.
	 */
	private boolean _suppressAutoDbmsValidation;
    public static final String LOOKUP_CATEGORY = "SQL Lookups";
    public static final String QUERY_CATEGORY = "SQL Queries";
    /**
     * Name of the optional boolean property added for single-row queries in
     * buildInputOutProperties.
     */
    public static final String IS_CACHING_PROPERTY = "IsCaching";

	/**
	 * An out-of-range index throws from the underlying list.
	 */
	public SqlInputParameter getSqlInputParameter(int index) {
		return _sqlInputParameter.get(index);
	}

	public int getSqlInputParameterCount() {
		return _sqlInputParameter.size();
	}

	public int indexOfSqlInputParameter(SqlInputParameter aValue) {
		return _sqlInputParameter.indexOf(aValue);
	}

	/**
	 * The child is attached to this container and given its state before the notification fires,
	 * so listeners see an attached child; the reported index is the new last position, count minus
	 * one.
	 */
	public void addSqlInputParameter(SqlInputParameter aValue,
			ConfigUpdater originator) {
		if (aValue == null) {
			throw new IllegalArgumentException("Cannot add a null value to a list");
		}
		_sqlInputParameter.add(aValue);
		aValue.setContainingObject(this, "SqlInputParameter");
		setChildState(aValue);
		fireInsertedNotification("SqlInputParameter", getSqlInputParameterCount() - 1, aValue, originator);
	}

	public void addSqlInputParameter(int index, SqlInputParameter aValue,
			ConfigUpdater originator) {
		if (aValue == null) {
			throw new IllegalArgumentException("Cannot add a null value to a list");
		}
		_sqlInputParameter.add(index, aValue);
		aValue.setContainingObject(this, "SqlInputParameter");
		setChildState(aValue);
		fireInsertedNotification("SqlInputParameter", index, aValue, originator);
	}

	/**
	 * The old child is finished before it leaves the list, and the deleted notification fires only
	 * when something non-null was there.
	 */
	public void removeSqlInputParameter(int index, ConfigUpdater originator) {
		SqlInputParameter existing = getSqlInputParameter(index);
		if (existing != null) {
			existing.finished();
		}
		_sqlInputParameter.remove(index);
		if (existing != null) {
			fireDeletedNotification("SqlInputParameter", index, existing, originator);
		}
	}

	/**
	 * Uses equals-based indexOf, so the first matching entry is removed; an absent target throws
	 * instead of doing nothing.
	 */
	public void removeSqlInputParameter(SqlInputParameter target,
			ConfigUpdater originator) {
		int index = _sqlInputParameter.indexOf(target);
		if (index == -1) {
			throw new IllegalArgumentException("target object not present");
		}
		removeSqlInputParameter(index, originator);
	}

	/**
	 * The previous child is finished and the notification carries both the old and the new value
	 * so listeners can compare them.
	 */
	public void setSqlInputParameter(int index, SqlInputParameter aValue,
			ConfigUpdater originator) {
		if (aValue == null) {
			throw new IllegalArgumentException("Cannot set a null value in a list");
		}
		SqlInputParameter existing = getSqlInputParameter(index);
		if (existing != null) {
			existing.finished();
		}
		_sqlInputParameter.set(index, aValue);
		aValue.setContainingObject(this, "SqlInputParameter");
		setChildState(aValue);
		fireChangedNotification("SqlInputParameter", index, existing, aValue, originator);
	}

	/**
	 * Locates the old value by equals and delegates to setSqlInputParameter, so the same
	 * finish-attach-notify steps apply.
	 */
	public void replaceSqlInputParameter(SqlInputParameter oldValue,
			SqlInputParameter newValue, ConfigUpdater originator) {
		if (newValue == null) {
			throw new IllegalArgumentException("Cannot replace a value in a list with null");
		}
		int index = _sqlInputParameter.indexOf(oldValue);
		if (index == -1) {
			throw new IllegalArgumentException("target object not present");
		}
		setSqlInputParameter(index, newValue, originator);
	}

	/**
	 * newIndex counts positions after the removal: for [A,B,C], moving 0 to 2 removes A giving
	 * [B,C], then inserts at 2 giving [B,C,A]. The same object is passed as old and new value, and
	 * no finish or reattach happens because the child stays in this container.
	 */
	public void resequenceSqlInputParameter(int oldIndex, int newIndex,
			ConfigUpdater originator) {
		SqlInputParameter oldValue = _sqlInputParameter.remove(oldIndex);
		_sqlInputParameter.add(newIndex, oldValue);
		fireResequencedNotification("SqlInputParameter", oldIndex, oldValue,
				newIndex, oldValue, originator);
	}

	@Override
	public Description getDescription() {
		return _description;
	}

	@Override
	public void setDescription(Description aValue, ConfigUpdater originator) {
		Description existing = getDescription();
		_description = aValue;
		fireChangedNotification("Description", -1, existing, aValue, originator);
	}

	public SqlOrigin getSqlOrigin() {
		return _sqlOrigin;
	}

	/**
	 * Unlike the simple setters, the old origin is finished and a non-null new one is attached as
	 * a child; null clears the origin.
	 */
	public void setSqlOrigin(SqlOrigin aValue, ConfigUpdater originator) {
		SqlOrigin existing = getSqlOrigin();
		if (existing != null) {
			existing.finished();
		}
		_sqlOrigin = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "SqlOrigin");
			setChildState(aValue);
		}
		fireChangedNotification("SqlOrigin", -1, existing, aValue, originator);
	}

	@Override
	public Name getName() {
		return _name;
	}

	@Override
	public void setName(Name aValue, ConfigUpdater originator) {
		Name existing = getName();
		_name = aValue;
		fireChangedNotification("name", -1, existing, aValue, originator);
	}

	@Override
	public DefinitionGroupReference getGroupReference() {
		return _groupReference;
	}

	/**
	 * The assertion requires a reference built with this object as its container, which the String
	 * overload below does; the old reference is finished before being replaced.
	 */
	public void setGroupReference(DefinitionGroupReference aValue,
			ConfigUpdater originator) {
		assert aValue == null || aValue.getContainingObject() == this;
		DefinitionGroupReference existing = getGroupReference();
		if (existing != null) {
			existing.finished();
		}
		_groupReference = aValue;
		setReferenceState(aValue);
		fireChangedNotification("group", -1, existing, aValue, originator);
	}

	@Override
	public void setGroupReference(String aName, ConfigUpdater originator) {
		DefinitionGroupReference ref = null;
		if (aName != null) {
			ref = new DefinitionGroupReference(this, aName);
		}
		setGroupReference(ref, originator);
	}

	@Override
	public Literal getCategory() {
		return _category;
	}

	@Override
	public void setCategory(Literal aValue, ConfigUpdater originator) {
		Literal existing = getCategory();
		_category = aValue;
		fireChangedNotification("category", -1, existing, aValue, originator);
	}

	public SqlDataSourceName getDataSource() {
		return _dataSource;
	}

	public void setDataSource(SqlDataSourceName aValue, ConfigUpdater originator) {
		SqlDataSourceName existing = getDataSource();
		_dataSource = aValue;
		fireChangedNotification("dataSource", -1, existing, aValue, originator);
	}

	public boolean getRevealCatalogsAndSchemas() {
		return _revealCatalogsAndSchemas;
	}

	/**
	 * Primitive values are boxed so the notification can carry old and new values as objects.
	 */
	public void setRevealCatalogsAndSchemas(boolean aValue, ConfigUpdater originator) {
		boolean existing = getRevealCatalogsAndSchemas();
		_revealCatalogsAndSchemas = aValue;
		fireChangedNotification("revealCatalogsAndSchemas", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	public boolean getMultiRowResultSet() {
		return _multiRowResultSet;
	}

	public void setMultiRowResultSet(boolean aValue, ConfigUpdater originator) {
		boolean existing = getMultiRowResultSet();
		_multiRowResultSet = aValue;
		fireChangedNotification("multiRowResultSet", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	public boolean getSuppressAutoDbmsValidation() {
		return _suppressAutoDbmsValidation;
	}

	public void setSuppressAutoDbmsValidation(boolean aValue,
			ConfigUpdater originator) {
		boolean existing = getSuppressAutoDbmsValidation();
		_suppressAutoDbmsValidation = aValue;
		fireChangedNotification("suppressAutoDbmsValidation", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
	}

	@Override
	public void init() {
		_sqlInputParameter = new ArrayList<SqlInputParameter>();
		_description = null;
		_sqlOrigin = null;
		_name = null;
		_groupReference = null;
		_category = null;
		_dataSource = null;
		_revealCatalogsAndSchemas = false;
		_multiRowResultSet = false;
		_suppressAutoDbmsValidation = false;
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder,
			ConfigDecodable parent) throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		endConstruction(
			SqlQueryDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			SqlQueryDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), 
			false,
			this
		);
	}

	/**
	 * Holder class so the descriptor container is built on first use, under the
	 * class-initialisation guarantee of the JVM.
	 */
	private static class SqlQueryDefinitionDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER
			= new DescriptorsContainer(
			SqlQueryDefinition.class, null,
			makeSqlQueryDefinitionDescriptors(), null
		);
	}

	/**
	 * Each entry gives the field name, its XML type, whether it is an element or an attribute, and
	 * its occurrence bounds; for example SqlOrigin is required exactly once (1,1) while
	 * Description is optional (0,1).
	 */
	private static Collection<XMLFieldDescriptor> makeSqlQueryDefinitionDescriptors() {
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor(
			"SqlInputParameter", "tmd:SqlInputParameter", 
			XMLFieldDescriptor.ELEMENT_REP, 0, -1));
		l.add(new XMLFieldDescriptor(
			"Description", "tmd:Description", 
			XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor(
			"SqlOrigin", "tmd:SqlOrigin", 
			XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor(
			"name", "tmd:Name", 
			XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		l.add(new XMLFieldDescriptor(
			"group", "tmd:DefinitionGroupReference", 
			XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		l.add(new XMLFieldDescriptor(
			"category", "tmd:Literal", 
			XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		l.add(new XMLFieldDescriptor(
			"dataSource", "tmd:SqlDataSourceName", 
			XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		l.add(new XMLFieldDescriptor(
			"revealCatalogsAndSchemas", "xs:boolean", 
			XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		l.add(new XMLFieldDescriptor(
			"multiRowResultSet", "xs:boolean", 
			XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		l.add(new XMLFieldDescriptor(
			"suppressAutoDbmsValidation", "xs:boolean", 
			XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getSqlQueryDefinitionDescriptors() {
		return SqlQueryDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getSqlQueryDefinitionDescriptors();
	}

	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		Object list = super.getFieldValuesOfTypeNested();
		if (_sqlInputParameter.size() > 0)
			list = LazyList.add(list, _sqlInputParameter);
		if (_sqlOrigin != null)
			list = LazyList.add(list, _sqlOrigin);
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_NESTEDOBJ_ARRAY;
		if (list instanceof ConfigObject[])
			return (ConfigObject[])list;
		ConfigObject[] nestedObjects = new ConfigObject[size];
		for (int i = 0; i < size; ++i)
			nestedObjects[i] = (ConfigObject)LazyList.get(list, i);
		return nestedObjects;
	}

	@Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_groupReference != null)
			list = LazyList.add(list, _groupReference);
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_SMARTREF_ARRAY;
		if (list instanceof SmartReference[])
			return (SmartReference[])list;
		SmartReference[] references = new SmartReference[size];
		for (int i = 0; i < size; ++i)
			references[i] = (SmartReference)LazyList.get(list, i);
		return references;
	}

	@Override
	protected ValidatedValue[] getFieldValuesOfTypeSimple() {
		Object list = super.getFieldValuesOfTypeSimple();
		if (_description != null)
			list = LazyList.add(list, _description);
		if (_name != null)
			list = LazyList.add(list, _name);
		if (_category != null)
			list = LazyList.add(list, _category);
		if (_dataSource != null)
			list = LazyList.add(list, _dataSource);
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_SIMPLE_ARRAY;
		if (list instanceof ValidatedValue[])
			return (ValidatedValue[])list;
		ValidatedValue[] simpleValues = new ValidatedValue[size];
		for (int i = 0; i < size; ++i)
			simpleValues[i] = (ValidatedValue)LazyList.get(list, i);
		return simpleValues;
	}

	/**
	 * Shared category literals built from the two category names above.
	 */
	public static final Literal LOOKUP_CATEGORY_LITERAL =
		new Literal(LOOKUP_CATEGORY);
    public static final Literal QUERY_CATEGORY_LITERAL =
		new Literal(QUERY_CATEGORY);
	/**
	 * SQL type registered for the first out parameter of a callable statement in execute, whose
	 * value is then read back as a ResultSet.
	 */
	private static final int ORACLE_CURSOR_TYPE = -10;
	/**
	 * Data source the current connection and metamodel were built for; compared by identity to
	 * decide whether to reconnect.
	 */
	private SqlDataSourceName d_lastDataSource;
	/**
	 * Maps each parameter name to a parameter; rebuilt in buildDesignTime1PostChildren and null
	 * until then.
	 */
	private Map<String, SqlInputParameter> d_inputNameMap;
	/**
	 * Cached input/output property set, cleared on each design-time build and rebuilt on demand.
	 */
	private PropertyDefinitionSet d_propertyDefinitionSet;
	private DbmDatabase d_dbm;
	/**
	 * Design-time connection, closed whenever the data source object changes or design-time
	 * objects are destroyed.
	 */
	private Connection d_connection;
	private String d_testSqlError;
	private ResultSetPage d_testResultsPage;
	private List<SqlResultColumn> d_resultColumns;
	/**
	 * Synthetic top-level node whose single child is the row node; it is the definition of the
	 * root node built by rexecuteAsQuery.
	 */
	private DadNode r_bigDaddy = new EntireResultSetDadNode();
	/**
	 * Shared across all instances and created lazily by getParser.
	 */
	private static Parser _parser = null;
	private SqlInserter r_inserter;
	private SqlUpdater r_updater;
	private SqlDeleter r_deleter;
	private SqlSelecter r_selecter;
	/**
	 * Lookup results keyed by the input values; created on first cached lookup and discarded in
	 * unbuildRunTime.
	 */
	private HashMap<CompositeKey, Object[]> r_cache;


	@Override
	protected void buildDesignTime1PreChildren() {
		LOG.debug("buildDesignTime1PreChildren for {}", getName());
		if (_dataSource!=d_lastDataSource) {
			if (d_lastDataSource!=null) {
				d_lastDataSource.finished();
			}
			if (d_connection!=null) {
				try {
					d_connection.close();
				}
				catch (SQLException ignored) {
				}
			}
			d_lastDataSource = _dataSource;
			d_dbm = null;
			d_connection = null;
			// Load database connection
			if (_dataSource!=null) {
				Project p = getProject();
				_dataSource.resolveName(p);
				if (_dataSource.isValid()) {
					d_connection = _dataSource.getDesignTimeConnection();
					if (d_connection!=null) {
						try {
							// The metamodel is fetched from the project pool, which receives the
							// reveal flag so it can include catalogs and schemas.
							d_dbm = p.getDataSourcesPool().getDbmDatabase(d_connection, _revealCatalogsAndSchemas);
						}
						catch (SQLException e) {
							// The failure is shown to the user and the metamodel stays null, so
							// later steps see no metamodel.
							TransformerEnv.displayException(e);
						}
					}
				}
			}
		}
			
		// Also refetches when only the flag changed: a metamodel loaded with reveal false is
		// replaced once the flag is set true, reusing the same connection.
		if (d_dbm!=null&&_revealCatalogsAndSchemas!=d_dbm.wasAskedToRevealCatalogsAndSchemas()) {
			try {
				d_dbm = getProject().getDataSourcesPool().getDbmDatabase(d_connection, _revealCatalogsAndSchemas);
			}
			catch (SQLException e) {
				TransformerEnv.displayException(e);
			}
		}
		checkPrimitiveProblems();
	}

	@Override
	protected void buildDesignTime1PostChildren() {
		super.buildDesignTime1PostChildren();
		CategoryUtils.validateText(_category);

		d_propertyDefinitionSet = null;
		int inCount = getSqlInputParameterCount();
		d_inputNameMap = new HashMap<String, SqlInputParameter>(inCount);
		for (int i=0; i<inCount; ++i) {
			SqlInputParameter inp = getSqlInputParameter(i);
			if (inp==null) {
				continue;
			}
			Name inpName = inp.getName();
			if (inpName==null) {
				continue;
			}
			// put returns the earlier parameter with the same name, and both are flagged while the
			// map keeps the later one. For names id, x, id the first id is set false, then the
			// third put returns it and both ids become flagged.
			SqlInputParameter duplicate = d_inputNameMap.put(inpName.toString(), inp);
			if (duplicate!=null) {
				inp.setNameIsDuplicate(true);
				duplicate.setNameIsDuplicate(true);
			}
			else {
				inp.setNameIsDuplicate(false);
			}
		}

	}

	@Override
	protected void buildDesignTime2PostChildren() {
		d_testSqlError = null;
		d_resultColumns = null;
		destroyDesignTimeTestSqlObjects();
		setHasNonPrimitiveContentError(false);

		if (!isInError()&&!isChildInError()) {
			if (_suppressAutoDbmsValidation) {
				d_testSqlError = "Query Definition has not been validated against database";
			}
			else {
				// Calls the origin without a null check; when no result columns exist the database
				// is not contacted.
				if (_sqlOrigin.hasNoResultColumns()) {
					d_testSqlError = "No result columns have been defined";
				}
				else {
					try {
						d_testResultsPage = doTest();
					}
					catch (SQLException | DataException e) {
						// The exception message becomes the reported error; generateResultColumns
						// can also set d_testSqlError during doTest without throwing, and the
						// check below covers both.
						d_testSqlError = e.getMessage();
					}
				}
				if (d_testSqlError!=null) {
					setHasNonPrimitiveContentError(true);
				}
			}
			// Runs whenever there are no errors, whether or not validation was suppressed or the
			// test failed.
			SqlManualQuery manQ = getSqlOrigin().getSqlManualQuery();
			if (manQ!=null) {
				manQ.buildResultColumns();
			}
		}
	}

	@Override
	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
		if (d_testSqlError!=null) {
			recursion.appendErrorMessage(d_testSqlError);
		}
	}

	@Override
	protected void unbuildDesignTime() {
		if (_dataSource!=null) {
			_dataSource.finished();
		}
		d_lastDataSource = null;
		destroyAllDesignTimeSqlObjects();
	}

	/**
	 * Only drops references; the helpers' prepared statements are closed through the pool in
	 * unbuildRunTime.
	 */
	private void destroyDesignTimeTestSqlObjects() {
		r_inserter = null;
		r_updater = null;
		r_deleter = null;
		r_selecter = null;
		d_testResultsPage = null;
	}

	/**
	 * Also closes the design-time connection, ignoring close failures, and clears the metamodel.
	 */
	private void destroyAllDesignTimeSqlObjects() {
		LOG.debug("Destroying designtime sql objects for {}", getName());
		destroyDesignTimeTestSqlObjects();
		if (d_connection!=null) {
			try {
				d_connection.close();
			}
			catch (SQLException ignored) {
			}
		}
		d_lastDataSource = null;
		d_connection = null;
		d_dbm = null;
	}

	@Override
	protected void buildRunTime() {
		if (!TransformerEnv.isGUI()) {
			destroyAllDesignTimeSqlObjects();		// Clear design time data not needed at run time
			getProject().getDataSourcesPool().closeFreeConnections();
		}
	}

	@Override
	protected void unbuildRunTime() {
		Project p = getProject();
		if (p!=null) {
			DataSourcesPool dsp = p.getDataSourcesPool();
			if (dsp!=null) {
				dsp.closePreparedStatements(this);
				if (r_inserter!=null) {
					dsp.closePreparedStatements(r_inserter);
				}
				if (r_deleter!=null) {
					dsp.closePreparedStatements(r_deleter);
				}
				if (r_selecter!=null) {
					dsp.closePreparedStatements(r_selecter);
				}
				if (r_updater!=null) {
					dsp.closePreparedStatements(r_updater);
				}
			}
		}
		removeCache();
	}

	/**
	 * Synchronized on the same monitor as rcachedLookup so a lookup cannot refill the map while it
	 * is being discarded.
	 */
	private synchronized void removeCache() {
		resetCache();
		r_cache = null;
	}

	private void buildInputOutProperties() {
		// Input properties come first in parameter order; single-row queries then add the output
		// properties from the origin and an optional boolean IsCaching property labelled "Is
		// Caching" with default false.
		d_propertyDefinitionSet = new PropertyDefinitionSet();
		for (int i=0; i<getSqlInputParameterCount(); i++) {
			PropertyDefinition pd = getSqlInputParameter(i).makePropertyDefinition();
			d_propertyDefinitionSet.addPropertyDefinition(pd, null);
		}
		if (!_multiRowResultSet) {
			_sqlOrigin.makeOutputPropertyDefinitions(d_propertyDefinitionSet);
			// Add Cached property for results
			PropertyDefinition pd = PropertyDefinition.createOptionalDefinition(IS_CACHING_PROPERTY, "boolean",
				"Should the Query cache the results");
			Property label = Property.createLabel("Is Caching");
			Property def = Property.createBooleanValue("DefaultValue", false);
			pd.addMetaProperty(label, null);
			pd.addMetaProperty(def, null);
			pd.applyDefaults();
			d_propertyDefinitionSet.addPropertyDefinition(pd, null);
		}
		d_propertyDefinitionSet.setProject(getProject());
	}

	/**
	 * Synchronized so concurrent callers build the set once and share it.
	 */
	public synchronized PropertyDefinitionSet getInputOutputPropertyDefinitionSet() {
		if (d_propertyDefinitionSet==null) {
			buildInputOutProperties();
		}
		return d_propertyDefinitionSet;
	}

	public final DadNode dgetResultSetRowDadNode() {
		return _sqlOrigin.dgetDadNode();
	}

	public DbmDatabase dgetDbm() {
		return d_dbm;
	}

	public final String dgetSql() {
		if (_sqlOrigin!=null) {
			return _sqlOrigin.dgetSql();
		}
		return null;
	}

	public final boolean isFunction() {
		// False when no origin is set.
		return _sqlOrigin!=null&&_sqlOrigin.isFunction();
	}

	public final boolean dCanTest() {
		// Same condition buildDesignTime2PostChildren uses before testing, without the suppression
		// flag; it calls the origin without a null check.
		return !isInError()&&!isChildInError()&&!_sqlOrigin.hasNoResultColumns();
	}

	public final String dgetTestSqlError() {
		return d_testSqlError;
	}

	public final ResultSetPage dgetTestResultsPage() {
		return d_testResultsPage;
	}

	/**
	 * Returns null for unknown names, and the map itself is null before the first design-time
	 * build.
	 */
	SqlInputParameter getSqlInputParameter(String parameterName) {
		return d_inputNameMap.get(parameterName);
	}

	public static SqlQueryDefinition getSqlQueryDefinitionRuntime(Project project, String group,
			String groupName, String queryName)
			throws ConfigFileStructureException, ConfigFileContentException {
		ConfigObject sql = project.getRunTimeObject(group, groupName, GroupName.SQL_QUERIES.toString(),
				queryName);
		return (SqlQueryDefinition)sql;
	}

	public ResultSetPage doTest()
		throws SQLException, DataException {
		// Build a list of the SQL transformer values by using the SQL values from the test transformer objects
		int paramCount = getSqlInputParameterCount();
		List<Object> testValues = new ArrayList<Object>(paramCount);
		for (int i=0; i<paramCount; ++i) {
			testValues.add(getSqlInputParameter(i).dgetTestTransformerObject());
		}

		PreparedStatement testStatement = null;
		ResultSet testResultSet = null;
		ResultSetPage testResultsPage = null;
		try {
			if (isFunction()) {
				testStatement = d_connection.prepareCall(dgetSql());
			}
			else {
				testStatement = d_connection.prepareStatement(dgetSql());
			}

			testResultSet = executeStatement(testStatement, testValues.toArray(new Object[testValues.size()]));
			if (testResultSet!=null) {
				if (getSqlOrigin().getSqlManualQuery()!=null) {
					generateResultColumns(testResultSet.getMetaData());
				}
				testResultsPage = new ResultSetPage(testResultSet);
			}
		}
		finally {
			try {
				if (testResultSet!=null) {
					testResultSet.close();
				}
			}
			finally {
				if (testStatement!=null) {
					testStatement.close();
				}
			}
		}
		return testResultsPage;
	}

	private ResultSet executeStatement(PreparedStatement ps, Object[] actualParams)
		throws SQLException, DataException {
		int actualParamCount = actualParams==null?0:actualParams.length;
		if (actualParamCount!=getSqlInputParameterCount()) {
			throw new IllegalArgumentException("" + actualParamCount + " parameters supplied but "
				+ getSqlInputParameterCount() + " required");
		}
		if (actualParams!=null) {
			_sqlOrigin.rsetParameterValues(ps, actualParams);
		}
		else {
			_sqlOrigin.rsetParameterValues(ps, new Object[0]);
		}
		return execute(ps);
	}

	ResultSet execute(PreparedStatement ps)
		throws SQLException {
		if (ps instanceof CallableStatement) {
			final CallableStatement cs = (CallableStatement)ps;
			cs.registerOutParameter(1, ORACLE_CURSOR_TYPE);
			cs.execute();
			return (ResultSet)cs.getObject(1);
		}
		else {
			return ps.executeQuery();
		}
	}

	public Object[] rexecuteAsLookup(Object[] inputParamValues,
			RuntimeContextProvider runtime)
		throws SQLException, DataException, BotConstructionException {
		requireRuntimeIsLoaded();
		PreparedStatement ps = getProject().getDataSourcesPool().getPreparedStatement(runtime, this);
		ResultSet rs = executeStatement(ps, inputParamValues);

		DadNode middleSizeDaddy = dgetResultSetRowDadNode();
		ComplexContentInterface cci = middleSizeDaddy.dgetComplexContent(DadNode.RUNTIME_TREE);
		int colCount = cci.dgetChildCount();
		Object[] results = new Object[colCount];

		if (rs.next()) {
			for (int i = 0; i<colCount; i++) {
				DadNode littleDaddy = cci.dgetChild(i);
				BOTValueAdapter adapter = littleDaddy.dgetBOT().getBOTValueAdapter();
				results[i] = adapter.transformerFromSql(rs, i + 1);
			}
		}
		rs.close();
		ps.clearParameters();
		return results;
	}


	public synchronized Object[] rcachedLookup(Object[] inputParamValues,
			RuntimeContextProvider runtime)
		throws SQLException, DataException, BotConstructionException {
		requireRuntimeIsLoaded();
		if (r_cache==null) {
			r_cache = new HashMap<CompositeKey, Object[]>();
		}
		CompositeKey key = new CompositeKey(inputParamValues);
		if (r_cache.containsKey(key)) {
			return r_cache.get(key);
		}
		else {
			Object[] results = rexecuteAsLookup(inputParamValues, runtime);
			r_cache.put(key, results);
			return results;
		}
	}

	public synchronized void resetCache() {
		// Empties the cache but keeps the map for later lookups.
		if (r_cache!=null) {
			r_cache.clear();
		}
	}

	public MomNode rexecuteAsQuery(Object[] inputParamValues,
			RuntimeContextProvider runtime, ExceptionMask mask)
		throws SQLException, DataException, MomNodeException {
		requireRuntimeIsLoaded();
		PreparedStatement ps = getProject().getDataSourcesPool().getPreparedStatement(runtime, this);
		ComplexNode bigMomma = new ComplexNode(r_bigDaddy);
		try (ResultSet rs = executeStatement(ps, inputParamValues)) {
			while (rs.next()) {
				MomNode middleSizeMomma = rgetResultRowAsMomNode(rs, mask);
				bigMomma.appendChild(middleSizeMomma, 0, mask);
			}
		}
		finally {
			ps.clearParameters();
		}
		return bigMomma;
	}

	MomNode rgetResultRowAsMomNode(ResultSet rs, ExceptionMask mask)
		throws SQLException, MomNodeException {
		requireRuntimeIsLoaded();
		DadNode dn = dgetResultSetRowDadNode();
		ComplexContentInterface cci = dn.dgetComplexContent(DadNode.RUNTIME_TREE);
		int colCount = cci.dgetChildCount();
		ComplexNode middleSizeMomma = new ComplexNode(dn);
		for (int i = 0; i<colCount; i++) {
			DadNode littleDaddy = cci.dgetChild(i);
			SimpleNode littleMomma = new SimpleNode(littleDaddy);
			BOTValueAdapter adapter = littleDaddy.dgetBOT().getBOTValueAdapter();

			Object o = adapter.transformerFromSql(rs, i + 1);
			littleMomma.setObjectValue(o, mask);
			middleSizeMomma.appendChild(littleMomma, i, mask);
		}
		return middleSizeMomma;
	}

	public SqlInserter rgetInserter(boolean withGeneratedKeys) {
		// Created once per definition: withGeneratedKeys only takes effect on the first call, and
		// later calls return the existing inserter whatever they pass.
		requireRuntimeIsLoaded();
		if (r_inserter==null) {
			r_inserter = new SqlInserter(this, withGeneratedKeys);
		}
		return r_inserter;
	}

	public SqlUpdater rgetUpdater() {
		requireRuntimeIsLoaded();
		if (r_updater==null) {
			r_updater = new SqlUpdater(this);
		}
		return r_updater;
	}

	public SqlDeleter rgetDeleter() {
		requireRuntimeIsLoaded();
		if (r_deleter==null) {
			r_deleter = new SqlDeleter(this);
		}
		return r_deleter;
	}

	public SqlSelecter rgetSelector()
		throws SQLException {
		requireRuntimeIsLoaded();
		if (r_selecter==null) {
			r_selecter = new SqlSelecter(this);
		}
		return r_selecter;
	}

	public synchronized static Parser getParser() {
		// Synchronized so the shared parser is created once.
		if (_parser==null) {
			_parser = new SQLParser();
		}
		return _parser;
	}

	public static boolean canCallStoredProcedureAsQuery(DbmStoredProcedure dsp) {
		// The procedure must be usable and take inputs only; on Oracle it must also return a
		// cursor, so an Oracle procedure that does not is rejected while other servers need only
		// the first two checks.
		return dsp.isUsable()
			&&dsp.usesInputsOnly()
			&&(dsp.getDatabaseServer().getType()!=DatabaseType.ORACLE
				||dsp.getProcType()==DbmStoredProcedure.RETURNS_CURSOR);
	}

	List<SqlResultColumn> dgetSqlResultColumns() {
		return d_resultColumns;
	}

	/**
	 * Columns are typed by SQL type first, then by the driver's column class loaded with the
	 * metadata object's class loader; an unloaded class leaves null passed to getBOTForClass.
	 * Every column is added, but only the first problem is recorded: unknown type, invalid name or
	 * repeated name. For columns ID, NAME, ID the third add leaves the set size at two, giving the
	 * duplicate message.
	 */
	private void generateResultColumns(ResultSetMetaData rsmd) throws SQLException {
		boolean isManualQuery = getSqlOrigin().getSqlManualQuery() != null;
		if (!isManualQuery) {
			throw new IllegalStateException("Do not have a manual query!");
		}
		if (rsmd != null) {
			List<SqlResultColumn> result = new ArrayList<SqlResultColumn>();
			Set<String> existingNames = new HashSet<String>();
			boolean columnError = false;
			final BusinessObjectTypes types=BusinessObjectTypes.getBusinessObjectTypes(getProject());
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				String name = rsmd.getColumnName(i);
				int columnType = rsmd.getColumnType(i);
				BusinessObjectType bot = types.getBOTForSqlType(columnType);
				if (bot==null) {
					Class clazz = null;
					String className = rsmd.getColumnClassName(i);
					if (className != null) {
						try {
							clazz = Class.forName(className, true, rsmd.getClass().getClassLoader());
						} catch (ClassNotFoundException cnfe) {
							// Just drop through and leave clazz as null
						}
						bot = types.getBOTForClass(clazz);
					}
				}
				SqlResultColumn col = new SqlResultColumn(name, bot, this);
				result.add(col);

				if (!columnError) {
					Name columnName = col.getName();
					if (bot!=null&&"Unknown".equals(bot.getName().toString())) {
						d_testSqlError = "Column data type not recognized for " + name;
						columnError = true;
					} else if (!columnName.isValid()) {
						d_testSqlError = columnName.getValidationMessage();
						columnError = true;
					} else {
						int nameCount = existingNames.size();
						existingNames.add(name);
						if (nameCount==existingNames.size()) {
							d_testSqlError = "Multiple Result Columns with the name, '" + name + "'";
							columnError = true;
						}
					}
				}
			}
			d_resultColumns = result;
		}
	}


	/**
	 * Root definition for query results: occurs once, named RESULTSET, has no parent, and always
	 * returns the same content object.
	 */
	private class EntireResultSetDadNode extends VirtualDadNodeAdapter {

		private EntireResultSetComplex _complex;

		EntireResultSetDadNode() {
			_complex = new EntireResultSetComplex();
		}

		@Override
		public Project getProject() {
			return SqlQueryDefinition.this.getProject();
		}

		@Override
		public ConfigObject getDefiningConfigObject() {
			return SqlQueryDefinition.this;
		}

		@Override
		public Occurrence getMaxOccurs() {
			return Occurrence.OCCURS_ONCE;
		}

		@Override
		public Occurrence getMinOccurs() {
			return Occurrence.OCCURS_ONCE;
		}

		@Override
		public Name getName() {
			return new Name("RESULTSET");
		}

		@Override
		public DadNode getParentDadNode() {
			return null; // Top level
		}

		@Override
		public ComplexContentInterface dgetComplexContent(short usage) {
			return _complex;
		}


		/**
		 * Exactly one child, the row node; name lookups compare against the enclosing query
		 * definition's name, not RESULTSET.
		 */
		private class EntireResultSetComplex extends VirtualComplexContentAdapter {

			@Override
			public DadNode dgetChild(int index) {
				return index == 0 ? dgetResultSetRowDadNode() : null;
			}

			@Override
			public int dgetChildCount() {
				return 1;
			}

			@Override
			public DadNode dgetChildOfName(String name) {
				if (_name.strequals(name)) {
					return dgetResultSetRowDadNode();
				}
				return null;
			}

			@Override
			public Compositor dgetCompositor() {
				return Compositor.SEQUENCE_COMPOSITOR;
			}

			@Override
			public int dgetIndexOfChild(Object aChild) {
				return aChild == dgetResultSetRowDadNode() ? 0 : -1;
			}

			@Override
			public int rgetChildIndexForName(String name) {
				if (_name.strequals(name)) {
					return 0;
				}
				return -1;
			}
		}
	}


	/**
	 * CSV parser with its separator changed from the default.
	 */
	private static class SQLParser extends CsvParser {
		SQLParser() {
			super();
			setSeparator("\\x01");
		}
	}


	@Override
	public String getCanonicalConfigFileName() {
		return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.SQL_QUERIES);
	}

	private static final Logger LOG = LoggerFactory.getLogger(SqlQueryDefinition.class);


}
