package com.zenvavio.database.dbmetamodel;

import java.io.Serializable;

/**
 * This lists the database servers (DatabaseType) that are currently supported.
 * 
 * <li>MSSQL - Microsoft SQL Server</li>
 * <li>SYBASE_ASE - Sybase Adaptive Server Enterprise</li>
 * <li>ORACLE - Oracle Database</li>
 * <li>DB2 - DB2 on all platforms</li>
 * <li>MYSQL - MySQL</li>
 * <li>H2 - H2 Embedded</li>
 * <li>DERBY - Derby Embedded</li>
 * <li>UNKNOWN - Unsupported or unidentified Database</li>
 * 
 */
public enum DatabaseType implements Serializable
{
   /**
    * Constant order fixes each ordinal, so reordering or inserting constants changes ordinal()
    * values and the order of any switch or sort that uses them.
    */
   MSSQL, SYBASE_ASE, ORACLE, DB2, MYSQL, H2, DERBY, UNKNOWN;
}
