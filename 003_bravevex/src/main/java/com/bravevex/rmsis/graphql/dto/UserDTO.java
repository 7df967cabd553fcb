/*
 * Holds a user's id, external id and name. When the DTO is built from a User model, the name comes
 * from the first name alone.
 */
package com.bravevex.rmsis.graphql.dto;

import com.bravevex.rmsis.model.User;

public class UserDTO extends ExternalEntityDTO {
    private String name;

    public UserDTO(Long id, String externalId, String name) {
        super(id, externalId);
        this.name = name;
    }

    public UserDTO(User user) {
        this(user.getId(), user.getExternalId(), user.getFirstName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
