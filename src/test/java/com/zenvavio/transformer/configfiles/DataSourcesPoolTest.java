/*
 * Exercises the data sources pool and the ini file handling against in-memory H2 databases. The
 * pool is built from an ini text; the test takes a runtime connection, a prepared statement for a
 * manual query, and checks how releasing and closing the thread's reservation affect them. The
 * password tests read, write and reread the ini text to follow the encrypted value. Further tests
 * cover sections in the unnamed region and a connection test that is repeated after it fails.
 */
package com.zenvavio.transformer.configfiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavio.database.DatabaseStatus;
import com.zenvavio.database.IPasswordEncryptor;
import com.zenvavio.database.IniFileSerializer;
import com.zenvavio.database.TDataSource;
import com.zenvavio.database.TDataSources;
import com.zenvavio.database.TIniFile;
import com.zenvavio.transformer.dad.SqlManualQuery;
import com.zenvavio.transformer.dad.SqlOrigin;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The data sources pool against an in-memory H2 database, and the password encryption of the
 * data sources ini file.
 */
class DataSourcesPoolTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps each H2 in-memory database alive after its last connection closes,
     * so the later steps and tests still find the same database.
     */
    private static final String INI =
        "---------- Data Sources ----------\n"
        + "[h2]\n"
        + "url=jdbc:h2:mem:wt8pool;DB_CLOSE_DELAY=-1\n"
        + "test_sql=SELECT 1\n"
        + "check_timeout=Run Test Sql\n"
        + "connection_user=sa\n"
        + "connection_password=secret\n"
        + "\n"
        + "---------- Drivers ----------\n";

    @Test
    void runTimeConnectionKeepsOneStatementPerQueryDefinitionUntilReleasedAndClosed() throws Throwable
    {
        DataSourcesPool pool = new DataSourcesPool(IniFileSerializer.makeFromIniFile(new StringReader(INI)));
        // A provider returning null is enough for these calls; a second, separate provider is used
        // later as the thread's next runtime.
        RuntimeContextProvider runtime = () -> null;

        Connection connection = pool.getRunTimeConnection("h2", runtime);
        assertFalse(connection.isClosed());

        SqlQueryDefinition query = new SqlQueryDefinition();
        query.setDataSource(new SqlDataSourceName("h2"), null);
        SqlManualQuery manual = new SqlManualQuery();
        manual.setSqlText(new Literal("SELECT 6 * 7"), null);
        SqlOrigin origin = new SqlOrigin();
        origin.setSqlManualQuery(manual, null);
        query.setSqlOrigin(origin, null);

        // The statement must come from the runtime connection taken above, and asking again for
        // the same query definition must return the very same statement object.
        PreparedStatement ps = pool.getPreparedStatement(runtime, query);
        assertSame(connection, ps.getConnection());
        assertSame(ps, pool.getPreparedStatement(runtime, query));
        try (ResultSet rs = ps.executeQuery())
        {
            assertTrue(rs.next());
            // SELECT 6 * 7 yields a single row whose first column is 42.
            assertEquals(42, rs.getInt(1));
        }

        // Released, the connection stays reserved for this thread with its statement, for the
        // next runtime of the thread.
        pool.releaseRunTimeConnections(runtime, false);
        // Releasing the runtime's connections leaves the statement open for reuse.
        assertFalse(ps.isClosed());
        RuntimeContextProvider next = () -> null;
        assertSame(connection, pool.getRunTimeConnection("h2", next));
        assertSame(ps, pool.getPreparedStatement(next, query));
        pool.releaseRunTimeConnections(next, false);

        // Only closing the thread's reserved connections closes both the cached statement and its
        // connection.
        pool.closeConnectionsReservedForThread();
        assertTrue(ps.isClosed());
        assertTrue(connection.isClosed());
    }

    @Test
    void iniFilePasswordIsKeptEncryptedAndWrittenBackTagged() throws Throwable
    {
        TDataSources dataSources = IniFileSerializer.makeFromIniFile(new StringReader(INI));
        // The password written as "secret" is held in the connection parameters in encrypted form,
        // and TRACE_ENCRYPTOR decrypts it back to the clear text.
        String encrypted = dataSources.getDataSource(0).getConnectionParameters().get("password");
        assertNotEquals("secret", encrypted);
        assertEquals("secret", new String(IPasswordEncryptor.TRACE_ENCRYPTOR.decrypt(encrypted)));

        TIniFile file = new TIniFile();
        IniFileSerializer.setDataSources(file, dataSources);
        IniFileSerializer.setDrivers(file, dataSources);
        // The written ini must never hold the clear password; the encrypted value appears enclosed
        // by the encrypted-password tag on both sides.
        String written = file.writeToString();
        assertFalse(written.contains("secret"));
        assertTrue(written.contains(IniFileSerializer.ENCRYPTED_PASSWORD_TAG + encrypted + IniFileSerializer.ENCRYPTED_PASSWORD_TAG));

        // Read back, the tagged password is taken as it is, not encrypted again.
        TDataSources reread = IniFileSerializer.makeFromIniFile(new StringReader(written));
        assertEquals(encrypted, reread.getDataSource(0).getConnectionParameters().get("password"));
    }

    @Test
    void iniUnnamedRegionKeepsItsSectionsThroughWriteAndRead() throws Throwable
    {
        TIniFile file = new TIniFile();
        file.putRegion("Drivers");
        file.putSection("Drivers", "h2");
        file.putSection("plain");
        file.putProperty("plain", "key", "value");

        // After writing and rereading, "plain" stays in the unnamed region and "h2" under Drivers,
        // so neither region takes the other's sections.
        TIniFile reread = new TIniFile(new StringReader(file.writeToString()));
        assertArrayEquals(new String[] {"plain"}, reread.getAllSections(TIniFile.NON_EXISTENT_REGION_NAME));
        assertArrayEquals(new String[] {"h2"}, reread.getAllSections("Drivers"));
    }

    @Test
    void connectionTestRetriesAfterAFailedTest() throws Throwable
    {
        String url = "jdbc:h2:mem:wt8retry;DB_CLOSE_DELAY=-1";
        // The test SQL reads a table that does not exist yet, so the first connection test reports
        // a failed SQL test.
        TDataSource ds = new TDataSource(null, url, "retry", "SELECT X FROM RETRY_T", "Run Test Sql", Collections.emptyMap());
        assertEquals(DatabaseStatus.State.VALIDATED_SQL_TEST_FAILED, ds.performConnectionTest().getState());

        try (Connection connection = DriverManager.getConnection(url))
        {
            // The table is created through a separate connection; the delay setting keeps the
            // database, and so the table, after that connection closes.
            connection.createStatement().execute("CREATE TABLE RETRY_T (X INT)");
        }
        // The second test passes, so the earlier failure is not remembered.
        assertEquals(DatabaseStatus.State.VALIDATED_WITH_CONNECTION, ds.performConnectionTest().getState());
    }
}
