/*
 * Database kinds detected from JDBC URLs; UNKNOWN covers null, empty or unmatched URLs.
 */
package com.bravevex;

public enum DatabaseType {

	UNKNOWN,
	INTERNAL_H2,
	MARIADB_MYSQL,
	POSTGRESQL,
	ORACLE,
	MSSQL
}
