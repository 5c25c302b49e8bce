/*
 * Callback that receives an event holding a setting's old and new values.
 */
package com.ralvotec.behavior.settings;

public interface SettingValueChangedHandler {
    void onSettingValueChanged(SettingValueChangedEvent event);
}
