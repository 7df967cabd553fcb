/*
 * Extends BaseCustomFieldDTO with an option list and two Boolean flags. No constructor is
 * declared, so these values stay null until their setters run.
 */
package com.bravevex.rmsis.graphql.dto;

import java.util.List;

public class CustomFieldDTO extends BaseCustomFieldDTO {

    private List<OptionFieldDTO> options;
    private Boolean isEditableAfterEntityCommit;
    private Boolean isGlobal;

    public List<OptionFieldDTO> getOptions() {
        return options;
    }

    public void setOptions(List<OptionFieldDTO> options) {
        this.options = options;
    }

    /**
     * The bean properties exposed here are "editableAfterEntityCommit" and "global", without the
     * is prefix of their fields.
     */
    public Boolean getEditableAfterEntityCommit() {
        return isEditableAfterEntityCommit;
    }

    public void setEditableAfterEntityCommit(Boolean editableAfterEntityCommit) {
        isEditableAfterEntityCommit = editableAfterEntityCommit;
    }

    public Boolean getGlobal() {
        return isGlobal;
    }

    public void setGlobal(Boolean global) {
        isGlobal = global;
    }
}
