/*
 * Reacts to a change of the sync folder's parent-path setting. It disables syncing on the old
 * folder, moves the folder to the new parent and re-enables syncing if it had been running. On
 * Windows it then moves the start menu, desktop and quick launch shortcuts. Each shortcut move is
 * tried separately, so one failure is logged without stopping the others. Shortcut paths come from
 * templates whose {$user} placeholder is filled from the setting value, and along the way obsolete
 * console shortcuts are deleted, with missing files only traced.
 */
package com.ralvotec.sync;

import com.ralvotec.behavior.settings.SettingValueChangedEvent;
import com.ralvotec.behavior.settings.SettingValueChangedHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import unnamed.AppContext;
import unnamed.AppInfo;
import unnamed.FileUtils;

public class SyncParentPathSettingValueListener implements SettingValueChangedHandler {
    private static final Logger LOGGER = LogManager.getLogger(SyncParentPathSettingValueListener.class);
    private static final String START_MENU_XP = "C:\\Documents and Settings\\{$user}\\Start Menu\\Programs\\"
            + AppInfo.product.getProductName();
    private static final String START_MENU_PROGRAMS_RELATIVE_PATH = "\\Microsoft\\Windows\\Start Menu\\Programs\\"
            + AppInfo.product.getProductName();
    private static final String OBSOLETE_START_MENU_PROGRAMS_RELATIVE_PATH = "\\Microsoft\\Windows\\Start Menu\\Programs\\FileHopper\\FileHopper Console.lnk";
    private static final String QUICK_LAUNCH_PATH = "C:\\Documents and Settings\\{$user}\\Application Data\\Microsoft\\Internet Explorer\\Quick Launch\\"
            + AppInfo.product.getExecutableName();
    private static final String OBSOLETE_QUICK_LAUNCH_PATH = "C:\\Documents and Settings\\{$user}\\Application Data\\Microsoft\\Internet Explorer\\Quick Launch\\FileHopper Console.lnk";

    public void onSettingValueChanged(final SettingValueChangedEvent event) {
        // disable returns true only when it actually stopped an enabled folder, so this result
        // records whether sync must be restarted. The old folder is the old parent path plus
        // FileHopper.
        boolean initiallyEnabled = AppContext.instance.getSyncFolderController().disable(Paths.get(event.getOldSetting().getValue()).resolve("FileHopper"));
        // move needs the folder disabled. If it fails, the method returns without re-enabling sync
        // or touching shortcuts, leaving sync off.
        if (!AppContext.instance.getSyncFolderController().move(event.getOldSetting().getValue(), event.getNewSetting().getValue())) {
            LOGGER.error("Failed to move sync folder");
            return;
        }
        if (initiallyEnabled) {
            if (!AppContext.instance.getSyncFolderController().enable()) {
                LOGGER.warn("Could not restart sync after move.");
            }
        }
        // Shortcuts are handled only on Windows, and only after the folder move succeeded.
        if (FileUtils.Platform.IS_WINDOWS) {
            moveIcons(event);
        }
    }

    private void moveIcons(SettingValueChangedEvent event) {
        try {
            // Each move has its own try block, so an exception from one shortcut still lets the
            // next ones be attempted.
            moveStartMenuIcon(event);
        } catch (Exception ex) {
            LOGGER.error("Failed to move start menu icon", ex);
        }
        try {
            moveDesktopIcon(event);
        } catch (Exception ex) {
            LOGGER.error("Failed to move desktop icon", ex);
        }
        try {
            moveQuickLaunchIcon(event);
        } catch (Exception ex) {
            LOGGER.error("Failed to move quick launch icon", ex);
        }
    }

    private void moveStartMenuIcon(SettingValueChangedEvent event) {
        if (!FileUtils.moveFile(
                getStartMenuIconPath(event.getOldSetting().getValue()),
                getStartMenuIconPath(event.getNewSetting().getValue())
            )
        ) {
            LOGGER.error("Could not move start menu icons. ");
        }
    }

    private void moveDesktopIcon(SettingValueChangedEvent event) {
        // The file named after the executable is moved from the old parent to the new one. The
        // console shortcut is then deleted from both the old and the new parent, and a missing
        // file is only traced.
        if (!FileUtils.moveFile(
                Paths.get(event.getOldSetting().getValue()).resolve(AppInfo.product.getExecutableName()),
                Paths.get(event.getNewSetting().getValue()).resolve(AppInfo.product.getExecutableName())
            )
        ) {
            LOGGER.error("Could not move app executable. ");
        }
        try {
            Files.delete(Paths.get(event.getOldSetting().getValue()).resolve("FileHopper Console.lnk"));
        } catch (IOException ex) {
            // Ignore
            LOGGER.trace("Could not delete, probably not found, FileHopper Console.lnk", ex.getMessage());
        }
        try {
            Files.delete(Paths.get(event.getNewSetting().getValue()).resolve("FileHopper Console.lnk"));
        } catch (IOException ex) {
            // Ignore
            LOGGER.trace("Could not delete, probably not found, FileHopper Console.lnk", ex.getMessage());
        }
    }

    private void moveQuickLaunchIcon(SettingValueChangedEvent event) {
        if (!FileUtils.moveFile(
                getQuickLaunchPath(event.getOldSetting().getValue()),
                getQuickLaunchPath(event.getNewSetting().getValue())
            )
        ) {
            LOGGER.error("Could not move quick launch icon. ");
        }
    }

    private Path getQuickLaunchPath(String syncParentPathSettingValue) {
        // The user name is the last component of the setting value's parent. For
        // C:\Users\Public\Desktop that is Public, which selects the All Users location.
        String username = Paths.get(syncParentPathSettingValue).getParent().getFileName().toString();
        if (isPublicUsername(username)) {
            try {
                // Finding the path also deletes the obsolete quick launch shortcut for the same
                // user, so this runs for both the old and the new setting value.
                Files.delete(Paths.get(OBSOLETE_QUICK_LAUNCH_PATH.replace("{$user}", "All Users")));
            } catch (IOException ex) {
                // Ignore
                LOGGER.trace("Could not delete, probably not found, FileHopper Console.lnk", ex.getMessage());
            }
            return Paths.get(QUICK_LAUNCH_PATH.replace("{$user}", "All Users"));
        }
        try {
            Files.delete(Paths.get(OBSOLETE_QUICK_LAUNCH_PATH.replace("{$user}", username)));
        } catch (IOException ex) {
            // Ignore
            LOGGER.trace("Could not delete, probably not found, FileHopper Console.lnk", ex.getMessage());
        }
        return Paths.get(QUICK_LAUNCH_PATH.replace("{$user}", username));
    }

    private Path getStartMenuIconPath(String syncParentPathSettingValue) {
        String username = Paths.get(syncParentPathSettingValue).getParent().getFileName().toString();
        if (isPublicUsername(username)) {
            // On non-XP systems, building this path also deletes any obsolete all-users start menu
            // shortcut.
            return Paths.get(getStartMenuIconAllUsersPath());
        }
        return Paths.get(getStartMenuIconCurrentUserPath(username));
    }

    private static String getStartMenuIconAllUsersPath() {
        // XP uses the fixed Documents and Settings layout; later Windows versions build the path
        // from the ALLUSERSPROFILE environment variable.
        if (FileUtils.Platform.IS_WINDOWS_XP) {
            return START_MENU_XP.replace("{$user}", "All Users");
        }
        try {
            Files.delete(Paths.get(System.getenv("ALLUSERSPROFILE") + "\\Microsoft\\Windows\\Start Menu\\Programs\\FileHopper\\FileHopper Console.lnk"));
        } catch (IOException ex) {
            // Ignore
            LOGGER.trace("Could not delete, probably not found, FileHopper Console.lnk", ex.getMessage());
        }
        return System.getenv("ALLUSERSPROFILE") + START_MENU_PROGRAMS_RELATIVE_PATH;
    }

    private static String getStartMenuIconCurrentUserPath(String username) {
        // Only on XP does the parsed user name shape the path. Otherwise the APPDATA of the
        // running process is used, whatever user the setting value names.
        if (FileUtils.Platform.IS_WINDOWS_XP) {
            return START_MENU_XP.replace("{$user}", username);
        }
        try {
            Files.delete(Paths.get(System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\FileHopper\\FileHopper Console.lnk"));
        } catch (IOException ex) {
            // Ignore
            LOGGER.trace("Could not delete, probably not found, FileHopper Console.lnk", ex.getMessage());
        }
        return System.getenv("APPDATA") + START_MENU_PROGRAMS_RELATIVE_PATH;
    }

    private boolean isPublicUsername(String username) {
        // The comparison ignores case, so Public and PUBLIC both map to All Users.
        return username.equalsIgnoreCase("public");
    }
}
