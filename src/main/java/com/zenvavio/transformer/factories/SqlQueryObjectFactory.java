/*
 * Builds default SQL query model objects: origins, conditions, node specs, column specs, result
 * and order-by columns, and input parameters. Each builder calls applyDefaults on the new object,
 * then fills its required parts with a placeholder wherever the caller gives no value. Every
 * setter gets null as its second argument. The builders nest: an automatic origin holds a
 * comparison condition, which holds a comparison whose two terms are placeholder column node
 * specs, all built through makeColumnNodeSpec and makeColumnSpec.
 */
package com.zenvavio.transformer.factories;

import com.zenvavio.database.dbmetamodel.DbmColumn;
import com.zenvavio.transformer.dad.SqlAutoQuery;
import com.zenvavio.transformer.dad.SqlAutoResultColumn;
import com.zenvavio.transformer.dad.SqlColumnSpec;
import com.zenvavio.transformer.dad.SqlComparison;
import com.zenvavio.transformer.dad.SqlCompoundCondition;
import com.zenvavio.transformer.dad.SqlCondition;
import com.zenvavio.transformer.dad.SqlInputParameter;
import com.zenvavio.transformer.dad.SqlManualQuery;
import com.zenvavio.transformer.dad.SqlNodeSpec;
import com.zenvavio.transformer.dad.SqlOrderByColumn;
import com.zenvavio.transformer.dad.SqlOrigin;
import com.zenvavio.transformer.dad.SqlResultColumnDecorator;
import com.zenvavio.transformer.dad.Sql_Between_Condition;
import com.zenvavio.transformer.dad.Sql_In_Condition;
import com.zenvavio.transformer.dad.Sql_Like_Condition;
import com.zenvavio.transformer.dad.Sql_Null_Condition;
import com.zenvavio.transformer.dad.simpletypes.CompoundConditionOperator;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SqlComparisonConditionOperator;
import com.zenvavio.transformer.dad.simpletypes.SqlCompoundConditionOperator;

public final class SqlQueryObjectFactory {
	
	private SqlQueryObjectFactory() {}
	
	/**
	 * A new automatic query starts with one placeholder equality comparison as its WHERE
	 * condition, so it is built with a condition already in place.
	 */
	public static SqlOrigin makeAutoOrigin() {
		SqlOrigin origin = new SqlOrigin();
		origin.applyDefaults();
		SqlAutoQuery auto = new SqlAutoQuery();
		auto.applyDefaults();
		auto.setWhereCondition(makeComparisonCondition(),null);
		origin.setSqlAutoQuery(auto,null);
		return origin;
	}
	
	/**
	 * A manual query carries placeholder SQL text instead of a condition tree.
	 */
	public static SqlOrigin makeManualOrigin() {
		SqlOrigin origin = new SqlOrigin();
		origin.applyDefaults();
		SqlManualQuery manual = new SqlManualQuery();
		manual.applyDefaults();
		manual.setSqlText(new Literal("- Please Specify -"),null);
		origin.setSqlManualQuery(manual,null);
		return origin;
	}
	
	public static SqlCondition makeComparisonCondition() {
		SqlCondition condition = new SqlCondition();
		condition.applyDefaults();
		condition.setSqlComparison(makeComparison(),null);
		return condition;
	}
	
	/**
	 * Both terms are separate placeholder column node specs joined by EQ_OPERATOR, so a fresh
	 * comparison reads as placeholder = placeholder until it is edited.
	 */
	public static SqlComparison makeComparison() {
		SqlComparison comparison = new SqlComparison();
		comparison.applyDefaults();
		comparison.setFirstTerm(makeColumnNodeSpec(),null);
		comparison.setOperator(SqlComparisonConditionOperator.EQ_OPERATOR,null);
		comparison.setSecondTerm(makeColumnNodeSpec(),null);
		return comparison;
	}
	
	/**
	 * Passing true for isANotNull sets the negated flag; the column starts as a placeholder.
	 */
	public static Sql_Null_Condition makeIsNull(boolean isANotNull) {
		Sql_Null_Condition nullCond = new Sql_Null_Condition();
		nullCond.applyDefaults();
		nullCond.setColumn(makeColumnNodeSpec(),null);
		nullCond.setIsNegated(isANotNull,null);
		return nullCond;
	}
	
	/**
	 * The column and the LIKE pattern both start as placeholders.
	 */
	public static Sql_Like_Condition makeLike() {
		Sql_Like_Condition like = new Sql_Like_Condition();
		like.applyDefaults();
		like.setColumn(makeColumnNodeSpec(),null);
		like.setPattern(new Literal("- Please Specify -"),null);
		return like;
	}
	
	/**
	 * An AND compound that starts with one placeholder comparison; further conditions go in
	 * through addCondition.
	 */
	public static SqlCompoundCondition makeAND() {
		SqlCompoundCondition comp = new SqlCompoundCondition();
		comp.applyDefaults();
		comp.setOperator(new SqlCompoundConditionOperator(CompoundConditionOperator.Type.AND),null);
		comp.addCondition(makeComparisonCondition(),null);
		return comp;
	}
	
	/**
	 * One placeholder literal starts the value list, and isANotIn sets the negated flag.
	 */
	public static Sql_In_Condition makeIn(boolean isANotIn) {
		Sql_In_Condition in = new Sql_In_Condition();
		in.applyDefaults();
		in.addValue(makeLiteralNodeSpec(),null);
		in.setIsNegated(isANotIn,null);
		in.setColumn(makeColumnNodeSpec(),null);
		return in;
	}
	
	/**
	 * Both bounds are separate placeholder literal node specs, so editing one leaves the other
	 * untouched.
	 */
	public static Sql_Between_Condition makeBetween(boolean isANotBetween) {
		Sql_Between_Condition between = new Sql_Between_Condition();
		between.applyDefaults();
		between.setHighValue(makeLiteralNodeSpec(),null);
		between.setLowValue(makeLiteralNodeSpec(),null);
		between.setIsNegated(isANotBetween,null);
		between.setColumn(makeColumnNodeSpec(),null);
		return between;
	}
	
	/**
	 * A node spec that names an input parameter; only the parameter name is set beyond the
	 * defaults.
	 */
	public static SqlNodeSpec makeParameterNodeSpec(String parameterName) {
		SqlNodeSpec nodeSpec = new SqlNodeSpec();
		nodeSpec.applyDefaults();
		nodeSpec.setParameterName(new Literal(parameterName),null);
		return nodeSpec;
	}
	
	public static SqlNodeSpec makeColumnNodeSpec() {
		return SqlQueryObjectFactory.makeColumnNodeSpec("- Please Specify -");
	}
	
	/**
	 * Wraps a column spec built by makeColumnSpec, so a node spec and a result column built from
	 * the same name carry equal qualified names.
	 */
	public static SqlNodeSpec makeColumnNodeSpec(String columnName) {
		SqlNodeSpec nodeSpec = new SqlNodeSpec();
		nodeSpec.applyDefaults();
		nodeSpec.setColumnName(makeColumnSpec(columnName),null);
		return nodeSpec;
	}
	
	/**
	 * Copies the result column's qualified name as text, so the new node spec shares no column
	 * spec object with sarc. If sarc lacks a column spec or a qualified name, this throws
	 * NullPointerException.
	 */
	public static SqlNodeSpec makeColumnNodeSpec(SqlAutoResultColumn sarc) {
		String colName = sarc.getColumnSpec().getQualifiedColumnName().toString();
		return SqlQueryObjectFactory.makeColumnNodeSpec(colName);
	}
	
	/**
	 * Uses the column's canonical name as the qualified column name.
	 */
	public static SqlNodeSpec makeColumnNodeSpec(DbmColumn column) {
		String colName = column.getCanonicalName();
		return SqlQueryObjectFactory.makeColumnNodeSpec(colName);
	}
	
	/**
	 * A node spec that points at a value generator by reference string rather than at a column,
	 * literal or parameter.
	 */
	public static SqlNodeSpec makeValueGeneratorNodeSpec(String reference) {
		SqlNodeSpec nodeSpec = new SqlNodeSpec();
		nodeSpec.applyDefaults();
		nodeSpec.setValueGeneratorReference(reference,null);
		return nodeSpec;
	}
	
	public static SqlNodeSpec makeLiteralNodeSpec(String literalValue) {
		SqlNodeSpec nodeSpec = new SqlNodeSpec();
		nodeSpec.applyDefaults();
		nodeSpec.setLiteral(new Literal(literalValue),null);
		return nodeSpec;
	}
	
	public static SqlNodeSpec makeLiteralNodeSpec() {
		return SqlQueryObjectFactory.makeLiteralNodeSpec("- Please Specify -");
	}
	
	public static SqlColumnSpec makeColumnSpec() {
		return SqlQueryObjectFactory.makeColumnSpec("- Please Specify -");
	}
	
	public static SqlColumnSpec makeColumnSpec(String columnName) {
		SqlColumnSpec columnSpec = new SqlColumnSpec();
		columnSpec.applyDefaults();
		columnSpec.setQualifiedColumnName(new Literal(columnName),null);
		return columnSpec;
	}
	
	public static SqlAutoResultColumn makeAutoResultColumn(String columnName) {
		SqlAutoResultColumn resultCol = new SqlAutoResultColumn();
		resultCol.applyDefaults();
		resultCol.setColumnSpec(makeColumnSpec(columnName),null);
		return resultCol;
	}
	
	public static SqlAutoResultColumn makeAutoResultColumn() {
		return makeAutoResultColumn("- Please Specify -");
	}
	
	/**
	 * Uses the same canonical-name rule as makeColumnNodeSpec(DbmColumn), so a metadata column
	 * yields matching names across result, order-by and condition specs.
	 */
	public static SqlAutoResultColumn makeAutoResultColumn(DbmColumn column) {
		return makeAutoResultColumn(column.getCanonicalName());
	}
	
	/**
	 * Unlike most builders here, this needs the caller's Name; there is no placeholder overload.
	 */
	public static SqlResultColumnDecorator makeSqlResultColumnDecorator(Name columnName) {
		SqlResultColumnDecorator decorator = new SqlResultColumnDecorator();
		decorator.applyDefaults();
		decorator.setName(columnName,null);
		return decorator;
	}
	
	/**
	 * Built like makeAutoResultColumn, with the same column spec shape, but as an order-by entry.
	 */
	public static SqlOrderByColumn makeOrderByColumn(String columnName) {
		SqlOrderByColumn resultCol = new SqlOrderByColumn();
		resultCol.applyDefaults();
		resultCol.setColumnSpec(makeColumnSpec(columnName),null);
		return resultCol;
	}
	
	public static SqlOrderByColumn makeOrderByColumn() {
		return makeOrderByColumn("- Please Specify -");
	}
	
	public static SqlOrderByColumn makeOrderByColumn(DbmColumn column) {
		return makeOrderByColumn(column.getCanonicalName());
	}
	
	/**
	 * Lets an order-by entry follow an existing result column by copying its qualified name text.
	 */
	public static SqlOrderByColumn makeOrderByColumn(SqlAutoResultColumn sarc) {
		String columnName = sarc.getColumnSpec().getQualifiedColumnName().toString();
		return makeOrderByColumn(columnName);
	}

	/**
	 * The name and business object type reference get the placeholder string, while the test value
	 * uses the shared Literal.PLEASE_SPECIFY constant instead of a new Literal.
	 */
	public static SqlInputParameter makeInputParameter() {
		SqlInputParameter inputParam = new SqlInputParameter();
		inputParam.applyDefaults();
		inputParam.setName(new Name("- Please Specify -"),null);
		inputParam.setBotReference("- Please Specify -",null);
		inputParam.setTestValue(Literal.PLEASE_SPECIFY,null);
		return inputParam;
	}
}
