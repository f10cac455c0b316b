/*
 * Drives the JavaFX main window end to end. A BeforeAll step writes source files and a 100 MB
 * random file, starts an embedded SFTP server, and builds a workspace with three projects. It then
 * runs one command-line backup, launches MainApplication on a daemon thread and waits for its
 * window. Tests run in @Order order and share the static state, so each one relies on the
 * projects, backups and history left by earlier ones: Docs is created at 20, copied at 30 and
 * renamed to Documents at 80, and Enc is deleted at 90. Controls are read and changed inside the
 * Ui helpers' fx and run callbacks, and results that arrive later are awaited with waitUntil
 * rather than asserted at once. The last test closes the window and reopens the workspace to check
 * what it saved.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Main;
import com.ixtetra.qbackup.Messages;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.command.CommandRegistry;
import com.ixtetra.qbackup.config.LicenseRecord;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.MainApplicationState;
import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.config.SftpConfig;
import com.ixtetra.qbackup.entries.EntryResult;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.DirectoryChooserField;
import com.ixtetra.qbackup.gui.controls.FilePathField;
import com.ixtetra.qbackup.gui.controls.FlatButtons;
import com.ixtetra.qbackup.gui.controls.PasswordInputBox;
import com.ixtetra.qbackup.gui.controls.SelectionListView;
import com.ixtetra.qbackup.gui.main.MainApplication;
import com.ixtetra.qbackup.gui.model.ItemModel;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.resources.I18n;
import com.ixtetra.qbackup.storage.LicenseManager;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.store.IndexStore;
import com.ixtetra.qbackup.store.LogStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.ixtetra.qbackup.gui.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job of the window through the real MainApplication window, which starts once for the
 * class on a workspace in a temporary folder; later tests build on the projects and backups of
 * earlier ones, and the last one closes the window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    /**
     * A static TempDir is shared by every test of the class, which is what lets later tests build
     * on earlier ones.
     */
    @TempDir
    static Path tmp;
    static Path ws, src;
    /**
     * Runs MainApplication.main; its end is how the last test sees the window close.
     */
    static Thread launcher;
    /**
     * The first showing stage, found by polling after launch.
     */
    static Stage main;
    /**
     * The SFTP server the Sftp project points at; it is stopped in stop.
     */
    static SshServer sftp;

    @BeforeAll
    static void start() throws Exception {
        src = tmp.resolve("src");
        write(src.resolve("a.txt"), "a1");
        write(src.resolve("b.txt"), "b1");
        write(src.resolve("sub/c.txt"), "c1");
        // big enough to be still running when it is cancelled or the window is closed
        byte[] noise = new byte[10_000_000];
        // A fixed seed makes the big file the same bytes on every run.
        Random random = new Random(1);
        // Creates the folder and an empty file so that the APPEND writes can add ten
        // 10,000,000-byte chunks, 100,000,000 bytes in all.
        write(tmp.resolve("big/noise"), "");
        for (int i = 0; i < 10; i++) {
            random.nextBytes(noise);
            Files.write(tmp.resolve("big/noise"), noise, StandardOpenOption.APPEND);
        }

        // An in-process SSH server on loopback that accepts only the one user and password checked
        // by the authenticator.
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        // The host key is generated into tmp, and the window later prompts to accept it in test
        // 110.
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.resolve("host-key")));
        sftp.setPasswordAuthenticator((user, password, session) -> "qb".equals(user) && "secret".equals(password));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Each session sees sftp-root as its root, so the project path /backup lands beneath it.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(Files.createDirectories(tmp.resolve("sftp-root"))));
        // The project below reads the port back from the server once it has started.
        sftp.start();

        ws = tmp.resolve("ws");
        Workspace workspace = Workspace.open(ws);
        // This saved layout is what test 10 expects the window to open with.
        MainApplicationState layout = workspace.getGuiState().getMainApplicationState();
        layout.setSceneWidth(1000.0);
        layout.setDividerPosition(0.3);
        // Enc encrypts its backups; Big backs up the big folder and logs the files it creates,
        // which test 43 reads.
        localProject(workspace, "Enc", src, c -> c.setEncrypt(true));
        localProject(workspace, "Big", tmp.resolve("big"), c -> c.setLogBackupCreatedFiles(true));
        // The SFTP project gets a user but no password, so the window must ask for the login when
        // it runs.
        ProjectConfig config = ProjectConfig.template(StorageType.SFTP);
        SftpConfig s = (SftpConfig) config.getStorageConfig();
        s.setHost("127.0.0.1");
        s.setPort(sftp.getPort());
        s.setPath("/backup");
        s.setUser("qb");
        config.getIncludes().add(src.toString());
        workspace.createProject("Sftp", config);
        // Saved before the window opens, so the window reads these projects and this layout.
        workspace.save();
        // The stored license record is what test 140 expects the license dialog to show.
        LicenseManager.saveLicense(new LicenseRecord("someone", "KEY-1"), workspace.getLicenseFile());
        // One backup of Enc is run through the command path before the window opens, which is why
        // test 40 expects two stored Enc backups.
        Main.run(CommandRegistry.createCommand(new String[]{"backup", "--project", "Enc",
                "--encryption-password", "right-pass", "--workspace", ws.toString()}));

        // main is started on its own thread so this method can go on; the thread is a daemon so
        // that it cannot keep the JVM alive, and the last test joins it.
        launcher = new Thread(() -> MainApplication.main(new String[]{"--workspace", ws.toString()}));
        launcher.setDaemon(true);
        launcher.start();
        // Polls up to 300 times at 100 ms, about 30 seconds, for the first showing window; an
        // IllegalStateException in the meantime is ignored and the poll repeats.
        for (int i = 0; i < 300 && main == null; i++) {
            Thread.sleep(100);
            try {
                main = fx(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
            } catch (IllegalStateException notStartedYet) {
            }
        }
        // Waits for all three projects and the translated New Project button, so that tests start
        // on a filled window.
        waitUntil("the window is filled", () -> names().size() == 3 && !all(win(), Button.class,
                b -> gui("main.HeaderPane.newProjectButton").equals(b.getText())).isEmpty());
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the server at once without waiting for sessions to close.
        sftp.stop(true);
        // the proxy set in the preferences must not reach later test classes in this JVM
        Stream.of("http.proxyHost", "http.proxyPort").forEach(System::clearProperty);
    }

    /**
     * Each local project stores into tmp/<name>-store, and edit runs last so a caller can change
     * any of the template's settings.
     */
    static void localProject(Workspace workspace, String name, Path include, Consumer<ProjectConfig> edit) throws Exception {
        ProjectConfig config = ProjectConfig.template(StorageType.LOCAL);
        ((LocalStorageConfig) config.getStorageConfig()).setPath(tmp.resolve(name + "-store").toString());
        config.getIncludes().add(include.toString());
        edit.accept(config);
        workspace.createProject(name, config);
    }

    /**
     * Creates the parent folders first, so callers can write into folders that do not exist yet.
     */
    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static Node win() {
        return root(main);
    }

    /** F1-F10 run the header's actions, once its button is enabled (a short load may disable it). */
    static void key(KeyCode code) {
        // Header tooltips end with the key name in parentheses, e.g. "(F5)" for KeyCode.F5, which
        // is how the matching button is found.
        String shortcut = "(" + code.getName() + ")";
        waitUntil(shortcut + " enabled", () -> !all(win(), Button.class, b -> !b.isDisabled()
                && b.getTooltip() != null && b.getTooltip().getText().endsWith(shortcut)).isEmpty());
        // The key goes to the window's root once the button is enabled, so that the shortcut is
        // not lost while a load has it disabled.
        press(win(), code, false);
    }

    static SelectionListView<?> projectList() {
        // The main window holds its project list as a SelectionListView.
        return one(win(), SelectionListView.class, l -> true);
    }

    static List<String> names() {
        // Names are the list items' toString values, in list order.
        return fx(() -> projectList().getItems().stream().map(Object::toString).collect(Collectors.toList()));
    }

    static String selected() {
        return fx(() -> projectList().getSelectedItem().toString());
    }

    static void select(String... projects) {
        // Clears the selection, then selects each named project by its index in turn, so that
        // several names give a multiple selection.
        run(() -> {
            projectList().clearSelection();
            Stream.of(projects).forEach(p -> projectList().selectIndex(names().indexOf(p)));
        });
    }

    @SuppressWarnings("unchecked")
    static TableView<ItemModel> history() {
        // Matched by simple class name to tell the history table apart from the storage and log
        // tables, which are also TableViews.
        return one(win(), TableView.class, t -> t.getClass().getSimpleName().equals("HistoryTableView"));
    }

    /** The history rows of this type of the selected project, oldest first. */
    static List<ItemModel> rows(ProcessType type) {
        // Sorted by start time so that index 0 is the oldest run, whatever order the table shows.
        return fx(() -> history().getItems().stream().filter(r -> r.processTypeProperty().get() == type)
                .sorted((x, y) -> Long.compare(x.startTimeProperty().get(), y.startTimeProperty().get())).collect(Collectors.toList()));
    }

    static List<ProcessState> states(ProcessType type) {
        return rows(type).stream().map(r -> r.processStateProperty().get()).collect(Collectors.toList());
    }

    /** The backup history of a project as its files hold it. */
    static List<ProcessState> stored(Path logs) {
        try {
            // Reads the stored index directly rather than the window's table.
            return IndexStore.read(logs, ProcessType.BACKUP).stream().map(b -> b.getStatus()).collect(Collectors.toList());
        } catch (Exception stillWriting) {
            // Any failure, such as an index that is still being written, gives an empty list so
            // that waitUntil keeps polling.
            return List.of();
        }
    }

    /** The cancel button of the running backup, once it runs. */
    static Button running() {
        // A CancelButton only becomes enabled once a run has started, which is the signal waited
        // for here.
        waitUntil("backup running", () -> !all(win(), FlatButtons.CancelButton.class, b -> !b.isDisabled()).isEmpty());
        return one(win(), FlatButtons.CancelButton.class, b -> !b.isDisabled());
    }

    /** The content of the project pane's tab, which must be the one shown. */
    static Node tab(String key) {
        return fx(() -> {
            // The pane has a single TabPane; its selected tab must carry the expected title before
            // its content is used.
            Tab tab = one(win(), TabPane.class, t -> true).getSelectionModel().getSelectedItem();
            assertEquals(gui(key), tab.getText());
            return tab.getContent();
        });
    }

    static Stage projectDialog(int tabs) {
        // The tabs argument is the number of panes the dialog lists: 4 for a new project and 5
        // when editing, where index 4 is the maintenance pane.
        Stage d = dialog(gui("project.ProjectDialog.title"));
        waitUntil("project panes", () -> !all(root(d), SelectionListView.class, l -> l.getItems().size() == tabs).isEmpty());
        return d;
    }

    static void showTab(Stage projectDialog, int index) {
        // The dialog's pane list is told apart from other lists by having at least four items.
        run(() -> one(root(projectDialog), SelectionListView.class, l -> l.getItems().size() >= 4).selectIndex(index));
    }

    static void ok(Stage dialog) {
        // Fires OK, then waits until the dialog has closed so that the next step sees its result.
        run(() -> button(dialog, ButtonType.OK).fire());
        waitClosed(dialog);
    }

    static void tick(Stage dialog, String key) {
        run(() -> one(root(dialog), CheckBox.class, c -> gui(key).equals(c.getText())).setSelected(true));
    }

    static void password(Stage dialog, String password) {
        // Fills the first password field and confirms with OK.
        run(() -> first(dialog, PasswordField.class).setText(password));
        ok(dialog);
    }

    static String content(Stage alert) {
        return fx(() -> ((DialogPane) alert.getScene().getRoot()).getContentText());
    }

    // ---- the rules the panes rest on

    @Test
    @Order(1)
    void selectionListViewMovesSelectedRowsAndStopsAtTheEnds() {
        run(() -> {
            SelectionListView<String> list = new SelectionListView<>();
            list.getItems().setAll("a", "b", "c", "d", "e");
            list.applySelectionMode(SelectionMode.MULTIPLE);
            // Rows b and d are selected; moveUp swaps each with the row above it, so a,b,c,d,e
            // becomes b,a,d,c,e and the selection follows the moved rows.
            list.getSelectionModel().selectIndices(1, 3);
            list.moveUp();
            assertEquals(List.of("b", "a", "d", "c", "e"), list.getItems());
            assertEquals(List.of("b", "d"), List.copyOf(list.getSelectedItems()));
            // b is now at the top, so a second moveUp changes nothing: the whole selection stops
            // at the end rather than d moving alone.
            list.moveUp();
            assertEquals(List.of("b", "a", "d", "c", "e"), list.getItems());
            // moveDown puts both rows back, and the selection still holds b and d.
            list.moveDown();
            assertEquals(List.of("a", "b", "c", "d", "e"), list.getItems());
            assertEquals(List.of("b", "d"), List.copyOf(list.getSelectedItems()));
            list.selectIndex(4);
            // With the last row e selected, moveDown leaves the list unchanged.
            list.moveDown();
            assertEquals(List.of("a", "b", "c", "d", "e"), list.getItems());
        });
    }

    @Test
    @Order(2)
    void beanBinderWritesBackAndValidatesInBindingOrder() {
        run(() -> {
            SftpConfig bean = new SftpConfig();
            BeanBinder<SftpConfig> binder = new BeanBinder<>(bean);
            int[] changes = {0};
            TextField host = new TextField(), port = new TextField(), path = new TextField();
            binder.bindTextField(host, "host");
            binder.bindIntegerField(port, "port");
            binder.bindTextField(path, "path");
            // The change listener is set after binding, so loading the bean into the fields is not
            // counted; only the two later edits are.
            binder.setOnChange(() -> changes[0]++);
            // Binding loads the bean's current values into the fields, and the port shows the
            // SftpConfig default of 22.
            assertEquals("22", port.getText());
            // While host is empty, the first failing field in binding order gives the host
            // NotEmpty message.
            assertEquals(I18n.getString(I18n.validationMessagesBundle, "serialize.SftpStorageConfig.host.NotEmpty"), binder.getValidationMessage());

            host.setText("h");
            // 70000 parses as an int and is written back even though it is out of range; the range
            // message now comes first because host is set.
            port.setText("70000");
            assertEquals("h", bean.getHost());
            assertEquals(70000, bean.getPort());
            // One change is counted for each field edit, so host and port give 2.
            assertEquals(2, changes[0]);
            assertEquals(I18n.getString(I18n.validationMessagesBundle, "serialize.SftpStorageConfig.port.Range"), binder.getValidationMessage());
            // Text that does not parse as an integer leaves the bean's last value, 70000.
            port.setText("x");
            assertEquals(70000, bean.getPort());
            port.setText("2222");
            path.setText("/b");
            // With host set, port in range and path set, no message remains.
            assertNull(binder.getValidationMessage());
        });
    }

    // ---- the jobs

    @Test
    @Order(10)
    void mainWindowShowsHeaderListAndPaneInTheSavedLayout() {
        // Ten header buttons carry an F-key tooltip, F1 to F10, which the key helper relies on.
        assertEquals(10, fx(() -> all(win(), Button.class, b -> b.getTooltip() != null
                && b.getTooltip().getText().matches(".*\\(F\\d+\\)")).size()));
        assertEquals(List.of("Enc", "Big", "Sftp"), names());
        assertEquals(Stream.of("processTab", "storageTab", "logTab").map(k -> gui("main.ProjectPane." + k)).collect(Collectors.toList()),
                fx(() -> one(win(), TabPane.class, t -> true).getTabs().stream().map(Tab::getText).collect(Collectors.toList())));
        // The saved width and divider from start are applied; the divider is checked within 0.01.
        assertEquals(1000.0, fx(() -> main.getScene().getWidth()));
        assertEquals(0.3, fx(() -> one(win(), SplitPane.class, p -> true).getDividerPositions()[0]), 0.01);
    }

    @Test
    @Order(20)
    void newProjectWithIncludeExcludeStorageAndOptions() throws Exception {
        key(KeyCode.F1);
        Stage d = projectDialog(4);
        TextField name = first(d, TextField.class);
        // An empty name shows the project-name error and disables OK until a name is entered.
        run(() -> name.setText(""));
        assertEquals(ErrorCode.ERROR_PROJECT_NAME_IS_EMPTY.getMessageText(), warning(d));
        assertTrue(button(d, ButtonType.OK).isDisabled());
        run(() -> name.setText("Docs"));

        // Include paths are entered as text in the paths dialog opened by the add button.
        Stage paths = open(byTooltip(root(d), "project.PathListPane.addPathsButton.tooltip"), gui("project.PathsInputDialog.title"));
        run(() -> first(paths, TextArea.class).setText(src.toString()));
        ok(paths);
        showTab(d, 1);
        Stage pattern = open(byTooltip(root(d), "project.ExcludePane.addPatternButton.tooltip"), gui("project.PatternInputDialog.title.add"));
        run(() -> first(pattern, TextField.class).setText("*.tmp"));
        ok(pattern);

        showTab(d, 2);
        @SuppressWarnings("unchecked")
        ComboBox<StorageType> type = first(d, ComboBox.class);
        // Each storage type's pane must show a warning while its settings are still empty.
        for (StorageType t : StorageType.values()) {
            run(() -> type.setValue(t));
            assertNotNull(warning(d), t + " pane must ask for its settings");
        }
        run(() -> type.setValue(StorageType.LOCAL));
        // The local store folder for Docs sits beside the others in tmp.
        run(() -> first(d, DirectoryChooserField.class).setPath(tmp.resolve("Docs-store").toString()));
        showTab(d, 3);
        tick(d, "project.OptionPane.logBackupCreatedFilesCheckBox");
        tick(d, "project.OptionPane.logBackupUpdatedFilesCheckBox");
        // With every pane filled in, no warning remains before OK.
        assertNull(warning(d));
        ok(d);

        assertEquals(List.of("Enc", "Big", "Sftp", "Docs"), names());
        // The saved project.xml must hold the include, the pattern, the store path and both log
        // options.
        String xml = Files.readString(ws.resolve("projects/Docs/project.xml"));
        for (String part : List.of(src.toString(), "*.tmp", tmp.resolve("Docs-store").toString(),
                "<logBackupCreatedFiles>true", "<logBackupUpdatedFiles>true")) {
            assertTrue(xml.contains(part), part);
        }
    }

    @Test
    @Order(30)
    void copyProject() {
        select("Docs");
        // F4 copies the selected project; the copy is added at the end, index 4, and becomes the
        // selection.
        key(KeyCode.F4);
        waitUntil("the copy is listed", () -> names().size() == 5);
        assertEquals(names().get(4), selected());
        assertTrue(Files.exists(ws.resolve("projects").resolve(selected()).resolve("project.xml")));
    }

    @Test
    @Order(40)
    void backupRunsTheSelectedProjectsInTurnAskingForAMissingPassword() throws Exception {
        // Docs has no password, but Enc encrypts, so the window asks for Enc's password before its
        // backup.
        select("Docs", "Enc");
        key(KeyCode.F5);
        password(dialog(gui("EncryptionPasswordInputDialog.title")), "right-pass");
        Path logs = ws.resolve("projects");
        // Enc already had one backup from the command run in start, so two stored backups mean the
        // window ran one more.
        waitUntil("both backed up", () -> stored(logs.resolve("Docs/logs")).size() == 1 && stored(logs.resolve("Enc/logs")).size() == 2);
        assertEquals(List.of(ProcessState.SUCCEEDED), stored(logs.resolve("Docs/logs")));
        assertEquals(List.of(ProcessState.SUCCEEDED, ProcessState.SUCCEEDED), stored(logs.resolve("Enc/logs")));

        select("Docs");
        // Changing a.txt makes the second Docs backup update one file, which test 60 expects to
        // see logged.
        write(src.resolve("a.txt"), "a2 changed");
        key(KeyCode.F5);
        waitUntil("second backup of Docs", () -> states(ProcessType.BACKUP).equals(List.of(ProcessState.SUCCEEDED, ProcessState.SUCCEEDED)));
    }

    @Test
    @Order(41)
    void wrongPasswordIsRefusedAndAskedForAgain() {
        select("Enc");
        key(KeyCode.F5);
        // A wrong password brings up an error alert titled qBackup.
        password(dialog(gui("EncryptionPasswordInputDialog.title")), "wrong-pass");
        Stage error = dialog("qBackup");
        assertTrue(content(error).contains("wrong encryption password"), content(error));
        run(() -> button(error, ButtonType.OK).fire());
        // A new run asks for the password again; Escape closes that prompt.
        key(KeyCode.F5);
        Stage again = dialog(gui("EncryptionPasswordInputDialog.title"));
        press(root(again), KeyCode.ESCAPE, false);
        waitClosed(again);
    }

    @Test
    @Order(42)
    void cancelStopsARunningBackup() {
        // Big's 100 MB file keeps the backup running long enough to be cancelled.
        select("Big");
        key(KeyCode.F5);
        click(running());
        waitUntil("backup cancelled", () -> states(ProcessType.BACKUP).equals(List.of(ProcessState.CANCELLED)));
    }

    @Test
    @Order(43)
    void cancelKeepsTheRunWithTheFilesLoggedSoFar() throws Exception {
        // A small file beside the big one gives the cancelled run one created file to log.
        write(tmp.resolve("big/small"), "s1");
        select("Big");
        key(KeyCode.F5);
        Button cancel = running();
        List<ItemModel> before = rows(ProcessType.BACKUP);
        // The stats of the newest history row are read while the run goes on.
        ProcessStatistics stats = before.get(before.size() - 1).asProcessStatistics();
        waitUntil("the small file logged", () -> stats.getNumCreatedFiles() == 1);
        click(cancel);
        waitUntil("backup cancelled", () -> states(ProcessType.BACKUP).equals(List.of(ProcessState.CANCELLED, ProcessState.CANCELLED)));
        // The second, newer cancelled run is looked up in the log store by its start time.
        long id = rows(ProcessType.BACKUP).get(1).startTimeProperty().get();
        List<EntryResult> logged = LogStore.read(ws.resolve("projects/Big/logs"), ProcessType.BACKUP, id).getItems();
        // Only the small file is logged, so a cancelled run keeps the files it logged before the
        // cancel.
        assertEquals(List.of(tmp.resolve("big/small").toString()), logged.stream().map(EntryResult::getPath).collect(Collectors.toList()));
    }

    @Test
    @Order(50)
    void storageBrowsesSnapshotsRestoresFilesAndCountsUsage() throws Exception {
        select("Docs");
        key(KeyCode.F6);
        Node view = tab("main.ProjectPane.storageTab");
        @SuppressWarnings("unchecked")
        TableView<Object> table = one(view, TableView.class, t -> true);
        // Docs was backed up twice in test 40, so the storage view lists two snapshots.
        waitUntil("two snapshots", () -> table.getItems().size() == 2);
        run(() -> table.getSelectionModel().clearAndSelect(0));
        // Enter opens the selected row, first a snapshot and then its included folder.
        press(table, KeyCode.ENTER, false);
        waitUntil("the included folder", () -> table.getItems().size() == 1);
        run(() -> table.getSelectionModel().clearAndSelect(0));
        press(table, KeyCode.ENTER, false);
        // The folder lists its subfolder first, then its files.
        String folder = "[sub, a.txt, b.txt]";
        waitUntil("the folder's entries", () -> table.getItems().toString().equals(folder));
        press(win(), KeyCode.LEFT, true);
        waitUntil("back", () -> table.getItems().size() == 1);
        press(win(), KeyCode.RIGHT, true);
        waitUntil("forward", () -> table.getItems().toString().equals(folder));
        // Home goes back to the two snapshots, and back from there returns to the folder.
        press(win(), KeyCode.HOME, true);
        waitUntil("home", () -> table.getItems().size() == 2);
        press(win(), KeyCode.LEFT, true);
        waitUntil("back to the folder", () -> table.getItems().toString().equals(folder));

        // Selects a.txt and b.txt but not sub.
        run(() -> table.getSelectionModel().selectIndices(1, 2));
        Stage d = open(byText(view, "main.StorageView.restoreButton"), gui("RestoreDialog.title"));
        Path target = tmp.resolve("restored");
        run(() -> one(root(d), RadioButton.class, r -> gui("RestoreDialog.directoryRadioButton").equals(r.getText())).setSelected(true));
        // A file given as the destination must keep OK disabled.
        run(() -> first(d, DirectoryChooserField.class).setPath(src.resolve("a.txt").toString()));
        assertTrue(button(d, ButtonType.OK).isDisabled(), "a file is no destination folder");
        run(() -> first(d, DirectoryChooserField.class).setPath(target.toString()));
        ok(d);
        waitUntil("restore ran", () -> states(ProcessType.RESTORE).equals(List.of(ProcessState.SUCCEEDED)));
        // Row 0 was the snapshot holding "a2 changed", the newer of the two backups.
        assertEquals("a2 changed", Files.readString(target.resolve("a.txt")));
        assertEquals("b1", Files.readString(target.resolve("b.txt")));
        // sub was not selected, so it is not restored.
        assertFalse(Files.exists(target.resolve("sub")));

        Stage u = open(byText(view, "main.StorageView.usageButton"), gui("StorageUsageDialog.title"));
        waitUntil("usage counted", () -> !all(root(u), Label.class, l -> gui("StorageUsageDialog.progressLabel.completed").equals(l.getText())).isEmpty());
        // The object count is the label that follows the numObjects caption in scene order.
        String objects = fx(() -> all(root(u), Label.class, l -> true).stream().map(Label::getText)
                .dropWhile(t -> !gui("StorageUsageDialog.numObjectsLabel").equals(t)).skip(1).findFirst().orElseThrow());
        assertNotEquals("0", objects);
        // The usage dialog is closed with its cancel button.
        run(() -> button(u, DialogButtons.cancelButton).fire());
        waitClosed(u);
    }

    @Test
    @Order(60)
    void logShowsTheFilesOfTheSelectedRun() {
        key(KeyCode.F7);
        @SuppressWarnings("unchecked")
        TableView<EntryResult> log = one(tab("main.ProjectPane.logTab"), TableView.class, t -> true);
        List<ItemModel> backups = rows(ProcessType.BACKUP);
        // The first Docs backup logs its three created files.
        run(() -> history().getSelectionModel().select(backups.get(0)));
        waitUntil("created files logged", () -> files(log).equals(List.of("a.txt", "b.txt", "c.txt")));
        // The second backup logs only the updated a.txt, since test 20 turned on logging of both
        // created and updated files.
        run(() -> history().getSelectionModel().select(backups.get(1)));
        waitUntil("updated file logged", () -> files(log).equals(List.of("a.txt")));
    }

    static List<String> files(TableView<EntryResult> log) {
        // File names alone, sorted, so the comparison ignores folders and table order.
        return log.getItems().stream().map(e -> Path.of(e.getPath().toString()).getFileName().toString()).sorted().collect(Collectors.toList());
    }

    @Test
    @Order(70)
    void mergeHistoryFindsTheBackupsOfALostHistory() throws Exception {
        // Deleting the backup index leaves Docs with no history in the window.
        Files.delete(ws.resolve("projects/Docs/logs/backup/index"));
        // Selecting another project and then Docs makes the window load the history again.
        select("Big");
        select("Docs");
        assertEquals(List.of(), states(ProcessType.BACKUP));
        key(KeyCode.F8);
        // F8 finds both earlier backups again.
        waitUntil("history merged", () -> states(ProcessType.BACKUP).size() == 2);
    }

    @Test
    @Order(80)
    void editDeletesTheIndexAndRenames() {
        // The index exists from the earlier backups.
        assertTrue(Files.exists(ws.resolve("projects/Docs/index")));
        select("Docs");
        key(KeyCode.F2);
        Stage d = projectDialog(5);
        showTab(d, 4);
        Stage confirm = open(byText(root(d), "project.MaintenancePane.deleteIndexButton"), ButtonType.YES.getText());
        run(() -> button(confirm, ButtonType.YES).fire());
        waitClosed(confirm);
        Stage info = dialog("qBackup");
        assertEquals(gui("project.MaintenancePane.deleteIndexSucceeded"), content(info));
        run(() -> button(info, ButtonType.OK).fire());
        assertFalse(Files.exists(ws.resolve("projects/Docs/index")));

        // The name is changed in the same dialog after the index is deleted.
        run(() -> first(d, TextField.class).setText("Documents"));
        ok(d);
        assertTrue(names().contains("Documents") && !names().contains("Docs"));
        assertTrue(Files.exists(ws.resolve("projects/Documents/project.xml")));
        // Renaming moves the project's folder, so no Docs folder is left.
        assertFalse(Files.exists(ws.resolve("projects/Docs")));
    }

    @Test
    @Order(90)
    void deleteProjectWithItsStorage() throws Exception {
        select("Enc");
        key(KeyCode.F3);
        Stage d = dialog(gui("ProjectDeleteConfirmDialog.title"));
        // Ticking both boxes removes the project's folder and the files in its storage.
        tick(d, "ProjectDeleteConfirmDialog.projectCheckBox");
        tick(d, "ProjectDeleteConfirmDialog.storageCheckBox");
        ok(d);
        waitUntil("Enc removed", () -> !names().contains("Enc"));
        assertTrue(fx(() -> dialogs().isEmpty()));
        assertFalse(Files.exists(ws.resolve("projects/Enc")));
        // Only regular files are counted, so empty folders left in Enc-store do not fail the test.
        try (Stream<Path> left = Files.walk(tmp.resolve("Enc-store"))) {
            assertEquals(0, left.filter(Files::isRegularFile).count());
        }
    }

    @Test
    @Order(100)
    void listMovesExportsAndImports() throws Exception {
        List<String> before = names();
        // The last project is the copy made in test 30.
        String last = before.get(before.size() - 1);
        select(last);
        click(byTooltip(win(), "main.ProjectListPane.upButton.tooltip"));
        // Moving up puts it one place higher and keeps it selected.
        waitUntil("moved up", () -> names().get(before.size() - 2).equals(last));
        assertEquals(last, selected());
        click(byTooltip(win(), "main.ProjectListPane.downButton.tooltip"));
        waitUntil("moved down", () -> names().equals(before));

        Path file = tmp.resolve("workspace.export");
        Stage d = open(byTooltip(win(), "main.ProjectListPane.exportButton.tooltip"), gui("WorkspaceExportImportDialog.title.export"));
        run(() -> first(d, FilePathField.class).setPath(file.toString()));
        run(() -> first(d, PasswordInputBox.class).getPasswordProperty().set("secret-pass"));
        // The export is written with a password, and the file must not be empty.
        ok(d);
        assertTrue(Files.size(file) > 0);

        select(last);
        key(KeyCode.F3);
        Stage delete = dialog(gui("ProjectDeleteConfirmDialog.title"));
        tick(delete, "ProjectDeleteConfirmDialog.projectCheckBox");
        ok(delete);
        waitUntil("copy removed", () -> !names().contains(last));

        Stage i = open(byTooltip(win(), "main.ProjectListPane.importButton.tooltip"), gui("WorkspaceExportImportDialog.title.import"));
        // The import dialog offers the file of the last export.
        assertEquals(file.toString(), fx(() -> first(i, FilePathField.class).getPath()));
        run(() -> first(i, PasswordInputBox.class).getPasswordProperty().set("secret-pass"));
        ok(i);
        // Importing brings the deleted copy back, so the list again matches before.
        waitUntil("copy imported", () -> names().equals(before));
        assertTrue(fx(() -> dialogs().isEmpty()));
    }

    @Test
    @Order(110)
    void sftpSignInAcceptsTheHostKeyAndAsksForTheLogin() throws Exception {
        select("Sftp");
        key(KeyCode.F5);
        // The first run is answered with the accept-once button, and then the login is asked for.
        String once = "sftp.SftpAuthenticator.hostKeyPrompt.yesButton";
        Stage hostKey = dialog(gui(once));
        run(() -> byText(root(hostKey), once).fire());
        password(dialog(gui("sftp.SftpLoginDialog.title")), "secret");
        waitUntil("sftp backup", () -> states(ProcessType.BACKUP).equals(List.of(ProcessState.SUCCEEDED)));
        // a key accepted once is asked for again by the next run
        key(KeyCode.F5);
        // This run is answered with the button that stores the key, so the workspace's known hosts
        // file gains the host.
        String remember = "sftp.SftpAuthenticator.hostKeyPrompt.yesCacheButton";
        Stage again = dialog(gui(remember));
        run(() -> byText(root(again), remember).fire());
        // No login is entered for this run, yet it must still succeed.
        waitUntil("second sftp backup", () -> states(ProcessType.BACKUP).equals(List.of(ProcessState.SUCCEEDED, ProcessState.SUCCEEDED)));
        assertTrue(Files.readString(ws.resolve("ssh_known_hosts")).contains("127.0.0.1"));
    }

    @Test
    @Order(120)
    void commandLineRunsHiddenOrInAWindowThatCloses() throws Exception {
        Path cli = tmp.resolve("cli-ws");
        Workspace workspace = Workspace.open(cli);
        localProject(workspace, "p", src, c -> {});
        workspace.save();
        // With --hide the script prints the JSON summary, including the status.
        assertTrue(qBackup("backup", "--project", "p", "--hide", "--workspace", cli.toString()).contains("\"status\" : \"SUCCEEDED\""));
        qBackup("backup", "--project", "p", "--workspace", cli.toString());
        // Both runs, hidden and shown, are stored as succeeded in the separate workspace.
        assertEquals(List.of(ProcessState.SUCCEEDED, ProcessState.SUCCEEDED), stored(cli.resolve("projects/p/logs")));
    }

    /** Runs the qBackup script beside the pom, in the working folder of the tests. */
    static String qBackup(String... args) throws Exception {
        // ./qBackup is found relative to the working folder; stderr is merged so that a failing
        // exit shows the whole output in the assertion.
        Process p = new ProcessBuilder(Stream.concat(Stream.of("./qBackup"), Stream.of(args)).collect(Collectors.toList()))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    @Order(130)
    void preferencesSetTheProxy() {
        key(KeyCode.F9);
        Stage d = dialog(gui("PreferencesDialog.title"));
        run(() -> {
            // Row 1 of the grid holds the proxy host field and the port spinner.
            one(root(d), TextField.class, f -> Integer.valueOf(1).equals(GridPane.getRowIndex(f))).setText("proxy.test");
            one(root(d), Spinner.class, s -> Integer.valueOf(1).equals(GridPane.getRowIndex(s))).getEditor().setText("3128");
        });
        ok(d);
        // OK applies the proxy to the JVM's system properties at once.
        assertEquals("proxy.test", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
    }

    @Test
    @Order(140)
    void licenceRefusesAKeyAndClearsTheStoredOne() {
        key(KeyCode.F10);
        Stage d = dialog(gui("LicenseKeyInputDialog.title"));
        List<TextField> fields = fx(() -> all(root(d), TextField.class, f -> true));
        // The stored license record fills both fields.
        assertEquals(List.of("someone", "KEY-1"), fx(() -> fields.stream().map(TextField::getText).collect(Collectors.toList())));
        // OK stays disabled and an invalid-key label shows while the stored key fails validation.
        assertTrue(button(d, ButtonType.OK).isDisabled());
        assertFalse(fx(() -> all(root(d), Label.class, l -> gui("LicenseKeyInputDialog.invalidLicenseKey").equals(l.getText())).isEmpty()));
        // Clearing both fields and confirming removes the license file.
        run(() -> fields.forEach(f -> f.setText("")));
        ok(d);
        assertFalse(Files.exists(ws.resolve("license.xml")));
    }

    @Test
    @Order(200)
    void closingWhileABackupRunsAsksWaitsAndSavesTheLayout() throws Exception {
        select("Big");
        key(KeyCode.F5);
        // Waits until the Big backup is running, so that closing has to ask about it.
        running();
        run(() -> one(win(), SplitPane.class, p -> true).setDividerPositions(0.4));
        // Fired through later so that this thread stays free to answer the confirmation the close
        // raises.
        later(() -> main.fireEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSE_REQUEST)));
        Stage confirm = dialog(ButtonType.YES.getText());
        assertEquals(Messages.confirmExitApplication, content(confirm));
        run(() -> button(confirm, ButtonType.YES).fire());
        // Waits up to 90 seconds for the running backup to stop and the application to end.
        launcher.join(90_000);
        assertFalse(launcher.isAlive(), "the window did not close");

        // Reopening the workspace from disk shows what the window saved on close.
        Workspace saved = Workspace.open(ws);
        assertEquals(0.4, saved.getGuiState().getMainApplicationState().getDividerPosition(), 0.01);
        // the proxy preferences set earlier are kept with it
        assertEquals("proxy.test", saved.getProxyConfig().getHttpProxy().getHost());
    }
}
