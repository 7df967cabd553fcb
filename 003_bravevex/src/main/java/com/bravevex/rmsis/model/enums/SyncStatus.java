/*
 * Five sync states; reordering the constants changes each one's ordinal value.
 */
package com.bravevex.rmsis.model.enums;

public enum SyncStatus {
    UNSYNCED, // the default 0 value
    SYNC_IN_PROGRESS,
    SYNCED,
    SYNC_RESET,
    UNDEFINED_STATUS; 
}
