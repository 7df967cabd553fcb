/*
 * Lists database kinds; isIncluded is true only for POSTGRESQL and MSSQL.
 */
package com.bravevex.rmsis.plugin.installation;

public enum SupportedDBs {
	UNKNOWN, POSTGRESQL, MYSQL, ORACLE, MSSQL;
  
	public boolean isIncluded(){
		return POSTGRESQL.equals(this) || MSSQL.equals(this);
	}
}
