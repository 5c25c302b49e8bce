/*
 * Pairs a setting's previous and new values in one immutable event, so a
 * SettingValueChangedHandler can compare them after a change.
 */
package com.ralvotec.behavior.settings;

import com.ralvotec.settings.model.Setting;

public class SettingValueChangedEvent {
    private final Setting oldSetting;
    private final Setting newSetting;

    public SettingValueChangedEvent(Setting oldSetting, Setting newSetting) {
        this.oldSetting = oldSetting;
        this.newSetting = newSetting;
    }

    public Setting getOldSetting() {
        return oldSetting;
    }

    public Setting getNewSetting() {
        return newSetting;
    }
}
