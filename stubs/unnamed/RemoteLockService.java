// Stand-in for the remote storage server's client library, which can't be had here. The
// RemoteClient stand-in keeps the store, and its locks, in a local folder.
package unnamed;

/**
 * Takes and releases a named lock on the remote store. A lock is known by its type and the
 * locked path, and is held by one machine at a time.
 */
public interface RemoteLockService {

    /**
     * Takes or refreshes the lock. False while another machine holds it.
     */
    boolean lockRemotely(String username, String remoteRoot, String machineIdentifier,
            String ownerIdentifier, String lockType, String lockedFilePath);

    /**
     * Releases the lock if this machine holds it.
     */
    boolean unlockRemotely(String username, String remoteRoot, String machineIdentifier,
            String ownerIdentifier, String lockType, String lockedFilePath);
}
