/*
 * Writes a folder's desktop.ini as UTF-8, replacing the whole file on every call. customizeFolder
 * writes a fresh section with icon, name and tip, so it drops any status lines. updateFolderStatus
 * keeps the existing lines, replaces the two status lines and appends the new ones, so it must run
 * after customizeFolder for both sets of entries to survive. Read and write errors are only
 * logged.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes a folder's desktop.ini: its icon and tip, and the sync status marker.
 */
public final class FolderCreator {
    private static final Logger LOGGER = LogManager.getLogger(FolderCreator.class);
    private static final String DESKTOP_INI = "desktop.ini";
    private static final String SECTION = "[.ShellClassInfo]";
    private static final String STATUS_KEY = "FolderStatus=";
    private static final String MACHINE_KEY = "FolderStatusMachine=";

    private FolderCreator() {
    }

    public static void customizeFolder(Path folder, String icon, String name, String tip) {
        List<String> lines = new ArrayList<>();
        lines.add(SECTION);
        // The ",0" selects the first icon in the resource.
        lines.add("IconResource=" + icon + ",0");
        lines.add("LocalizedResourceName=" + name);
        lines.add("InfoTip=" + tip);
        write(folder, lines);
    }

    /**
     * Records the status marker and the machine that set it, keeping the other entries.
     */
    public static void updateFolderStatus(Path folder, String statusMarker, String machineIdentifier) {
        List<String> lines = new ArrayList<>();
        try {
            Path ini = folder.resolve(DESKTOP_INI);
            if (Files.exists(ini)) {
                // If reading fails the list stays empty, so the file is rewritten with only the
                // section header and the status lines, losing its other entries.
                lines.addAll(Files.readAllLines(ini, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            LOGGER.warn("Could not read {} in {}", DESKTOP_INI, folder);
        }
        // Removing the old pairs first leaves exactly one status line and one machine line,
        // however often this is called.
        lines.removeIf(line -> line.startsWith(STATUS_KEY) || line.startsWith(MACHINE_KEY));
        if (!lines.contains(SECTION)) {
            lines.add(0, SECTION);
        }
        lines.add(STATUS_KEY + statusMarker);
        lines.add(MACHINE_KEY + machineIdentifier);
        write(folder, lines);
    }

    private static void write(Path folder, List<String> lines) {
        try {
            Files.write(folder.resolve(DESKTOP_INI), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.warn("Could not write {} in {}", DESKTOP_INI, folder);
        }
    }
}
