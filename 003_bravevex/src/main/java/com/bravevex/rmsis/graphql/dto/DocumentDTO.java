/*
 * Pairs an id with string data; the only constructor needs both, so there is no default
 * constructor, though setters can replace either later.
 */
package com.bravevex.rmsis.graphql.dto;

public class DocumentDTO {
    private Long id;
    private String data;

    public DocumentDTO(Long id, String data) {
        this.id = id;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
