/*
 * Enumerates the setting keys, each with a default text value, which is null where there is none,
 * and a single replaceable change listener.
 */
package com.ralvotec.settings.model;

import com.ralvotec.behavior.settings.SettingValueChangedHandler;

/**
 * The names of the settings file's keys, with their defaults. Each name keeps one listener.
 */
public enum SettingName {
    SERVER_URL(null),
    USERNAME(null),
    PASSWORD(null),
    REMOTE_ROOT("root"),
    MACHINE_IDENTIFIER(null),
    ENCRYPTION_KEY(null),
    SYNC("true"),
    SYNC_FOLDER_PARENT(null),
    /**
     * 300000 ms is five minutes.
     */
    UPLOAD_SUSPEND_INTERVAL_MS("300000"),
    MARK_SYNC_STATE("true"),
    BUS_PORT(null);

    private final String defaultValue;
    /**
     * Volatile so a listener set on one thread is seen by readers on another. setListener replaces
     * any previous listener, so each name holds at most one.
     */
    private volatile SettingValueChangedHandler listener;

    SettingName(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setListener(SettingValueChangedHandler listener) {
        this.listener = listener;
    }

    public SettingValueChangedHandler getListener() {
        return listener;
    }
}
