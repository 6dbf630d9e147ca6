/*
 * Wraps an SQL query definition, reading its name and description through the SqlQueryDefinition
 * accessors, and adds no members of its own.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.SqlQueryDefinition;

public class TranslatorSqlQueryDefinition extends TranslatorDefinition<SqlQueryDefinition> {
    public TranslatorSqlQueryDefinition(final SqlQueryDefinition sqlQueryDefinition) {
        super(sqlQueryDefinition, SqlQueryDefinition::getName, SqlQueryDefinition::getDescription);
    }
}
