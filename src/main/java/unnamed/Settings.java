/*
 * Loads the properties file once in the constructor and serves settings from memory, using the
 * name's default when a key is absent. set changes the value in memory and rewrites the whole file
 * under the instance lock. It then calls the name's listener, if there is one, outside the lock.
 */
package unnamed;

import com.ralvotec.behavior.settings.SettingValueChangedEvent;
import com.ralvotec.behavior.settings.SettingValueChangedHandler;
import com.ralvotec.settings.model.Setting;
import com.ralvotec.settings.model.SettingName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The settings file: a properties file whose keys are the SettingName names.
 */
public class Settings {
    private final Path file;
    private final Properties properties = new Properties();

    public Settings(Path file) throws IOException {
        this.file = file;
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
    }

    public synchronized Setting getSetting(SettingName name) {
        return new Setting(properties.getProperty(name.name(), name.getDefaultValue()));
    }

    /**
     * Stores and saves the value, then hands the old and new setting to the name's listener.
     */
    public void set(SettingName name, String value) throws IOException {
        Setting oldSetting;
        synchronized (this) {
            oldSetting = getSetting(name);
            properties.setProperty(name.name(), value);
            // A write failure throws after the value in memory has already changed, and the
            // listener is then skipped.
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, null);
            }
        }
        SettingValueChangedHandler listener = name.getListener();
        if (listener != null) {
            // The new value is read again here, so a set from another thread in between can show
            // up in the event.
            listener.onSettingValueChanged(new SettingValueChangedEvent(oldSetting, getSetting(name)));
        }
    }
}
