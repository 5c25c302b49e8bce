/*
 * Lists the sync states: disabled, in progress and synced.
 */
package com.ralvotec.model;

public enum SyncEvent {
    DISABLED,
    IN_PROGRESS,
    SYNCED
}
