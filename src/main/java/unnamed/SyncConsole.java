/*
 * Loads the settings, connects to the service's bus on the BUS_PORT setting, and registers a
 * console controller in the shared AppContext. It then reads commands from standard input line by
 * line until quit or end of input. Exit codes are 0 for quit or end of input, 1 when connecting
 * fails or the bus goes inactive, and 2 when no settings file is given.
 */
package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;
import com.ralvotec.settings.model.SettingName;
import com.ralvotec.sync.ConsoleSyncFolderManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * The console: <code>unnamed.SyncConsole &lt;settings file&gt;</code>. Connects to the service's
 * bus, prints each sync event and each command's result (true or false).
 */
public final class SyncConsole {
    private static final String USAGE =
        "commands: enable | disable | move OLD_PARENT NEW_PARENT | enabled | wanted | quit";

    private SyncConsole() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: unnamed.SyncConsole <settings file>");
            System.exit(2);
        }
        Settings settings;
        MessageBus bus;
        try {
            settings = new Settings(Paths.get(args[0]));
            bus = MessageBus.connect((int) settings.getSetting(SettingName.BUS_PORT).getLongValue());
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot connect to the sync service: " + e);
            System.exit(1);
            // System.exit does not return, but the compiler cannot tell; this return lets it treat
            // settings and bus as assigned below.
            return;
        }

        // Other code, such as FileUtils.refreshFolder, reaches the bus through
        // AppContext.instance.
        AppContext.instance = new AppContext(settings, bus);
        SyncFolderController controller = new ConsoleSyncFolderManager();
        AppContext.instance.setSyncFolderController(controller);
        controller.getSyncEngine().initialize();
        controller.getSyncEngine().setSyncEventHandler(event -> {
            // The service answers a new listener with its last event, null before it has seen one.
            if (event != null) {
                System.out.println("sync: " + event);
            }
        });
        // Started before the blocking read loop, because readLine would otherwise keep waiting
        // after the service is gone.
        exitWhenDisconnected(bus);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // Trimming and then splitting turns a blank line into one empty word, which case ""
            // handles. Words after a one-word command are ignored, so "enable now" runs enable.
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "":
                    break;
                case "enable":
                    System.out.println(controller.enable());
                    break;
                case "disable":
                    // The console's controller sends no path, and its settings may lack the folder.
                    System.out.println(controller.disable(null));
                    break;
                case "move":
                    // Paths are split on whitespace, so a path containing a space gives more than
                    // three words and prints the usage.
                    if (words.length == 3) {
                        System.out.println(controller.move(words[1], words[2]));
                    } else {
                        System.out.println(USAGE);
                    }
                    break;
                case "enabled":
                    System.out.println(controller.isEnabled());
                    break;
                case "wanted":
                    System.out.println(controller.isWanted());
                    break;
                case "quit":
                    // System.exit never returns; the break only closes the case.
                    System.exit(0);
                    break;
                default:
                    System.out.println(USAGE);
            }
        }
        System.exit(0);
    }

    /**
     * A command waits for its answer, so without the service the console ends.
     */
    private static void exitWhenDisconnected(MessageBus bus) {
        Thread thread = new Thread(() -> {
            while (bus.isActive()) {
                ThreadUtils.sleep(500);
            }
            System.err.println("Connection to the sync service lost");
            System.exit(1);
        }, "ConnectionWatcher");
        thread.setDaemon(true);
        thread.start();
    }
}
