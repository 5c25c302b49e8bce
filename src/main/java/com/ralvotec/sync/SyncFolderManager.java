/*
 * Implements the sync folder controller for the main process as a state machine over
 * SyncFolderState. enable, disable and move each check the current state, set a transitional
 * state, submit a task to a shared single-thread executor, block on its result and then set the
 * final state. Being synchronized, at most one of them runs at a time per instance. The
 * constructor registers the bus handler for console commands, attaches both setting listeners and
 * initializes a BusSyncEngine, so AppContext and its message bus must be ready before
 * construction.
 */
package com.ralvotec.sync;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.settings.model.SettingName;
import com.ralvotec.sync.messaging.SyncFolderCommandHandler;
import com.ralvotec.sync.messaging.SyncFolderPathLengthMessage;
import com.ralvotec.sync.messaging.SyncFolderPathMessage;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import unnamed.AppContext;
import unnamed.DisableSyncFolderTask;
import unnamed.EnableSyncFolderTask;
import unnamed.MoveSyncFolderTask;
import unnamed.SyncEventEngine;
import unnamed.SyncFolderController;
import unnamed.SyncFolderState;
import unnamed.ThreadUtils;

public class SyncFolderManager implements SyncFolderController {
    private static final Logger LOGGER = LogManager.getLogger(SyncFolderManager.class);

    /**
     * Static and single-threaded, so enable, disable and move tasks from every instance run one
     * after another in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadUtils.NamedThreadFactory("syncFolderOppExecutor"));
    private SyncFolder syncFolder;
    private final SyncEventEngine syncEngine = new BusSyncEngine();
    /**
     * Volatile so that isEnabled, which is not synchronized, sees transitions made inside the
     * synchronized methods. The legal paths are DISABLED to ENABLING to ENABLED or back to
     * DISABLED, ENABLED to DISABLING to DISABLED or back to ENABLED, and DISABLED to MOVING to
     * DISABLED.
     */
    private volatile SyncFolderState state = SyncFolderState.DISABLED;

    public SyncFolderManager() {
        AppContext.instance.getMessageBus().register(new SyncFolderCommandHandler());
        SettingName.SYNC_FOLDER_PARENT.setListener(new SyncParentPathSettingValueListener());
        SettingName.SYNC.setListener(new SyncSettingValueListener());
        syncEngine.initialize();
    }

    @Override
    public boolean isWanted() {
        return AppContext.instance.getSettings().getSetting(SettingName.SYNC).boolValue();
    }

    @Override
    public boolean isEnabled() {
        // A folder that is being disabled still counts as enabled
        return state == SyncFolderState.ENABLED || state == SyncFolderState.DISABLING;
    }

    @Override
    public synchronized boolean enable() {
        if (state != SyncFolderState.DISABLED) {
            LOGGER.warn("Illegal State: " + state);
            return false;
        }
        state = SyncFolderState.ENABLING;
        // A fresh SyncFolder per enable, so no flags or item lists carry over from an earlier
        // session.
        syncFolder = new SyncFolder();
        Future<Boolean> future = executor.submit(new EnableSyncFolderTask(syncFolder));
        try {
            // get blocks while this object's lock is held, so any other caller of enable, disable
            // or move waits for the task to finish.
            boolean enabled = future.get();
            state = enabled ? SyncFolderState.ENABLED : SyncFolderState.DISABLED;
        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.warn("Error while enabling the sync folder", ex);
            state = SyncFolderState.DISABLED;
        }
        return state == SyncFolderState.ENABLED;
    }

    @Override
    public synchronized boolean disable(Path syncFolderPath) {
        if (state != SyncFolderState.ENABLED) {
            LOGGER.warn("Illegal State: " + state);
            return false;
        }
        state = SyncFolderState.DISABLING;
        Future<Boolean> future = executor.submit(new DisableSyncFolderTask(syncFolder, syncFolderPath));
        try {
            boolean disabled = future.get();
            // A task that returns false or fails leaves the folder ENABLED, and syncFolder is kept
            // so a later disable can work on it.
            state = disabled ? SyncFolderState.DISABLED : SyncFolderState.ENABLED;
        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.warn("Error while disabling the sync folder", ex);
            state = SyncFolderState.ENABLED;
        }
        if (state == SyncFolderState.DISABLED) {
            syncFolder = null;
        }
        return state == SyncFolderState.DISABLED;
    }

    @Override
    public synchronized boolean move(String oldParentPath, String newParentPath) {
        // Moving requires DISABLED, so callers must disable first. The state returns to DISABLED
        // whether or not the move worked.
        if (state != SyncFolderState.DISABLED) {
            LOGGER.warn("Illegal State: " + state);
            return false;
        }
        state = SyncFolderState.MOVING;
        Future<Boolean> future = executor.submit(new MoveSyncFolderTask(oldParentPath, newParentPath));
        boolean moved = false;
        try {
            moved = future.get();
        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.warn("Error while moving the sync folder", ex);
        }
        state = SyncFolderState.DISABLED;
        return moved;
    }

    @Override
    public SyncEventEngine getSyncEngine() {
        return syncEngine;
    }

    public IMessage getSyncFolderPathLengthMessage() {
        return new SyncFolderPathLengthMessage();
    }

    public IMessage getSyncFolderPathMessage() {
        return new SyncFolderPathMessage();
    }
}
