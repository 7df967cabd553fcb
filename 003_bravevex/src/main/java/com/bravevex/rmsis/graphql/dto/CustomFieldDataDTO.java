/*
 * Adds a value of any Java type to the inherited field description.
 */
package com.bravevex.rmsis.graphql.dto;

public class CustomFieldDataDTO extends BaseCustomFieldDTO {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
