package com.zenvavio.database.dbmetamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Defines information related to a database server.
 * 
 */
public interface IDatabaseServer {

   /**
    * Gets the type of the database server.
    * 
    * @return The type of the database server.
    */
   DatabaseType getType();

   /**
    * Determines if this database server matches the given database metadata.
    * 
    * @param productName The database product's name.
    * @param majorVersion The database version's major number.
    * @param minorVersion The database version's minor number.
    * 
    * @return 'true' if this database server matches the given database metadata; otherwise, 'false'.
    */
   boolean isDatabaseType(String productName, int majorVersion, int minorVersion);

   /**
    * Gets the friendly name of the database server.
    * 
    * @return The friendly name of the database server.
    */
   String getName();

   /**
    * Checks if the database server supports catalogs.
    * 
    * @return True if the database server supports catalogs; otherwise, false.
    */
   boolean supportsCatalog();

   /**
    * Checks if the database server supports schemas.
    * 
    * @return True if the database server supports schemas; otherwise, false.
    */
   boolean supportsSchema();

   /**
    * Gets the database server's current schema.
    * 
    * @param connection A database connection.
    * 
    * @return The current schema.
    * 
    * @throws SQLException if the current schema cannot be read.
    */
   String getCurrentSchema(Connection connection) throws SQLException;

   /**
    * Class providing information related to Microsoft SQL database server
    * 
    */
   static class MicrosoftSQLServer implements IDatabaseServer {

      /**
       * Constant for the 2000 version of the MS SQL server
       */
      public static final int MSSQL_VERSION_2000 = 8;

      /**
       * Schema returned for servers whose major version is 8 or lower.
       */
      private static final String SCHEMA_DBO = "dbo";

      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.MSSQL;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         // Any product name starting with this prefix matches. Both version numbers are ignored.
         return productName != null && productName.startsWith("Microsoft SQL Server");
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "Microsoft SQL Server";
      }

      @Override // from IDatabaseServer
      public boolean supportsCatalog() {
         return true;
      }

      @Override // from IDatabaseServer
      public boolean supportsSchema() {
         return true;
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         String schema;
         // Major versions 9 and above ask the server for the schema. Version 8 and older always
         // get "dbo" without a query.
         final int version = connection.getMetaData().getDatabaseMajorVersion();
         if (version > MSSQL_VERSION_2000) {
            try (final PreparedStatement ps = connection.prepareStatement("SELECT SCHEMA_NAME()")) {
               // The result set is not closed on its own; closing the statement at the end of the
               // try block closes it as well.
               final ResultSet rs = ps.executeQuery();
               if (rs.next()) {
                  schema = rs.getString(1);

               } else {
                  // An empty result is reported as an error rather than returned as null.
                  throw new SQLException("Could not obtain the default schema from the SQL Server Database.");
               }
            }
         } else {
            schema = SCHEMA_DBO;
         }
         return schema;
      }
   }

   /**
    * Class providing information related to MySQL database server
    * 
    */
   static class MySQL implements IDatabaseServer {

      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.MYSQL;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         // Exact, case-sensitive comparison; a name with any prefix or suffix does not match.
         return productName != null && productName.equals("MySQL");
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "MySQL Database Server";
      }

      @Override // from IDatabaseServer
      public boolean supportsCatalog() {
         return true;
      }

      @Override // from IDatabaseServer
      public boolean supportsSchema() {
         // With no schema support, getCurrentSchema below returns null.
         return false;
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         return null;
      }
   }

   /**
    * Class providing information related to ORACLE database server
    * 
    */
   static class Oracle implements IDatabaseServer {

      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.ORACLE;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         return productName != null && productName.equals("Oracle");
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "Oracle Database Server";
      }

      @Override // from IDatabaseServer
      public boolean supportsCatalog() {
         return false;
      }

      @Override // from IDatabaseServer
      public boolean supportsSchema() {
         return true;
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         // Reads the current schema from the session context through the one-row table dual.
         try (final PreparedStatement ps = connection.prepareStatement("SELECT sys_context('USERENV', 'CURRENT_SCHEMA') FROM dual")) {
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               return rs.getString(1);

            } else {
               throw new SQLException("Could not get the current schema from the Oracle database.");
            }
         }
      }
   }

   /**
    * Class providing information related to SYBASE Adaptive server enterprise database server.
    * 
    */
   static class SybaseASE implements IDatabaseServer {

      private static final String SCHEMA_DBO = "dbo";

      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.SYBASE_ASE;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         // All comparisons are case-sensitive. The exact "sql server" does not start with
         // "Microsoft SQL Server", so it does not also match the MSSQL test.
         return productName != null && (productName.startsWith("Sybase") || productName.equals("sql server") || productName.equals("Adaptive Server Enterprise") || productName.equals("ASE"));
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "Sybase Adaptive Server Enterprise";
      }

      @Override // from IDatabaseServer
      public boolean supportsCatalog() {
         return true;
      }

      @Override // from IDatabaseServer
      public boolean supportsSchema() {
         return true;
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         // Always "dbo"; the connection is not used.
         return SCHEMA_DBO;
      }
   }

   /**
    * Class providing information related to IBM DB2 database server
    * 
    */
   static class DB2 implements IDatabaseServer {

      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.DB2;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         // Any name starting with "DB2" matches, whatever follows.
         return productName != null && productName.startsWith("DB2");
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "IBM DB2 Database Server";
      }

      @Override // from IDatabaseServer
      public boolean supportsCatalog() {
         return false;
      }

      @Override // from IDatabaseServer
      public boolean supportsSchema() {
         return true;
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         // SYSIBM.SYSDUMMY1 is used only as a one-row source for the special register.
         try (final PreparedStatement ps = connection.prepareStatement("SELECT CURRENT SCHEMA FROM SYSIBM.SYSDUMMY1")) {
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               return rs.getString(1);

            } else {
               throw new SQLException("Could not get the current schema from the DB2 database.");
            }
         }
      }
   }

   /**
    * Class providing information related to H2 database
    * 
    */
   static class H2 implements IDatabaseServer {

      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.H2;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         return productName != null && productName.startsWith("H2");
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "H2 Database Engine";
      }

      @Override // from IDatabaseServer
      public boolean supportsCatalog() {
         return false;
      }

      @Override // from IDatabaseServer
      public boolean supportsSchema() {
         return true;
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         try (final PreparedStatement ps = connection.prepareStatement("CALL SCHEMA()")) {
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               return rs.getString(1);

            } else {
               throw new SQLException("Failed to get the current schema for H2 database");
            }
         }
      }
   }

   /**
    * Class providing information related to Derby database
    * 
    */
   static class Derby implements IDatabaseServer {

      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.DERBY;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         // Uses contains rather than startsWith, so a name such as "Apache Derby" matches.
         return productName != null && productName.contains("Derby");
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "Derby Database Engine";
      }

      @Override // from IDatabaseServer
      public boolean supportsCatalog() {
         return false;
      }

      @Override // from IDatabaseServer
      public boolean supportsSchema() {
         return true;
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         try (final PreparedStatement ps = connection.prepareStatement("values current schema")) {
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               return rs.getString(1);

            } else {
               throw new SQLException("Failed to get the current schema for H2 database");
            }
         }
      }
   }

   /**
    * Class providing information related to Unknown database
    * 
    */
   static abstract class UnknownServer implements IDatabaseServer {

      /**
       * The supportsCatalog and supportsSchema answers are left to subclasses, which is why this
       * class is abstract.
       */
      @Override // from IDatabaseServer
      public DatabaseType getType() {
         return DatabaseType.UNKNOWN;
      }

      @Override // from IDatabaseServer
      public boolean isDatabaseType(final String productName, final int majorVersion, final int minorVersion) {
         // Never matches any metadata, so this type can only be chosen directly, never by
         // product-name matching.
         return false;
      }

      @Override // from IDatabaseServer
      public String getName() {
         return "Unidentified Database Server";
      }

      @Override // from IDatabaseServer
      public String getCurrentSchema(final Connection connection) throws SQLException {
         // No schema can be determined for an unidentified server.
         return null;
      }
   }

}
