package com.zenvavio.transformer;

/**
 * Names of the system properties used by Transformer, defined as String
 * constants.
 */
public class RuntimeSystemProperties {
    public static final String TLOG_LEVEL = "TLOG_LEVEL";
    public static final String TLOG_FILE = "TLOG_FILE";
    /**
     * Unlike most keys here, this one and the TLOG and transformer.no.modified.files keys carry no
     * "com.zenvavio" prefix, and must be set under these exact names.
     */
    public static final String TRANSLATOR_DEVELOPER = "translator_developer";

    /**
     * The values are property keys, not values; renaming a constant's string changes which -D
     * option is read.
     */
    public static final String LIMIT_PROPERTY_NAME = "com.zenvavio.transformer.LIMITS.DOMCHILDREN_DEPTH";

    public static final String VALIDATE_XML_PROPERTY = "com.zenvavio.transformer.TEST_XERCES_VALIDATE";

    public static final String VALIDATE_ROUNDTRIP_PROPERTY = "com.zenvavio.transformer.TEST_ROUNDTRIP_VALIDATE";

    public static final String DEBUG = "com.zenvavio.transformer.DEBUG";

    /**
     * Debug DataSource pool.
     */
    public static final String DEBUG_DS_POOL = "com.zenvavio.transformer.DEBUG.DS_POOL";

    public static final String LOG_USE_PROJECTID = "com.zenvavio.transformer.LOG.USE_PROJECT_ID";

    public static final String ALWAYS_CREATE_OPTIONAL_OUTPUTS = "com.zenvavio.transformer.ALWAYS_CREATE_OPTIONAL_OUTPUTS";

    /**
     * The constant name is spelled NONCANONCIAL while its value says NONCANONICAL; callers refer
     * to the constant, so renaming it breaks them.
     */
    public static final String NONCANONCIAL_XML_DECIMAL = "com.zenvavio.transformer.NONCANONICAL_XML_DECIMAL";

    public static final String TRANSFORMER_NO_MODIFIED_FILES = "transformer.no.modified.files";

    public static final String THREADED_TESTS = "com.zenvavio.transformer.tbeans.TestThreading";

    public static final String THREAD_COUNT = "com.zenvavio.transformer.threadCount";

    public static final String MAX_STACK_DEPTH = "com.zenvavio.transformer.MAX_STACK_DEPTH";

    public static final String PRINT_RULE_EXECUTION_TIMES_IN_TESTS = "com.zenvavio.transformer.PrintRuleExecutionTimesInTests";

    /**
     * This key uses the com.zenvavio.diff prefix, not com.zenvavio.transformer.
     */
    public static final String OLD_DIFF = "com.zenvavio.diff.OLD_STYLE";

    public static final String CATCH_SQL_EXCEPTIONS_IN_TESTS = "com.zenvavio.transformer.CatchSQLExceptionsInTests";

    public static final String PROJECT_OPEN_WAIT_SECONDS = "com.zenvavio.transformer.PROJECT_OPEN_WAIT_SECONDS";

    /**
     * Controls whether a corner case function exporting the contents of a
     * project is enabled.
     */
    public static final String CONSIDER_INHERITED_NAMESPACE_ON_EXPORT = "com.zenvavio.transformer.schema_export.ConsiderInheritedNamespaceOnExport";

    /**
     * Caching the java.sql.Connection result in the SQL caller.
     */
    public static final String CACHE_RUNTIME_SQL_CONNECTIONS = "com.zenvavio.transformer.CACHE_RUNTIME_SQL_CONNECTIONS";
}
