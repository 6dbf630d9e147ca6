/*
 * Clears the cache of a configured SQL query definition each time the action runs. setProperties
 * resolves the SqlQueryDefinition reference once and keeps the definition in a field. doFunction
 * calls resetCache on that field, so setProperties must run first.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.SqlQueryDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.Map;

public class ResetCache extends ActionFunction {

    private SqlQueryDefinition _sqd;

    private static final String QUERY_DEFINITION = "SqlQueryDefinition";


    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        SqlQueryDefinitionReference ref = (SqlQueryDefinitionReference) properties.get(QUERY_DEFINITION);
        // Resolving here means each run reuses the same definition object instead of looking up
        // the reference again.
        _sqd = (SqlQueryDefinition) ref.getObject();
    }

    @Override
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, SkipAction, MomNodeException {
        _sqd.resetCache();
    }

}
