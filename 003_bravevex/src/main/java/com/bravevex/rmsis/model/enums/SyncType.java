package com.bravevex.rmsis.model.enums;

public enum SyncType {
    /**
     * Java allows this trailing comma; further constants can be appended after it.
     */
    SYNC_JIRA_ARTIFACT,  // sync JIRA artifacts
}
