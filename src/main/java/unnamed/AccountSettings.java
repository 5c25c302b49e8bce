/*
 * Singleton that looks up each account setting by name in the shared application settings on every
 * call, so it returns the current value and keeps no copy.
 */
package unnamed;

import com.ralvotec.settings.model.Setting;
import com.ralvotec.settings.model.SettingName;

/**
 * The account's settings, read from the application's settings.
 */
public enum AccountSettings {
    INSTANCE;

    /**
     * Requires AppContext.instance to be assigned first, or this throws a NullPointerException.
     */
    private static Setting get(SettingName name) {
        return AppContext.instance.getSettings().getSetting(name);
    }

    public Setting getServerUrl() {
        return get(SettingName.SERVER_URL);
    }

    public Setting getUsername() {
        return get(SettingName.USERNAME);
    }

    public Setting getPassword() {
        return get(SettingName.PASSWORD);
    }

    public Setting getRemoteRoot() {
        return get(SettingName.REMOTE_ROOT);
    }

    public Setting getMachineIdentifier() {
        return get(SettingName.MACHINE_IDENTIFIER);
    }

    public Setting getEncryptionKey() {
        return get(SettingName.ENCRYPTION_KEY);
    }

    public Setting getSyncFolder() {
        return get(SettingName.SYNC_FOLDER_PARENT);
    }

    /**
     * Registered means both username and password are non-null and non-empty. For example,
     * username "a" with an empty password gives false.
     */
    public boolean isRegistered() {
        return isSet(getUsername()) && isSet(getPassword());
    }

    private static boolean isSet(Setting setting) {
        return setting.getValue() != null && !setting.getValue().isEmpty();
    }
}
