package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets up this test JVM as the service does, for tests that call the sync classes directly. The
 * sync classes are singletons, so each test class runs in a JVM of its own and calls this once.
 */
final class InProcess {
    private InProcess() {
    }

    /** Settings and data folder in dir, the store in dir/store, sync root under dir/home. */
    static void start(Path dir, String... extra) throws IOException {
        Path home = Files.createDirectories(dir.resolve("home"));
        Path store = Files.createDirectories(dir.resolve("store"));
        Path settingsFile = dir.resolve("settings.properties");
        List<String> lines = new ArrayList<>(List.of(
                "SERVER_URL=" + store.toUri(), "USERNAME=alice", "PASSWORD=secret",
                "MACHINE_IDENTIFIER=self", "ENCRYPTION_KEY=test passphrase",
                "SYNC_FOLDER_PARENT=" + home, "BUS_PORT=" + Machine.freePort()));
        lines.addAll(List.of(extra));
        Files.write(settingsFile, lines);
        Settings settings = new Settings(settingsFile);
        AppConfig.instance = new AppConfig(dir.toFile());
        AppContext.instance = new AppContext(settings,
                MessageBus.listen((int) settings.getSetting(com.ralvotec.settings.model.SettingName.BUS_PORT).getLongValue()));
    }
}
