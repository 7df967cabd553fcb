/*
 * Picks a database type by substring match on a JDBC URL and maps that type to a JDBC DataSource
 * class name; getDataSourceClassNameFromJDBCUrl chains both steps.
 */
package com.bravevex;

public class DBHelper {

	public static DatabaseType getDBTypeFromJDBCURL(String jdbcURL) {
		if (jdbcURL == null || jdbcURL.isEmpty()) {
			return DatabaseType.UNKNOWN;
		}
		// Checks run in order and the first match wins, so a URL containing both "oracle" and "h2"
		// gives ORACLE; matching is case-sensitive.
		if (jdbcURL.contains("oracle")) {
			return DatabaseType.ORACLE;
		} else if (jdbcURL.contains("h2")) {
			return DatabaseType.INTERNAL_H2;
		} else if (jdbcURL.contains("mysql")) {
			return DatabaseType.MARIADB_MYSQL;
		} else if (jdbcURL.contains("jtds")) {
			return DatabaseType.MSSQL;
		} else if (jdbcURL.contains("postgres")) {
			return DatabaseType.POSTGRESQL;
		} else {
			return DatabaseType.UNKNOWN;
		}
	}

	public static String getDataSourceClassName(DatabaseType dbtype) {
		String dataSrcClassName = null;
		if(dbtype != null) {
			switch(dbtype) {
			case INTERNAL_H2:
				dataSrcClassName = "org.h2.jdbcx.JdbcDataSource";
				break;
			case MARIADB_MYSQL:
				dataSrcClassName = "org.mariadb.jdbc.MySQLDataSource";
				break;
			case POSTGRESQL:
				dataSrcClassName = "org.postgresql.ds.PGSimpleDataSource";
				break;
			case ORACLE:
				dataSrcClassName = "oracle.jdbc.pool.OracleDataSource";
				break;
			case MSSQL:
				dataSrcClassName = "net.sourceforge.jtds.jdbcx.JtdsDataSource";
				break;
			default:
				break;
			}
		}
		// Null for a null type or UNKNOWN, so an unrecognised URL ends with a null class name.
		return  dataSrcClassName;
	}
	
	public static String getDataSourceClassNameFromJDBCUrl(String jdbcUrl) {
		DatabaseType databaseType = getDBTypeFromJDBCURL(jdbcUrl);
		return getDataSourceClassName(databaseType);
	}
	
}
