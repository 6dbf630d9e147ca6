/*
 * Extends the database base class with a required WHERE clause and with properties built from the
 * query. Validation marks the query unusable when it has no WHERE condition.
 * getDynamicPropertyDefinitions copies the bean's own property set and adds each non-destination
 * query parameter as a mandatory property. The affected row count is returned as the second output
 * element and written into a SimpleNode destination.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.SqlAutoQuery;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Intermediate ActionFunction class for queries with a WHERE clause.
 * <p>
 * Adds the query's non-output parameters as mandatory properties.
 */

public abstract class DatabaseActionFunctionWithWhere extends DatabaseActionFunction {

    protected void doValidation(TBeanConfiguration config, SqlAutoQuery query) {
        if (query.getWhereCondition() == null) {
            config.setPropertyUnusable(SQL_QUERY_NAME, "SQL Query Definition has no WHERE clause");
        }
    }

    /**
     * Builds the properties shown for this bean from its static definitions plus the chosen
     * query's parameters.
     */
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config) {
        SqlAutoQuery query = getQuery(config);
        // Null when SQLQuery does not resolve to an auto query.
        if (query == null) return null; // a problem

        PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) config.getReference().getObject();
        // The base set is cloned, so the bean's own definitions stay unchanged when parameters are
        // added.
        PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();

        SqlQueryDefinition sqld = (SqlQueryDefinition) query.getRootObject();
        PropertyDefinitionSet sqldPropSet = sqld.getInputOutputPropertyDefinitionSet();
        for (int i = 0; i < sqldPropSet.getPropertyDefinitionCount(); i++) {

            // If the property does not deliver output, then a mandatory copy of its
            // PropertyDefinition is added to the base set.
            // cloneSelf() is used so that the PropertyDefinition in the
            // SqlQueryDefinition is not modified.

            PropertyDefinition pdef = sqldPropSet.getPropertyDefinition(i);
            if (!MappingNodeSpecEditor.isDestination(pdef)) {
                PropertyDefinition newDefinition = (PropertyDefinition) pdef.cloneSelf();
                newDefinition.setOptional(false, null);
                // A parameter named IsCaching is never added, even when it is not a destination.
                if (!newDefinition.getName().strequals("IsCaching"))
                    newDefinitionSet.addPropertyDefinition(newDefinition, null);
            }

        }

        return newDefinitionSet;
    }

    protected Object getResults(ActionRuntime runtime, int size, int rows) throws SQLException, DataException {
        // Index 0 is null and index 1 holds the row count, boxed as an Integer.
        return new Object[]{null, rows};
    }

    protected boolean doWorkAffectsDestination() {
        return true;
    }

    protected void updateDestination(Object input, Object dest, Object output, ActionRuntime runtime) throws MomNodeException {
        // Only SimpleNode destinations are written, so the ComplexNode that pairs with the null
        // output is left alone.
        if (dest instanceof SimpleNode) {
            Object value = output;
            // A BigDecimal is cut to its integer part by toBigInteger; an Integer row count is
            // stored as it is.
            if (output instanceof BigDecimal) value = ((BigDecimal) output).toBigInteger();

            ((SimpleNode) dest).setObjectValue(value);
        }
    }
}
