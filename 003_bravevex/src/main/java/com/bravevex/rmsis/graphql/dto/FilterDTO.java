/*
 * A distinct subtype of OptionFieldDTO that adds nothing to its id and name.
 */
package com.bravevex.rmsis.graphql.dto;

public class FilterDTO extends OptionFieldDTO {
    public FilterDTO(Long id, String name) {
        super(id, name);
    }
}
