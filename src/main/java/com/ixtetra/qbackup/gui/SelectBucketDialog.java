/*
 * Lets the user pick a bucket or container from the names the configured storage lists, or create
 * one by name, and returns the pick as a TextOutcome. The constructor builds the layout and calls
 * bindControls, which wires the controls and starts listing straight away. Listing and creation
 * each run through a ServiceRunner tied to a running property on the ProfileViewModel. While
 * either property is true the cursor waits and both buttons stay disabled. The hidden handler and
 * the listener added to the model's cleanups both cancel the two services.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.SelectionListView;
import com.ixtetra.qbackup.gui.model.TextOutcome;
import com.ixtetra.qbackup.gui.tasks.ServiceRunner;
import com.ixtetra.qbackup.storage.BackupStorage;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.util.Strings;

import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class SelectBucketDialog extends EscapableDialog<TextOutcome> {
    @Override
    public String getKeyPrefix() {
        return "SelectBucketDialog.";
    }

    private final TextField nameField;
    private final SelectionListView<String> bucketList;
    private final Button createButton;

    private final ProfileViewModel app;
    private final StorageConfig storage;
    private final String selectedBucket;
    /**
     * Kept in a field so the Runnable removed from the cleanups is the same instance that was
     * added; a fresh this::cancelTasks would be a different object and remove would miss it.
     */
    private final Runnable cancelTasksListener;
    private final ServiceRunner<Boolean> createService;
    private final ServiceRunner<List<String>> listService;

    public SelectBucketDialog(Window owner, ProfileViewModel app, StorageConfig storage, String bucket) {
        super(owner);

        this.nameField = new TextField();
        this.bucketList = new SelectionListView<>();
        this.cancelTasksListener = this::cancelTasks;

        this.app = app;
        this.storage = storage;
        this.selectedBucket = bucket;
        this.createService = new ServiceRunner<>(app.bucketCreateRunningProperty());
        this.listService = new ServiceRunner<>(app.bucketListRunningProperty());

        // The storage type decides whether texts speak of containers or buckets.
        String titleSuffix = StorageType.fromConfigClass(storage.getClass()).supportsVersioning() ? ".container" : ".bucket";
        setTitle(translateWithPrefix("title" + titleSuffix));

        createButton = new Button(translateWithPrefix("createButton"));

        HBox hBox = new HBox(
            new Label(translateWithPrefix("newLabel" + titleSuffix)),
            nameField,
            createButton);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setSpacing(10);
        HBox.setHgrow(nameField, Priority.ALWAYS);

        VBox vBox = new VBox(
            hBox,
            bucketList
        );
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        VBox.setVgrow(bucketList, Priority.ALWAYS);

        DialogPane dialogPane = getDialogPane();
        dialogPane.setContent(vBox);
        dialogPane.getButtonTypes().setAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setPrefSize(480, 360);

        setResizable(true);

        bindControls();
    }

    private void bindControls() {
        // True while either service runs, so a create still in progress keeps OK and Create
        // disabled and the wait cursor shown after listing has finished.
        BooleanBinding running = app.bucketCreateRunningProperty().or(app.bucketListRunningProperty());
        running.addListener((prop, oldVal, newVal) ->
            getDialogPane().getScene().setCursor(newVal ? Cursor.WAIT : Cursor.DEFAULT));
        createButton.disableProperty().bind(nameField.textProperty().isEmpty().or(running));
        createButton.setOnAction(evt -> createBucket(nameField.getText()));

        Button ok = (Button)getDialogPane().lookupButton(ButtonType.OK);
        ok.disableProperty().bind(bucketList.selectedItemProperty().isNull().or(running));
        // Activating a list item fires OK, and firing a disabled button does nothing, so
        // activation cannot return an empty pick.
        bucketList.setOnActivate(s -> ok.fire());

        // OK yields the selected name with no error; any other button gives a null result.
        setResultConverter(buttonType -> buttonType == ButtonType.OK
            ? new TextOutcome(bucketList.getSelectedItem(), null) : null);

        setResizable(true);

        registerListener();

        // Cancels any running service and unregisters from the cleanups, so a closed dialog leaves
        // no listener behind.
        setOnHidden(evt -> {
            cancelTasks();
            unregisterListener();
        });

        loadBuckets();
    }

    private void registerListener() {
        app.getCleanups().add(cancelTasksListener);
    }

    private void unregisterListener() {
        app.getCleanups().remove(cancelTasksListener);
    }

    private void createBucket(String bucket) {
        // The worker gets the config returned by clone for the typed name, while listing keeps
        // using the dialog's own storage field.
        StorageConfig storageConfig = storage.clone(bucket);
        // Errors are shown in a separate dialog and leave this one open; the no-argument callback
        // does nothing here.
        createService.start(new CreateBucketService(storageConfig), v -> {
            // The name is added only when the create call returns true, but it is selected
            // whenever the list holds it. With [a, b], creating b with a false result adds nothing
            // and selects index 1; creating c with a true result appends it and selects index 2.
            if (v) {
                bucketList.getItems().add(bucket);
            }
            int i = bucketList.getItems().indexOf(bucket);
            if (i != -1) {
                bucketList.clearSelection();
                bucketList.selectIndex(i);
                bucketList.requestFocus();
            }
        }, () -> {
        }, error -> Dialogs.showError(getDialogPane().getScene().getWindow(), error));
    }

    private void loadBuckets() {
        listService.start(new ListBucketsService(storage), v -> {
            // An empty listing moves focus to the name field so a new name can be typed at once.
            if (v.isEmpty()) {
                nameField.requestFocus();
            } else {
                bucketList.getItems().addAll(v);
                // Preselects the incoming bucket if it is non-blank and listed, otherwise the
                // first entry; selectedBucket x with listing [a, b] selects a.
                int selectIndex = -1;
                if (!Strings.isBlank(selectedBucket)) {
                    selectIndex = bucketList.getItems().indexOf(selectedBucket);
                }
                if (selectIndex == -1) {
                    bucketList.selectFirst();
                } else {
                    bucketList.selectIndex(selectIndex);
                }
                bucketList.requestFocus();
            }
        }, this::close, error -> {
            // A listing error ends the dialog with a TextOutcome that carries the error and no
            // name; the no-argument callback closes it without setting a result.
            setResult(new TextOutcome(null, error));
            close();
        });
    }

    private void cancelTasks() {
        createService.cancel();
        listService.cancel();
    }

    /**
     * A new instance is made for each create and holds the config it was built with; its task
     * calls BackupStorage.createBucket off the FX thread and hands the Boolean to the success
     * callback.
     */
    private class CreateBucketService extends Service<Boolean> {
        private final StorageConfig storage;

        public CreateBucketService(StorageConfig storage) {
            this.storage = storage;
        }

        @Override
        protected Task<Boolean> createTask() {
            return new Task<Boolean>() {
                @Override
                protected Boolean call() throws QBackupException {
                    return BackupStorage.createBucket(storage);
                }
            };
        }
    }

    /**
     * Its task calls BackupStorage.listNames off the FX thread, and the names reach the success
     * callback in loadBuckets.
     */
    private class ListBucketsService extends Service<List<String>> {
        private final StorageConfig storage;

        public ListBucketsService(StorageConfig storage) {
            this.storage = storage;
        }

        @Override
        protected Task<List<String>> createTask() {
            return new Task<List<String>>() {
                @Override
                protected List<String> call() throws QBackupException {
                    return BackupStorage.listNames(storage);
                }
            };
        }
    }
}
