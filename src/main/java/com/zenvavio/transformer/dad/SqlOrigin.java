package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.util.LazyList;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Supplier of SQL within Database Access Definitions.
 * 
 */
public class SqlOrigin extends ConfigObject
{

    //  <SqlAutoQuery> xref => SqlAutoQuery
    private SqlAutoQuery _sqlAutoQuery;
    //  <SqlManualQuery> xref => SqlManualQuery
    private SqlManualQuery _sqlManualQuery;

    /**
     * This concrete class is a choice. This getter returns the
     * field value if it holds values of class 
     * <code>SqlAutoQuery</code>, or <code>null</code> 
     * if it does not.
     *
     * @return the field value.
     */
    public SqlAutoQuery getSqlAutoQuery() { return _sqlAutoQuery; }

    /**
     * This concrete class is a choice. This setter sets the field value.
     * Setting a choice always replaces any existing choice.
     *
     *
     * @param aValue the new value or null.
     */
    public void setSqlAutoQuery(SqlAutoQuery aValue, ConfigUpdater originator)
    {
        // Read before the field changes so the old value can be finished and reported in the
        // change notification.
        SqlAutoQuery existing = getSqlAutoQuery();
        String oldFieldName = "SqlAutoQuery";
        Object existingChoice = null;
        // whenever we change to populate a choice, we must detach from existing choice and update its state:
        if ((aValue != null)
            && (existing == null)
            && !isUnderConstruction()) {
            // Only a first population that replaces a different choice gets here; re-setting the
            // same choice keeps oldFieldName as "SqlAutoQuery" and fires a plain change instead.
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                // The XML name must be taken before clearAllChoices, since afterwards both fields
                // are null and this returns null.
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                if (existingChoice instanceof Finishable) {
                    ((Finishable)existingChoice).finished();
                }
                // Both fields are cleared so at most one choice is ever non-null after this setter
                // returns.
                clearAllChoices();
            }
        }
        // The replaced auto query is finished here; when existing is non-null the branch above was
        // skipped, so nothing is finished twice.
        if (existing != null) existing.finished();
        this._sqlAutoQuery = aValue;
        if (aValue != null) {
            // The child learns its parent and field name before setChildState so state propagation
            // can find its container.
            aValue.setContainingObject(this, "SqlAutoQuery");
            setChildState(aValue);
        }
        // A null aValue also lands here, so clearing the choice is reported as a change from
        // existing to null.
        if ("SqlAutoQuery".equals(oldFieldName)) {
            fireChangedNotification("SqlAutoQuery",
                -1,
                existing,
                aValue,
                originator);
        } else
            fireChoiceReplacedNotification(oldFieldName,
                "SqlAutoQuery",
                existingChoice,
                aValue,
                originator);
    }


    /**
     * This concrete class is a choice. This getter returns the
     * field value if it holds values of class 
     * <code>SqlManualQuery</code>, or <code>null</code> 
     * if it does not.
     *
     * @return the field value.
     */
    public SqlManualQuery getSqlManualQuery() { return _sqlManualQuery; }

    /**
     * This concrete class is a choice. This setter sets the field value.
     * Setting a choice always replaces any existing choice.
     *
     *
     * @param aValue the new value or null.
     */
    public void setSqlManualQuery(SqlManualQuery aValue, ConfigUpdater originator)
    {
        // Same pattern as setSqlAutoQuery: the old value is captured before the field is
        // overwritten.
        SqlManualQuery existing = getSqlManualQuery();
        String oldFieldName = "SqlManualQuery";
        Object existingChoice = null;
        // whenever we change to populate a choice, we must detach from existing choice and update its state:
        if ((aValue != null)
            && (existing == null)
            && !isUnderConstruction()) {
            // Only a first population that displaces the other choice takes this path; re-setting
            // SqlManualQuery fires an ordinary change.
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                // Read the old choice's XML name before clearAllChoices wipes both fields.
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                if (existingChoice instanceof Finishable) {
                    ((Finishable)existingChoice).finished();
                }
                // Leaves at most one choice non-null, which getCurrentChoice relies on.
                clearAllChoices();
            }
        }
        // When existing is non-null the block above did not run, so this finish is not a
        // duplicate.
        if (existing != null) existing.finished();
        this._sqlManualQuery = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "SqlManualQuery");
            setChildState(aValue);
        }
        // Setting null is reported as a change of this field, not as a choice replacement.
        if ("SqlManualQuery".equals(oldFieldName)) {
            fireChangedNotification("SqlManualQuery",
                -1,
                existing,
                aValue,
                originator);
        } else
            fireChoiceReplacedNotification(oldFieldName,
                "SqlManualQuery",
                existingChoice,
                aValue,
                originator);
    }


    /**
     * The auto query wins if both are somehow set; returns null when neither is.
     */
    public Object getCurrentChoice() {
        if (getSqlAutoQuery() != null) return getSqlAutoQuery();
        if (getSqlManualQuery() != null) return getSqlManualQuery();
        return null;
    }

    /**
     * Must stay in the same order as getCurrentChoice so the name matches the returned object.
     */
    public String getXmlConfigNameOfCurrentChoice() {
        if (getSqlAutoQuery() != null) return "SqlAutoQuery";
        if (getSqlManualQuery() != null) return "SqlManualQuery";
        return null;
    }

    /**
     * Clears the fields directly, with no finish or notification; callers handle both.
     */
    private void clearAllChoices() {
        _sqlAutoQuery = null;
        _sqlManualQuery = null;
    }



    public void init() {
        _sqlAutoQuery = null;
        _sqlManualQuery = null;
    }

    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // The true flag differs from SqlResultColumnDecorator, which passes false; this class
        // holds a choice of two fields.
        ConfigObject.endConstruction(
            SqlOriginDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
            SqlOriginDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
            true ,
            this );
    }

    // Initialization-on-demand holder for SqlOrigin class Descriptors
    private static class SqlOriginDescriptorsHolder {
        /**
         * Built on first access to the holder, so the descriptor list is created lazily and once.
         */
        private static final DescriptorsContainer
            DESCRIPTORS_CONTAINER = new DescriptorsContainer(SqlOrigin.class, null, SqlOrigin.makeSqlOriginDescriptors(), null);
    }

    private static Collection <XMLFieldDescriptor> makeSqlOriginDescriptors() {
        List <XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

        // <SqlAutoQuery> xref => SqlAutoQuery
        l.add(new XMLFieldDescriptor("SqlAutoQuery", "tmd:SqlAutoQuery", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        // <SqlManualQuery> xref => SqlManualQuery
        l.add(new XMLFieldDescriptor("SqlManualQuery", "tmd:SqlManualQuery", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getSqlOriginDescriptors() {
        return SqlOriginDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getSqlOriginDescriptors();
    }

    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // LazyList may hold nothing, a single object or a list; it is converted to an array only
        // at the end.
        Object list = super.getFieldValuesOfTypeNested();
        if (_sqlAutoQuery != null) list = LazyList.add(list, _sqlAutoQuery);
        if (_sqlManualQuery != null) list = LazyList.add(list, _sqlManualQuery);
        int size = LazyList.size(list);
        // An empty result returns the shared constant instead of allocating a zero-length array.
        if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
        if (list instanceof ConfigObject[]) return (ConfigObject[])list;
        ConfigObject [] a = new ConfigObject [size];
        for (int i = 0; i < size; i++) a[i] = (ConfigObject)LazyList.get(list, i);
        return a;
    }


    // getters to go along with <tmd:derived ... > etc.

    /**
     * Get the source (original) for SQL
     * @return the SQL
     */
    public final String dgetSql() { 
        // When there is no auto query the manual query is assumed present; with neither set this
        // throws NullPointerException.
        if (_sqlAutoQuery != null)
            return _sqlAutoQuery.dgetSql(); 
        return _sqlManualQuery.getSqlText().toString() ;
    }
    
    /**
     * See if SqlOrigin is a Function
     * @return true if it is a function.
     */
    public final boolean isFunction() { 
        // An auto query is never a function; only a manual one can be, and it must be non-null if
        // auto is null.
        return (_sqlAutoQuery == null && _sqlManualQuery.isFunction()); 
    }
    
    /**
     * See if SqlOrigin has NO result columns.
     * @return true if (and only if) it has no result columns.
     */
    final boolean hasNoResultColumns () { 
        
        // For an auto query, zero auto result columns means no result columns.
        if (_sqlAutoQuery != null)
            return (_sqlAutoQuery.getSqlAutoResultColumnCount() == 0);
        
        // manual queries are more tricky, no way of knowing result columns yet.
        return false;
    }

    /**
     * Place the output property definitions into a property definition set.
     * @param pdSet The property definition set to receive the properties.
     */
    final void makeOutputPropertyDefinitions(PropertyDefinitionSet pdSet) {
        // Delegates to whichever choice is set; a null manual query here throws.
        if (_sqlAutoQuery != null)
            _sqlAutoQuery.makeOutputPropertyDefinitions(pdSet);
        else _sqlManualQuery.makeOutputPropertyDefinitions(pdSet);
    }

    /**
     * Get the DadNode for this SqlOrigin
     * @return the DadNode of the current query
     */
    final DadNode dgetDadNode() {
        if (_sqlAutoQuery != null)
            return _sqlAutoQuery.getDadNode();
        return _sqlManualQuery.getDadNode();
    }

    /**
     * Set the parameter values in a prepared statement.
     * @param actualParameters The actual parameters.
     * @throws DataException If the parameters do not match the SQL.
     * @throws SQLException If anything else goes wrong.
     */
    final void rsetParameterValues(PreparedStatement ps, Object[] actualParameters)
    throws DataException, SQLException {
        // Parameters go to the active choice; the manual query must exist when auto is absent.
        if (_sqlAutoQuery != null)
            _sqlAutoQuery.rsetParameterValues(ps, actualParameters);
        else _sqlManualQuery.rsetParameterValues(ps, actualParameters);
    }


}
