/*
 * Describes a custom field by id, name, unit and CustomFieldType through plain setters;
 * CustomFieldDataDTO extends it with a value, so this class covers the field description alone,
 * with every field starting null.
 */
package com.bravevex.rmsis.graphql.dto;

import com.bravevex.rmsis.graphql.helper.CustomFieldType;

public class BaseCustomFieldDTO {
    private Long id;
    private String name;
    private String unit;
    private CustomFieldType type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public CustomFieldType getType() {
        return type;
    }

    public void setType(CustomFieldType type) {
        this.type = type;
    }
}
