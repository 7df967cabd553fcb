package com.bravevex.rmsis.hibernate.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2012Dialect;

/**
 * SQL Server with Unicode character columns (nchar, nvarchar): the dialect the Jira plugin's setup wizard writes for MSSQL.
 */
public class SQLServerUnicodeDialect extends SQLServer2012Dialect {

	public SQLServerUnicodeDialect() {
		registerColumnType(Types.CHAR, "nchar(1)");
		registerColumnType(Types.VARCHAR, "nvarchar(max)");
		registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
		registerColumnType(Types.CLOB, "nvarchar(max)");
	}
}
