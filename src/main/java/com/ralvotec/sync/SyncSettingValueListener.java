/*
 * Applies the SYNC setting whenever it changes, ignoring the event and reading the current value.
 * When sync is wanted it enables the folder on a daemon thread so the change handler does not wait
 * for it; otherwise it disables the folder on the calling thread. Nothing happens until the
 * account is registered.
 */
package com.ralvotec.sync;

import com.ralvotec.behavior.settings.SettingValueChangedEvent;
import com.ralvotec.behavior.settings.SettingValueChangedHandler;
import com.ralvotec.settings.model.SettingName;

import unnamed.AccountSettings;
import unnamed.AppContext;
import unnamed.CommandRunnable;
import unnamed.FileItemMapper;

public class SyncSettingValueListener implements SettingValueChangedHandler {
    public void onSettingValueChanged(final SettingValueChangedEvent ignore) {
        if (!AccountSettings.INSTANCE.isRegistered()) {
            return;
        }
        if (AppContext.instance.getSettings().getSetting(SettingName.SYNC).boolValue()) {
            Thread enableSyncThread = new Thread(new CommandRunnable(() -> AppContext.instance.getSyncFolderController().enable()));
            enableSyncThread.setName("EnableSyncCommandThread");
            enableSyncThread.setDaemon(true);
            enableSyncThread.start();
        } else {
            AppContext.instance.getSyncFolderController().disable(FileItemMapper.getFileHopperDirectory());
        }
    }
}
