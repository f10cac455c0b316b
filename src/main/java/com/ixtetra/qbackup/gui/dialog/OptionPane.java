/*
 * Builds the scrollable options page of the project dialog, whose controls edit a ProjectConfig:
 * compression and encryption, the block size, and which created, updated, not updated and failed
 * files are logged for backup and restore. It also covers the thread limits and two further flags.
 * The constructor lays out the form and then calls bindControls, which links most controls to the
 * config through a BeanBinder and adds its own listeners for the encryption, password and block
 * size controls. Edits end in updateState, which recomputes the message returned by
 * getStatusMessage and then runs the caller's onChanged callback.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.IntegerSpinner;
import com.ixtetra.qbackup.gui.controls.LabeledSeparator;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.util.Strings;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

class OptionPane extends ScrollPane implements ProjectDialogPane {

    private final CheckBox compressCheckBox;
    private final CheckBox encryptCheckBox;
    /**
     * Holds the two password radio buttons and the password box, and is disabled whenever
     * encryption is unchecked.
     */
    private final VBox encryptionOptions;
    /**
     * Makes the save and do-not-save radio buttons mutually exclusive once both are added near the
     * end of the constructor.
     */
    private final ToggleGroup toggleGroup = new ToggleGroup();
    private final RadioButton savePasswordRadio;
    private final RadioButton notSavePasswordRadio;
    private final PasswordInputBox passwordBox = new PasswordInputBox();
    private final IntegerSpinner blockSizeField;
    private final CheckBox logBackupCreatedCheck;
    private final CheckBox logBackupUpdatedCheck;
    private final CheckBox logBackupNotUpdatedCheck;
    private final CheckBox logBackupFailedCheck;
    private final CheckBox logRestoreCreatedCheck;
    private final CheckBox logRestoreUpdatedCheck;
    private final CheckBox logRestoreNotUpdatedCheck;
    private final CheckBox logRestoreFailedCheck;
    private final CheckBox continueOnErrorCheck = new CheckBox();
    private final CheckBox checkLoopsCheck = new CheckBox();
    private final IntegerSpinner maxLocalThreadsField;
    private final IntegerSpinner maxStorageThreadsField;

    private final Runnable onChanged;
    /**
     * Created in bindControls; updateState reads it, so nothing may trigger updateState before it
     * is set.
     */
    private BeanBinder<ProjectConfig> binder;
    /**
     * A translated message when a saved password is missing, otherwise the binder's validation
     * result.
     */
    private String errorMessage;

    @Override
    public String getKeyPrefix() {
        return "project.OptionPane.";
    }

    public OptionPane(ProjectConfig config, Runnable onChanged) {
        this.onChanged = onChanged;
        compressCheckBox = new CheckBox(translateWithPrefix("compressCheckBox"));
        encryptCheckBox = new CheckBox(translateWithPrefix("encryptCheckBox"));
        notSavePasswordRadio = new RadioButton(translateWithPrefix("notSaveEncryptionPasswordRadioButton"));
        notSavePasswordRadio.setPadding(new Insets(0, 0, 5, 0));
        savePasswordRadio = new RadioButton(translateWithPrefix("saveEncryptionPasswordRadioButton"));
        passwordBox.getShowPasswordBox().setText(translateWithPrefix("showEncryptionPassword"));
        passwordBox.setPadding(new Insets(0, 0, 0, 20));
        encryptionOptions = new VBox(
            notSavePasswordRadio,
            savePasswordRadio,
            passwordBox
        );
        encryptionOptions.setPadding(new Insets(0, 0, 0, 20));
        // Constructed with bytesToMegabytes(5242880), which is 5; bindControls later installs a
        // value factory taken from the config, as it does for both thread spinners.
        blockSizeField = new IntegerSpinner(bytesToMegabytes(5242880));
        blockSizeField.setEditable(true);
        HBox blockSizeRow = new HBox(new Label(translateWithPrefix("blockSizeLabel")),
            blockSizeField,
            new Label(translateWithPrefix("blockSizeUnitLabel"))
        );
        blockSizeRow.setAlignment(Pos.CENTER_LEFT);
        blockSizeRow.setSpacing(4);

        VBox optionsBox = new VBox(
            compressCheckBox,
            encryptCheckBox,
            encryptionOptions,
            blockSizeRow
        );
        optionsBox.setSpacing(8);

        logBackupCreatedCheck = new CheckBox(translateWithPrefix("logBackupCreatedFilesCheckBox"));
        logBackupUpdatedCheck = new CheckBox(translateWithPrefix("logBackupUpdatedFilesCheckBox"));
        logBackupNotUpdatedCheck = new CheckBox(translateWithPrefix("logBackupNotUpdatedFilesCheckBox"));
        logBackupFailedCheck = new CheckBox(translateWithPrefix("logBackupFailedFilesCheckBox"));

        HBox logBackupRow = new HBox(
            createLogOption(logBackupCreatedCheck, "logBackupCreatedFilesDescription"),
            createLogOption(logBackupUpdatedCheck, "logBackupUpdatedFilesDescription"),
            createLogOption(logBackupNotUpdatedCheck, "logBackupNotUpdatedFilesDescription"),
            createLogOption(logBackupFailedCheck, "logBackupFailedFilesDescription"));
        logBackupRow.setSpacing(20);

        logRestoreCreatedCheck = new CheckBox(translateWithPrefix("logRestoreCreatedFilesCheckBox"));
        logRestoreUpdatedCheck = new CheckBox(translateWithPrefix("logRestoreUpdatedFilesCheckBox"));
        logRestoreNotUpdatedCheck = new CheckBox(translateWithPrefix("logRestoreNotUpdatedFilesCheckBox"));
        logRestoreFailedCheck = new CheckBox(translateWithPrefix("logRestoreFailedFilesCheckBox"));

        HBox logRestoreRow = new HBox(
            createLogOption(logRestoreCreatedCheck, "logRestoreCreatedFilesDescription"),
            createLogOption(logRestoreUpdatedCheck, "logRestoreUpdatedFilesDescription"),
            createLogOption(logRestoreNotUpdatedCheck, "logRestoreNotUpdatedFilesDescription"),
            createLogOption(logRestoreFailedCheck, "logRestoreFailedFilesDescription"));
        logRestoreRow.setSpacing(20);

        maxLocalThreadsField = new IntegerSpinner(Project.localThreads);
        maxLocalThreadsField.setEditable(true);
        HBox localThreadsRow = new HBox(new Label(translateWithPrefix("maxLocalThreadsLabel")),
            maxLocalThreadsField,
            new Label(translateWithPrefix("maxLocalThreadsNoteLabel")),
            FormPane.createHelpIcon(translateWithPrefix("maxLocalThreadsDescription"))
        );
        localThreadsRow.setAlignment(Pos.CENTER_LEFT);
        localThreadsRow.setSpacing(4);

        maxStorageThreadsField = new IntegerSpinner(Project.storageThreads);
        maxStorageThreadsField.setEditable(true);
        HBox storageThreadsRow = new HBox(new Label(translateWithPrefix("maxStorageThreadsLabel")),
            maxStorageThreadsField,
            new Label(translateWithPrefix("maxStorageThreadsNoteLabel")),
            FormPane.createHelpIcon(translateWithPrefix("maxStorageThreadsDescription"))
        );
        storageThreadsRow.setAlignment(Pos.CENTER_LEFT);
        storageThreadsRow.setSpacing(4);

        HBox threadsRow = new HBox(localThreadsRow, storageThreadsRow);
        threadsRow.setSpacing(20);
        threadsRow.setAlignment(Pos.CENTER_LEFT);

        HBox storageSpecRow = new HBox(
            new Label(translateWithPrefix("storageSpecLabel")),
            FormPane.createHelpIcon(translateWithPrefix("storageSpecDescription"))
        );
        storageSpecRow.setSpacing(5);

        FormPane formPane = new FormPane();

        formPane.addNode(new LabeledSeparator(storageSpecRow));
        formPane.addNode(optionsBox);

        formPane.addNode(new LabeledSeparator(translateWithPrefix("logBackupLabel")));
        formPane.addNode(logBackupRow);

        formPane.addNode(new LabeledSeparator(translateWithPrefix("logRestoreLabel")));
        formPane.addNode(logRestoreRow);

        formPane.addNode(new LabeledSeparator(translateWithPrefix("threadsLabel")));
        formPane.addNode(threadsRow);

        formPane.addNode(new LabeledSeparator(translateWithPrefix("otherOptionsLabel")));

        formPane.addCheckBox(translateWithPrefix("continueOnErrorCheckBox"),
            continueOnErrorCheck,
            false,
            translateWithPrefix("continueOnErrorDescription")
        );

        formPane.addCheckBox(translateWithPrefix("checkLoopsCheckBox"),
            checkLoopsCheck,
            false,
            translateWithPrefix("checkLoopsDescription")
        );
        setContent(formPane);
        setFitToWidth(true);
        setFitToHeight(true);

        // The radio buttons must join the group before bindControls, whose listener on the
        // selected toggle and final selectToggle call depend on it.
        toggleGroup.getToggles().addAll(notSavePasswordRadio, savePasswordRadio);

        // Binding must come before updateState, which reads the binder created there.
        bindControls(config);
        updateState();
    }

    /**
     * Puts a log check box and a help icon with the translated description for the given key into
     * one row.
     */
    private Node createLogOption(CheckBox checkBox, String key) {
        HBox row = new HBox(checkBox,
            FormPane.createHelpIcon(translateWithPrefix(key))
        );
        row.setSpacing(5);
        return row;
    }

    private void bindControls(ProjectConfig config) {
        // Encryption options follow the encrypt box, and the password box is usable only while the
        // save-password radio button is selected.
        encryptionOptions.disableProperty().bind(encryptCheckBox.selectedProperty().not());
        passwordBox.disableProperty().bind(savePasswordRadio.selectedProperty().not());
        // Unchecking encryption forces the do-not-save choice, which through the toggle listener
        // below also clears the password property.
        encryptCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                toggleGroup.selectToggle(notSavePasswordRadio);
            }
            updateState();
        });
        toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Choosing not to save the password sets the password property bound to
            // encryptionPassword to null and unticks the show-password box.
            if (notSavePasswordRadio.equals(newValue)) {
                passwordBox.getPasswordProperty().set(null);
                passwordBox.getShowPasswordBox().setSelected(false);
            }
            updateState();
        });

        // The spinner works in megabytes while the config stores bytes
        blockSizeField.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(bytesToMegabytes(1048576),
                bytesToMegabytes(104857600),
                bytesToMegabytes(config.getBlockSize())
            ));
        // The value factory above limits the spinner to 1..100 megabytes and starts from the
        // config's block size truncated to whole megabytes. Each edit of the text that parses as
        // an integer is stored in bytes: typing 8 stores 8 * 1024 * 1024 = 8388608. Text that does
        // not parse, such as an empty field, leaves the config unchanged and skips updateState.
        blockSizeField.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            Integer value = Strings.parseInteger(newValue);
            if (null != value) {
                config.setBlockSize(megabytesToBytes(value));
                updateState();
            }
        });

        // Thread limits accept 0 up to Integer.MAX_VALUE and start from the config values; unlike
        // the block size, these spinners reach the config through the binder, via their editors.
        maxLocalThreadsField.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, config.getMaxLocalThreads()));
        maxStorageThreadsField.setValueFactory(
            new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, config.getMaxStorageThreads()));

        binder = new BeanBinder<>(config);
        binder.bindCheckBox(compressCheckBox, "compress");
        binder.bindCheckBox(encryptCheckBox, "encrypt");
        binder.bindStringProperty(passwordBox.getPasswordProperty(), "encryptionPassword");
        // Any change made through a bound control runs updateState.
        binder.setOnChange(this::updateState);
        binder.bindCheckBox(logBackupCreatedCheck, "logBackupCreatedFiles");
        binder.bindCheckBox(logBackupUpdatedCheck, "logBackupUpdatedFiles");
        binder.bindCheckBox(logBackupNotUpdatedCheck, "logBackupNotUpdatedFiles");
        binder.bindCheckBox(logBackupFailedCheck, "logBackupFailedFiles");
        binder.bindCheckBox(logRestoreCreatedCheck, "logRestoreCreatedFiles");
        binder.bindCheckBox(logRestoreUpdatedCheck, "logRestoreUpdatedFiles");
        binder.bindCheckBox(logRestoreNotUpdatedCheck, "logRestoreNotUpdatedFiles");
        binder.bindCheckBox(logRestoreFailedCheck, "logRestoreFailedFiles");
        binder.bindIntegerField(maxLocalThreadsField.getEditor(), "maxLocalThreads");
        binder.bindIntegerField(maxStorageThreadsField.getEditor(), "maxStorageThreads");
        binder.bindCheckBox(continueOnErrorCheck, "continueOnError");
        binder.bindCheckBox(checkLoopsCheck, "checkLoops");
        binder.setOnChange(this::updateState);

        // Runs last because it reads the password property after it is bound to
        // encryptionPassword, and because selecting a toggle triggers updateState, which needs the
        // binder. A blank password selects do-not-save, any other value selects save.
        toggleGroup.selectToggle(Strings.isBlank(passwordBox.getPasswordProperty().get()) ?
            notSavePasswordRadio :
            savePasswordRadio);
    }

    /**
     * Converts whole megabytes to bytes in int arithmetic, e.g. 5 gives 5242880.
     */
    private static int megabytesToBytes(int value) {
        return value * 1024 * 1024;
    }

    /**
     * Integer division drops any partial megabyte, so 1572864 bytes (1.5 MB) gives 1.
     */
    private static int bytesToMegabytes(int value) {
        return value / (1024 * 1024);
    }

    @Override
    public String getStatusMessage() {
        // Holds the result of the latest updateState, which the constructor runs once.
        return errorMessage;
    }

    private void updateState() {
        // The missing-password check takes precedence over binder validation; onChanged runs after
        // every recomputation, whether or not the message changed.
        if (savePasswordRadio.isSelected() && Strings.isBlank(binder.getBean().getEncryptionPassword())) {
            errorMessage = translateWithPrefix("encryptionPasswordIsEmpty");
        } else {
            errorMessage = binder.getValidationMessage();
        }
        onChanged.run();
    }
}
