/*
 * Loads the settings, points AppConfig at the settings file's folder, listens on the BUS_PORT port
 * for clients such as the console, and registers a SyncFolderManager in the shared AppContext.
 * Sync is enabled at start only when it is wanted and the account is registered. The main thread
 * then applies standard-input lines through Settings.set, which saves each value and fires its
 * listener.
 */
package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;
import com.ralvotec.settings.model.SettingName;
import com.ralvotec.sync.SyncFolderManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the sync service: {@code SyncService <settings file>}. Setting changes arrive as
 * NAME=VALUE lines on standard input.
 */
public final class SyncService {
    private static final Logger LOGGER = LogManager.getLogger(SyncService.class);

    private SyncService() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 1) {
            System.err.println("usage: SyncService <settings file>");
            System.exit(2);
        }
        // Made absolute so that getParent is not null for a bare name such as settings.properties.
        Path settingsFile = Paths.get(args[0]).toAbsolutePath();
        Settings settings = new Settings(settingsFile);
        AppConfig.instance = new AppConfig(settingsFile.getParent().toFile());
        MessageBus messageBus = MessageBus.listen((int) settings.getSetting(SettingName.BUS_PORT).getLongValue());
        AppContext.instance = new AppContext(settings, messageBus);
        SyncFolderManager syncFolderManager = new SyncFolderManager();
        AppContext.instance.setSyncFolderController(syncFolderManager);
        // Short-circuit order means enable runs only when both checks pass; its failure is logged,
        // not fatal.
        if (syncFolderManager.isWanted() && AccountSettings.INSTANCE.isRegistered() && !syncFolderManager.enable()) {
            LOGGER.warn("Sync could not be enabled; it stays disabled.");
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            applySetting(settings, line.trim());
        }
        // End of input does not stop the service: it runs until the process is ended.
        Thread.currentThread().join();
    }

    private static void applySetting(Settings settings, String line) {
        if (line.isEmpty()) {
            return;
        }
        // The split is at the first '=', so the value may contain more of them: "A=b=c" sets A to
        // "b=c", and "=x" gives an empty, unknown name.
        int separator = line.indexOf('=');
        if (separator < 0) {
            System.err.println("Expected NAME=VALUE: " + line);
            return;
        }
        String name = line.substring(0, separator).trim();
        SettingName settingName;
        try {
            // Needs the exact, case-sensitive constant name.
            settingName = SettingName.valueOf(name);
        } catch (IllegalArgumentException ex) {
            System.err.println("Unknown setting: " + name);
            return;
        }
        try {
            settings.set(settingName, line.substring(separator + 1).trim());
        } catch (IOException | RuntimeException ex) {
            // Failures, including exceptions thrown by a listener, are logged so the read loop
            // keeps going.
            LOGGER.error("Could not apply the setting " + name, ex);
        }
    }
}
