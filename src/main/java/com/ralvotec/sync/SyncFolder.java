/*
 * Holds the sync state for one folder, shared between threads. This covers volatile flags for
 * activity, pause and the kinds of pending change, four lists of changed or deleted items, and the
 * engines and checksum validator that act on them. Setters and getters do no checking, and the
 * lists are returned directly, so callers fill and clear them in place. checkActive guards long
 * operations: it throws once the folder is inactive or its directory is gone. In the second case
 * it first starts a background thread that disables and re-enables the folder through the
 * application's sync folder controller.
 */
package com.ralvotec.sync;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import unnamed.AppContext;
import unnamed.ChecksumSyncEngine;
import unnamed.ChecksumValidator;
import unnamed.DeleteLocalEngine;
import unnamed.DeleteRemoteEngine;
import unnamed.DeletedFilesystemItem;
import unnamed.DownloadEngine;
import unnamed.FileItemMapper;
import unnamed.LocalFilesystemItem;
import unnamed.RemoteFilesystemItem;
import unnamed.SyncExceptionHandler;
import unnamed.UploadEngine;

/**
 * A <code>SyncFolder</code> keeps track of the state of a local and remote folder.
 */
public class SyncFolder {
    private static final Logger LOGGER = LogManager.getLogger(SyncFolder.class);

    /**
     * These flags are volatile so a change made by one thread, such as setActive(false) to cancel,
     * is seen by other threads on their next read. They are not updated together under a lock, so
     * a reader can see one flag changed and another not yet.
     */
    private volatile boolean active;
    private volatile boolean paused;
    private volatile boolean localChanges;
    private volatile boolean remoteChanges;
    private volatile boolean unknownChanges;
    private volatile boolean locallyDeleted;
    private volatile boolean remotelyDeleted;
    private volatile boolean locallyModified;
    private volatile boolean remotelyModified;
    /**
     * Set only by callers; nothing here derives it from the size of any of the item lists.
     */
    private volatile int deletedListSize;

    /**
     * These are plain ArrayLists without synchronization, and the getters hand out these same
     * instances, so every caller shares and mutates them directly. Locally deleted entries are
     * typed as RemoteFilesystemItem, while remotely deleted ones are DeletedFilesystemItem.
     */
    private final List<RemoteFilesystemItem> locallyDeletedItems = new ArrayList<RemoteFilesystemItem>();
    private final List<LocalFilesystemItem> locallyModifiedItems = new ArrayList<LocalFilesystemItem>();
    private final List<RemoteFilesystemItem> remotelyModifiedItems = new ArrayList<RemoteFilesystemItem>();
    private final List<DeletedFilesystemItem> remotelyDeletedItems = new ArrayList<DeletedFilesystemItem>();

    private ChecksumSyncEngine checksumEngine;
    private DeleteRemoteEngine deleteRemoteEngine;
    private DeleteLocalEngine deleteLocalEngine;
    private DownloadEngine downloadEngine;
    private UploadEngine uploadEngine;

    private ChecksumValidator remoteChecksumValidator;

    /**
     * Used only by the restart thread. That thread takes the lock with tryLock, so a second
     * restart that finds it held returns at once instead of running another disable and enable.
     */
    private Lock lock = new ReentrantLock();

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setLocalChanges(boolean hasLocalChanges) {
        this.localChanges = hasLocalChanges;
    }

    public void setRemoteChanges(boolean hasRemoteChanges) {
        this.remoteChanges = hasRemoteChanges;
    }

    public void setUnknownChanges(boolean hasUnknownChanges) {
        this.unknownChanges = hasUnknownChanges;
    }

    public void setLocallyDeleted(boolean hasLocallyDeletedItems) {
        this.locallyDeleted = hasLocallyDeletedItems;
    }

    public void setLocallyModified(boolean hasLocallyModifiedItems) {
        this.locallyModified = hasLocallyModifiedItems;
    }

    public void setRemotelyDeleted(boolean hasRemotelyDeletedItems) {
        this.remotelyDeleted = hasRemotelyDeletedItems;
    }

    public void setRemotelyModified(boolean hasRemotelyModifiedItems) {
        this.remotelyModified = hasRemotelyModifiedItems;
    }

    public boolean isLocalChanges() {
        return localChanges;
    }

    public boolean isRemoteChanges() {
        return remoteChanges;
    }

    public boolean isUnknownChanges() {
        return unknownChanges;
    }

    public boolean isLocallyDeleted() {
        return locallyDeleted;
    }

    public boolean isLocallyModified() {
        return locallyModified;
    }

    public boolean isRemotelyDeleted() {
        return remotelyDeleted;
    }

    public boolean isRemotelyModified() {
        return remotelyModified;
    }

    public int getDeletedListSize() {
        return deletedListSize;
    }

    public void setDeletedListSize( int deletedListSize ) {
        this.deletedListSize = deletedListSize;
    }

    public List<RemoteFilesystemItem> getLocallyDeletedItems() {
        return locallyDeletedItems;
    }

    public List<LocalFilesystemItem> getLocallyModifiedItems() {
        return locallyModifiedItems;
    }

    public List<DeletedFilesystemItem> getRemotelyDeletedItems() {
        return remotelyDeletedItems;
    }

    public List<RemoteFilesystemItem> getRemotelyModifiedItems() {
        return remotelyModifiedItems;
    }

    public ChecksumSyncEngine getChecksumEngine() {
        return checksumEngine;
    }

    public void setChecksumEngine( ChecksumSyncEngine checksumEngine ) {
        this.checksumEngine = checksumEngine;
    }

    public DeleteRemoteEngine getDeleteRemoteEngine() {
        return deleteRemoteEngine;
    }

    public void setDeleteRemoteEngine( DeleteRemoteEngine deleteRemoteEngine ) {
        this.deleteRemoteEngine = deleteRemoteEngine;
    }

    public DeleteLocalEngine getDeleteLocalEngine() {
        return deleteLocalEngine;
    }

    public void setDeleteLocalEngine( DeleteLocalEngine deleteLocalEngine ) {
        this.deleteLocalEngine = deleteLocalEngine;
    }

    public DownloadEngine getDownloadEngine() {
        return downloadEngine;
    }

    public void setDownloadEngine( DownloadEngine downloadEngine ) {
        this.downloadEngine = downloadEngine;
    }

    public UploadEngine getUploadEngine() {
        return uploadEngine;
    }

    public void setUploadEngine( UploadEngine uploadEngine ) {
        this.uploadEngine = uploadEngine;
    }

    public void setRemoteChecksumValidator(ChecksumValidator remoteChecksumValidator) {
        this.remoteChecksumValidator = remoteChecksumValidator;
    }

    public ChecksumValidator getRemoteChecksumValidator() {
        return remoteChecksumValidator;
    }

    /**
     * Throws if the engine is no longer active, or if the sync folder is missing,
     * in which case a restart of the sync engines is attempted first.
     */
    public void checkActive() {
        // Inactivity is checked first, so a cancelled engine throws "Engine cancelled" without
        // touching the disk or starting a restart.
        if ( !isActive() ) {
            throw new IllegalStateException( "Engine cancelled" );
        }
        if ( isBroken() ) {
            // The restart runs on its own thread, so the exception below is thrown at once and the
            // caller abandons its work while the restart proceeds.
            restartSyncEngines();
            throw new IllegalStateException( "Sync Folder missing. Will Attempt Restart." );
        }
    }

    /**
     * Checks if the sync folder is missing on disk.
     */
    private boolean isBroken() {
        // The check uses the directory reported by FileItemMapper, not any path stored in this
        // object, and a missing directory logs a warning on every call.
        Path rootPath = FileItemMapper.getFileHopperDirectory();
        if (!rootPath.toFile().exists()) {
            LOGGER.warn( "Sync Folder missing on path: {}", rootPath.toString() );
            return true;
        }
        return false;
    }

    /**
     * Restarts the sync engines on a background thread if the sync folder is still missing.
     */
    private void restartSyncEngines() {
        // The thread re-checks isBroken after taking the lock, so a thread that starts after an
        // earlier restart has already restored the folder does nothing.
        Thread thread = new Thread(() -> {
                if (!lock.tryLock()) {
                    return;
                }

                try {
                    if (isBroken()) {
                        // Disable comes before enable because, with SyncFolderManager as the
                        // controller, enable refuses unless the state is DISABLED and disable
                        // refuses unless it is ENABLED.
                        AppContext.instance.getSyncFolderController().disable(FileItemMapper.getFileHopperDirectory());
                        AppContext.instance.getSyncFolderController().enable();
                    }
                } finally {
                    lock.unlock();
                }
            },
            "RestartSyncEngines"
        );
        // Exceptions escaping the controller calls on this thread go to a SyncExceptionHandler
        // instead of the default handler.
        thread.setUncaughtExceptionHandler(new SyncExceptionHandler());
        thread.start();
    }

    @Override
    public String toString() {
        // Only the four item lists are printed; the flags, the engines and the validator are left
        // out.
        return "SyncFolder" + "{locallyDeletedItems=" + locallyDeletedItems + ", locallyModifiedItems="
            + locallyModifiedItems + ", remotelyModifiedItems=" + remotelyModifiedItems + ", remotelyDeletedItems=" + remotelyDeletedItems
            + '}';
    }
}
