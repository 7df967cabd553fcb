/*
 * Kinds of argument a project id can be read from.
 */
package com.bravevex.annotation.helper;

public enum ProjectValueType {
	ID_VALUE, PROJECT_OBJ, IMPORTER_OBJ;
}
