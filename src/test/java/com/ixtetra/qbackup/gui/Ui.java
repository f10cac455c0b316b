/*
 * Lets a test thread drive a JavaFX window. fx runs a callable on the FX application thread and
 * blocks up to 60 seconds for its result, turning any failure into an AssertionError. waitUntil
 * polls a condition through fx every 100 ms for up to 90 seconds, and dialog, click, open and
 * waitClosed build on it so tests wait for the UI instead of sleeping a fixed time. all walks the
 * node tree breadth first, including content that toolbars, split panes, scroll panes and tabs
 * hold outside their children. one, first, byText and byTooltip wrap all in fx and return the
 * first match.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.gui.controls.WarningBar;
import com.ixtetra.qbackup.resources.I18n;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives the running window from the test thread: calls on the FX thread, waits on conditions,
 * and finds dialogs and controls as a user sees them.
 */
final class Ui {

    /** Calls on the FX thread and waits for the result. */
    static <T> T fx(Callable<T> call) {
        // The future carries either the value or the thrown exception back to the calling thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        };
        // On the FX thread the task runs inline, because posting it with runLater and then
        // blocking in get would stop that thread from ever running it.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            // A timeout, an interruption or an exception from call all become an AssertionError
            // with the cause attached; an exception from call arrives wrapped in an
            // ExecutionException.
            return result.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reuses fx with a null result, so the caller still waits until the action has finished.
     */
    static void run(Runnable action) {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** For actions that open a modal dialog, which blocks until it closes. */
    static void later(Runnable action) {
        // Returns at once: a fire that shows a dialog with showAndWait does not return until the
        // dialog closes, so running it through fx would hang until fx's timeout.
        Platform.runLater(action);
    }

    /**
     * The 90 second deadline is wall-clock time, and each check runs on the FX thread through fx,
     * so the condition may read scene state directly.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; ) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists the titles of the open dialogs, which shows what window was in
        // front instead of the expected one.
        throw new AssertionError("timed out: " + what + "; open dialogs " + fx(() -> dialogs().stream().map(Stage::getTitle).toList()));
    }

    /**
     * Resolves key in the gui bundle so tests compare against the text the user actually sees.
     */
    static String gui(String key) {
        return I18n.getString(I18n.guiBundle, key);
    }

    /**
     * Any showing Stage with an owner counts as a dialog, so an unowned stage such as the main
     * window is left out; order follows Window.getWindows.
     */
    static List<Stage> dialogs() {
        List<Stage> stages = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && ((Stage) w).getOwner() != null) {
                stages.add((Stage) w);
            }
        }
        return stages;
    }

    /** Waits for the dialog with this title, or for one holding a button with this text. */
    static Stage dialog(String titleOrButton) {
        // A one-element array lets the lambda hand the matched stage out, since a lambda may only
        // capture effectively final locals.
        Stage[] found = new Stage[1];
        waitUntil("dialog " + titleOrButton, () -> {
            for (Stage s : dialogs()) {
                // all is called here without fx because waitUntil already evaluates this condition
                // on the FX thread; the first dialog in dialogs() order that matches wins.
                if (titleOrButton.equals(s.getTitle()) || !all(s.getScene().getRoot(), Button.class, b -> titleOrButton.equals(b.getText())).isEmpty()) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the button once it is enabled; a short background load may disable it. */
    static void click(Button button) {
        // This returns once fire is posted, before the button's action has run, so callers must
        // wait for its effect.
        waitUntil(button.getText() + " enabled", () -> !button.isDisabled());
        later(button::fire);
    }

    /** Clicks a button that opens a dialog, and waits for the dialog. */
    static Stage open(Button button, String title) {
        click(button);
        // title may also be the text of a button inside the dialog, as dialog accepts either.
        return dialog(title);
    }

    static <T> T first(Stage dialog, Class<T> type) {
        // Accepts every node, so this returns the first node of that type in breadth-first order
        // from the dialog's root, or fails if there is none.
        return one(root(dialog), type, x -> true);
    }

    static void waitClosed(Stage stage) {
        // Polls isShowing on the FX thread until it turns false, failing after waitUntil's
        // timeout.
        waitUntil(stage.getTitle() + " closes", () -> !stage.isShowing());
    }

    /** Every node below root, with the content not yet skinned; call on the FX thread. */
    static <T> List<T> all(Node root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // An identity set stops a node from being listed twice, for example when a skinned ToolBar
        // or SplitPane also holds its items among its children.
        Set<Node> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Node> queue = new ArrayDeque<>(List.of(root));
        while (!queue.isEmpty()) {
            Node n = queue.poll();
            if (!seen.add(n)) {
                continue;
            }
            // The instance check comes first so the predicate only ever sees nodes of the
            // requested type.
            if (type.isInstance(n) && test.test(type.cast(n))) {
                found.add(type.cast(n));
            }
            if (n instanceof Parent) {
                // Items of a ToolBar or SplitPane and the content of a ScrollPane or Tab are not
                // children until a skin is built, so the steps below queue them directly; this
                // also reaches the content of unselected tabs.
                queue.addAll(((Parent) n).getChildrenUnmodifiable());
            }
            if (n instanceof ToolBar) {
                queue.addAll(((ToolBar) n).getItems());
            }
            if (n instanceof SplitPane) {
                queue.addAll(((SplitPane) n).getItems());
            }
            if (n instanceof ScrollPane && ((ScrollPane) n).getContent() != null) {
                queue.add(((ScrollPane) n).getContent());
            }
            if (n instanceof TabPane) {
                ((TabPane) n).getTabs().stream().map(Tab::getContent).filter(c -> c != null).forEach(queue::add);
            }
        }
        return found;
    }

    static <T> T one(Node root, Class<T> type, Predicate<T> test) {
        // Runs the whole search on the FX thread and fails with the type's simple name when
        // nothing matches.
        return fx(() -> all(root, type, test).stream().findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName())));
    }

    static Parent root(Stage stage) {
        // The scene is read on the FX thread at each call, so a replaced root is seen.
        return fx(() -> stage.getScene().getRoot());
    }

    static Button button(Stage dialog, ButtonType type) {
        // The scene root must be a DialogPane; otherwise the cast fails inside fx and surfaces as
        // an AssertionError.
        return fx(() -> (Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(type));
    }

    static Button byText(Node root, String key) {
        // key is a bundle key, not the visible text; buttons without that exact text are skipped.
        return one(root, Button.class, b -> gui(key).equals(b.getText()));
    }

    static Button byTooltip(Node root, String key) {
        // Buttons without a tooltip are skipped before the text is compared.
        return one(root, Button.class, b -> b.getTooltip() != null && gui(key).equals(b.getTooltip().getText()));
    }

    /** Presses a key on the node as the keyboard would, shortcuts of the window included. */
    static void press(Node target, KeyCode code, boolean alt) {
        // Only the alt modifier can be set; shift, control and meta are false. Firing on target
        // lets the event pass up through parents to the scene, where window shortcuts are handled,
        // and later keeps a dialog opened by the key from blocking the test thread.
        later(() -> Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, alt, false)));
    }

    static String warning(Stage dialog) {
        // Reads the current message of the first WarningBar in breadth-first order; with no
        // WarningBar, get(0) throws inside fx and the test fails.
        return fx(() -> all(dialog.getScene().getRoot(), WarningBar.class, w -> true).get(0).messageProperty().get());
    }
}
