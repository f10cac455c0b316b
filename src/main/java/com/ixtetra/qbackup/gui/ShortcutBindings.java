/*
 * Fills a scene accelerator map with keys that dispatch NavigationCommands through a command map
 * supplied by the caller. F1 to F10 map to the same commands on every platform. Home, back and
 * forward use Shortcut-key combinations when OperatingSystem.isMac() is true, and Alt or plain
 * keys otherwise. The command map is read each time a key fires rather than at binding time, so
 * actions added to it later still take effect.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.util.OperatingSystem;

import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.ObservableMap;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public class ShortcutBindings {
    public static void bindShortcuts(ObservableMap<KeyCombination, Runnable> accelerators,
                                     Map<NavigationCommand, Runnable> commands) {
        // Looks the action up when the key fires; a command with no entry in the map is ignored
        // rather than throwing, so F10 does nothing if LICENSE is absent.
        Consumer<NavigationCommand> navigation = command -> {
            Runnable action = commands.get(command);
            if (action != null) {
                action.run();
            }
        };

        // put replaces any earlier action on the same combination, so calling this twice rebinds
        // keys instead of duplicating them.
        accelerators.put(new KeyCodeCombination(KeyCode.F1),
            () -> navigation.accept(NavigationCommand.NEW_PROJECT));
        accelerators.put(new KeyCodeCombination(KeyCode.F2),
            () -> navigation.accept(NavigationCommand.EDIT_PROJECT));
        accelerators.put(new KeyCodeCombination(KeyCode.F3),
            () -> navigation.accept(NavigationCommand.DELETE_PROJECT));
        accelerators.put(new KeyCodeCombination(KeyCode.F4),
            () -> navigation.accept(NavigationCommand.COPY_PROJECT));
        accelerators.put(new KeyCodeCombination(KeyCode.F5),
            () -> navigation.accept(NavigationCommand.BACKUP));
        accelerators.put(new KeyCodeCombination(KeyCode.F6),
            () -> navigation.accept(NavigationCommand.STORAGE));
        accelerators.put(new KeyCodeCombination(KeyCode.F7),
            () -> navigation.accept(NavigationCommand.LOG));
        accelerators.put(new KeyCodeCombination(KeyCode.F8),
            () -> navigation.accept(NavigationCommand.MERGE_PROCESS_INFO));
        accelerators.put(new KeyCodeCombination(KeyCode.F9),
            () -> navigation.accept(NavigationCommand.PREFERENCES));
        accelerators.put(new KeyCodeCombination(KeyCode.F10),
            () -> navigation.accept(NavigationCommand.LICENSE));

        if (OperatingSystem.isMac()) {
            // SHORTCUT_DOWN is the Command key on macOS and Control elsewhere; both the open
            // bracket and Up lead to BACK here.
            accelerators.put(new KeyCodeCombination(KeyCode.H, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN),
                () -> navigation.accept(NavigationCommand.HOME));
            accelerators.put(new KeyCodeCombination(KeyCode.OPEN_BRACKET, KeyCombination.SHORTCUT_DOWN),
                () -> navigation.accept(NavigationCommand.BACK));
            accelerators.put(new KeyCodeCombination(KeyCode.UP, KeyCombination.SHORTCUT_DOWN),
                () -> navigation.accept(NavigationCommand.BACK));
            accelerators.put(new KeyCodeCombination(KeyCode.CLOSE_BRACKET, KeyCombination.SHORTCUT_DOWN),
                () -> navigation.accept(NavigationCommand.FORWARD));
        } else {
            accelerators.put(new KeyCodeCombination(KeyCode.HOME, KeyCombination.ALT_DOWN),
                () -> navigation.accept(NavigationCommand.HOME));
            accelerators.put(new KeyCodeCombination(KeyCode.LEFT, KeyCombination.ALT_DOWN),
                () -> navigation.accept(NavigationCommand.BACK));
            // Plain Backspace, with no modifier, is a second BACK key alongside Alt+Left.
            accelerators.put(new KeyCodeCombination(KeyCode.BACK_SPACE),
                () -> navigation.accept(NavigationCommand.BACK));
            accelerators.put(new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.ALT_DOWN),
                () -> navigation.accept(NavigationCommand.FORWARD));
        }
    }
}
