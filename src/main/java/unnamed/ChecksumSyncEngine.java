/*
 * Runs as a periodic thread. When no item changes are pending, it refreshes the folder's
 * checksums. If local and remote differ, it reconciles the remote state, rebuilds the reference
 * filesystem in the database and collects locally and remotely deleted and modified items into the
 * folder's lists and flags. Other engines act on those lists; for example, DeleteLocalEngine
 * handles the remotely deleted items and clears them. This engine skips iterations while any of
 * the four flags is set. With the MARK_SYNC_STATE setting on, it also marks the parent paths of
 * changed items unsynced and marks previously changed paths synced.
 */
package unnamed;

import com.ralvotec.model.SyncEvent;
import com.ralvotec.settings.model.SettingName;
import com.ralvotec.sync.SyncFolder;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChecksumSyncEngine extends SyncEngine {

	private static final Logger LOGGER = LogManager.getLogger(ChecksumSyncEngine.class);
	/**
	 * Paths marked unsynced by the previous updateChecksumState call, kept across iterations so
	 * that those no longer changed can be marked synced.
	 */
	private final Set<String> previousChecksumPaths = new HashSet<>();
	/**
	 * Emptied and refilled on every updateChecksumState call.
	 */
	private final Set<String> currentChecksumPaths = new HashSet<>();

	public ChecksumSyncEngine(SyncFolder syncFolder) {
		super(syncFolder, AppInfo.Intervals.CHECKSUM_ENGINE);
		setName("SyncChecksumEngine");
	}
	
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Runs only for an active folder with none of the four item flags set, so a new pass starts
	 * only after the previously collected changes have been handled and their flags cleared.
	 */
	@Override
	protected boolean shouldRunIteration() {
		return getSyncFolder().isActive()
				&& !getSyncFolder().isLocallyDeleted()
				&& !getSyncFolder().isLocallyModified()
				&& !getSyncFolder().isRemotelyDeleted()
				&& !getSyncFolder().isRemotelyModified();
	}

	@Override
	protected void performAction() {
		LOGGER.trace("Started checking checksums.");
		
		// Update checksums.
    	ChecksumCalculator.INSTANCE.updateChecksums(getSyncFolder());
		
		// Reset collected changes.
		getSyncFolder().getRemotelyDeletedItems().clear();
    	getSyncFolder().getRemotelyModifiedItems().clear();
        getSyncFolder().getLocallyModifiedItems().clear();
        getSyncFolder().getLocallyDeletedItems().clear();
		// When the checksums agree, the lists were just cleared, so updateChecksumState collects
		// nothing and every path marked unsynced last time is now marked synced.
		if (!getSyncFolder().isUnknownChanges()) {
			AppContext.instance.getSyncFolderController().getSyncEngine().notifySyncEvent(SyncEvent.SYNCED);
			LOGGER.trace(getSyncFolder());
			updateChecksumState();
			cleanup();
			return;
		}
    	
		// Checksums don't match. Check for changes.
		AppContext.instance.getSyncFolderController().getSyncEngine().notifySyncEvent(SyncEvent.IN_PROGRESS);
		
    	// Update reference filesystem.
    	RemoteFilesystemSync.INSTANCE.reconcile(getSyncFolder());
    	// initReferenceFilesystem returns false only when its update statement fails; the
    	// exception ends this pass, and SyncEngine.run logs it.
    	if (!SyncDatabaseManager.INSTANCE.initReferenceFilesystem()) {
    		throw new IllegalStateException("Could not initialize reference filesystem");
    	}
    	getSyncFolder().checkActive();
    	
    	// updateRemotelyModifiedItems also appends ignored files to the locally deleted list, so
    	// that list can hold entries from both queries.
    	updateLocallyDeletedItems();
    	getSyncFolder().checkActive();    	
        updateLocallyModifiedItems();    	
        getSyncFolder().checkActive();
        updateRemotelyModifiedItems();
        getSyncFolder().checkActive();
        updateRemotelyDeletedItems();
        LOGGER.trace(getSyncFolder());
        
        // Update sync state markers and clean up.
        updateChecksumState();
        getSyncFolder().checkActive();
        finishSync();
		cleanup();
	}

	/**
	 * Uploads the checksum only when the checksums disagreed but no deleted or modified item was
	 * collected, so the mismatch alone led to no item work.
	 */
	private void finishSync() {
		if (getSyncFolder().isUnknownChanges()
				&& !getSyncFolder().isLocallyDeleted()
				&& !getSyncFolder().isRemotelyDeleted()
				&& !getSyncFolder().isLocallyModified()
				&& !getSyncFolder().isRemotelyModified()) {
			RemoteFilesystemSync.INSTANCE.uploadChecksum();
		}
	}

	private void updateRemotelyDeletedItems() {
        final List<DeletedFilesystemItem> remotelyDeletedItems = FilesystemItemQueries.INSTANCE.getRemotelyDeletedItems();
        // A null list from a failed query adds nothing; because performAction cleared the list
        // first, the flag then ends up false.
        if (remotelyDeletedItems != null) {
        	getSyncFolder().getRemotelyDeletedItems().addAll(remotelyDeletedItems);
        }
        getSyncFolder().setRemotelyDeleted(!getSyncFolder().getRemotelyDeletedItems().isEmpty());
	}

	private void updateRemotelyModifiedItems() {
		final List<RemoteFilesystemItem> remotelyModifiedItems = FilesystemItemQueries.INSTANCE.getRemotelyModifiedItems();
        if (remotelyModifiedItems != null) {
        	getSyncFolder().getRemotelyModifiedItems().addAll(remotelyModifiedItems);
        }
        
        // Ignored files among the remotely modified items are treated as locally deleted.
        final List<RemoteFilesystemItem> remotelyIgnoredItems = remotelyModifiedItems == null
        		? Collections.<RemoteFilesystemItem>emptyList()
        		: remotelyModifiedItems
        		.stream()
        		.filter(remotelyModifiedItem -> FileItemMapper.isIgnoredFile(FileItemMapper.resolveFileHopperPath(remotelyModifiedItem.getPath()).getFileName().toString()))
        		.collect(Collectors.toList());
        
        // Override items.
        getSyncFolder().getRemotelyModifiedItems().removeAll(remotelyIgnoredItems);
        getSyncFolder().getLocallyDeletedItems().addAll(remotelyIgnoredItems);
        
        // Update flags.
        getSyncFolder().setRemotelyModified(!getSyncFolder().getRemotelyModifiedItems().isEmpty());
        // Recomputed here because ignored items may have made a previously empty locally deleted
        // list non-empty.
        getSyncFolder().setLocallyDeleted(!getSyncFolder().getLocallyDeletedItems().isEmpty());
	}

	private void updateLocallyModifiedItems() {
		List<LocalFilesystemItem> locallyModifiedItems = FilesystemItemQueries.INSTANCE.getLocallyModifiedItems();
        if (locallyModifiedItems != null) {
        	getSyncFolder().getLocallyModifiedItems().addAll(locallyModifiedItems);
        }
        getSyncFolder().setLocallyModified(!getSyncFolder().getLocallyModifiedItems().isEmpty());
	}

	private void updateLocallyDeletedItems() {
		List<RemoteFilesystemItem> locallyDeletedItems = FilesystemItemQueries.INSTANCE.getLocallyDeletedItems();
        if (locallyDeletedItems != null) {
        	getSyncFolder().getLocallyDeletedItems().addAll(locallyDeletedItems);
        }
        getSyncFolder().setLocallyDeleted(!getSyncFolder().getLocallyDeletedItems().isEmpty());
	}

	/**
	 * Clears only the three checksum flags; the item lists and their flags stay set for the
	 * engines that handle them.
	 */
	private void cleanup() {
		getSyncFolder().setLocalChanges(false);
		getSyncFolder().setRemoteChanges(false);
		getSyncFolder().setUnknownChanges(false);
		LOGGER.trace("Done checking checksums.");
	}
	
	/**
	 * Example: with previous {a, a/x} and current {a, a/y}, both a and a/y are marked unsynced,
	 * a/x is marked synced, and previous becomes {a, a/y}.
	 */
	private void updateChecksumState() {
		if (AppContext.instance.getSettings().getSetting(SettingName.MARK_SYNC_STATE).boolValue()) {
			currentChecksumPaths.clear();
			getSyncFolder().getLocallyDeletedItems().forEach(locallyDeletedItem -> collectParentPaths(FileItemMapper.resolveFileHopperPath(locallyDeletedItem.getPath()), currentChecksumPaths));
			getSyncFolder().getRemotelyDeletedItems().forEach(remotelyDeletedItem -> collectParentPaths(FileItemMapper.resolveFileHopperPath(remotelyDeletedItem.getPath()), currentChecksumPaths));
			getSyncFolder().getLocallyModifiedItems().forEach(locallyModifiedItem -> collectParentPaths(FileItemMapper.resolveFileHopperPath(locallyModifiedItem.getPath()), currentChecksumPaths));
			getSyncFolder().getRemotelyModifiedItems().forEach(remotelyModifiedItem -> collectParentPaths(FileItemMapper.resolveFileHopperPath(remotelyModifiedItem.getPath()), currentChecksumPaths));
			// Mark changed items as "unsynced".
			currentChecksumPaths.stream().forEach(unsynced -> SyncStateNotifier.INSTANCE.markUnsynced(unsynced));			
			// Mark previously changed, unchanged items as "synced".
			previousChecksumPaths.removeAll(currentChecksumPaths);
			previousChecksumPaths.stream().forEach(synced -> SyncStateNotifier.INSTANCE.markSynced(synced));
			// Finally update previous paths which will be marked as "synced" in the next iteration.
			previousChecksumPaths.clear();
			previousChecksumPaths.addAll(currentChecksumPaths);
		}
	}
	
	/**
	 * Adds the path and its ancestors up to the sync root, stopping at the first one already in the
	 * set, since that one's ancestors were added along with it. For example, after a/b/c.txt has
	 * added a/b/c.txt, a/b and a, a/b/d.txt adds only itself and stops at a/b.
	 */
	private void collectParentPaths(Path path, Set<String> set) {
		// The sync directory starts with itself, so it is added as well; its parent fails
		// startsWith, which ends the loop.
		while(path != null && path.startsWith(FileItemMapper.getFileHopperDirectory()) && set.add(path.toString())) {
			path = path.getParent();
		}
	}
}
