/*
 * Enumerates five lifecycle states of the sync folder, steady and transitional.
 */
package unnamed;

public enum SyncFolderState {
    ENABLED,
    ENABLING,
    MOVING,
    DISABLING,
    DISABLED
}
