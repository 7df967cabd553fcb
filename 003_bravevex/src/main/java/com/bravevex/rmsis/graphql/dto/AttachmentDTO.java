/*
 * Holds an attachment's id, name, url and documentId for transfer; there is only the default
 * constructor, so each value is null until its setter is called, and none is checked.
 */
package com.bravevex.rmsis.graphql.dto;

public class AttachmentDTO {
    private Long id;
    private String name;
    private String url;
    private Long documentId;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }
}
