/*
 * Holds the state shared by the controllers of the profile screen: the selected profile, its item
 * list and selection, one running flag per background operation, and a lazily opened PackStore.
 * Selecting names in selectedProfileNames loads the first one through the Workspace. A change of
 * the loaded Project runs all registered cleanups, closes the store and drops the ProfileRunner,
 * so a cached password, an authenticator and an open store never outlive their profile. Operations
 * call resolveConfig to get a ready configuration and report failures through handleError, which
 * also lets the runner forget a password after a storage error.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Workspace;
import com.ixtetra.qbackup.command.ConnectionOptions;
import com.ixtetra.qbackup.config.GuiState;
import com.ixtetra.qbackup.gui.model.ItemModel;
import com.ixtetra.qbackup.storage.PackStore;
import com.ixtetra.qbackup.storage.StorageType;
import com.ixtetra.qbackup.store.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared data for controllers of the profile screen.
 *
 */
public final class ProfileViewModel {

	private static final Logger log = LoggerFactory.getLogger(ProfileViewModel.class);

	private final BooleanProperty loaded = new SimpleBooleanProperty();

	/**
	 * Cleanups run on each profile change and on dispose; controllers may register their own
	 * through getCleanups.
	 */
	private final RunnableRegistry cleanups = new RunnableRegistry();

	private final ListProperty<String> selectedProfileNames = new SimpleListProperty<>();

	private final ReadOnlyStringWrapper selectedName = new ReadOnlyStringWrapper();

	private final ReadOnlyObjectWrapper<Project> selectedProfile = new ReadOnlyObjectWrapper<>();

	private final ListProperty<ItemModel> entries = new SimpleListProperty<>();

	private final ObjectProperty<ItemModel> selectedEntry = new SimpleObjectProperty<>();

	private final BooleanProperty backupRunning = new SimpleBooleanProperty();

	private final BooleanProperty restoreRunning = new SimpleBooleanProperty();

	private final BooleanProperty storageLoadRunning = new SimpleBooleanProperty();

	private final BooleanProperty logLoadRunning = new SimpleBooleanProperty();

	private final BooleanProperty historyUpdateRunning = new SimpleBooleanProperty();

	private final BooleanProperty storageDeleteRunning = new SimpleBooleanProperty();

	private final BooleanProperty storageUsageRunning = new SimpleBooleanProperty();

	private final BooleanProperty bucketCreateRunning = new SimpleBooleanProperty();

	private final BooleanProperty bucketListRunning = new SimpleBooleanProperty();

	private final BooleanProperty connectionTestRunning = new SimpleBooleanProperty();

	/**
	 * Bound in the constructor and read-only to callers, since their values derive from the
	 * individual flags.
	 */
	private final ReadOnlyBooleanWrapper anyRunning = new ReadOnlyBooleanWrapper();

	private final ReadOnlyBooleanWrapper backupOrRestoreRunning = new ReadOnlyBooleanWrapper();

	private final BooleanProperty busy = new SimpleBooleanProperty();

	private final Workspace profileManager;

	private final Window window;

	/**
	 * Created on the first resolveConfig call for the current profile and kept until the profile
	 * changes, so one password prompt serves the later operations.
	 */
	private ProfileRunner runner;

	private final Map<NavigationCommand, Runnable> hooks = new HashMap<>();

	private ObjectProperty<PackStore> storage = new SimpleObjectProperty<>();

	public ProfileViewModel(Workspace profileManager, Window window) {
		this.profileManager = profileManager;
		this.window = window;

		// Fires only when a different Project reference is set. The cleanups run first, so the old
		// runner's authentication is cancelled before the runner is dropped.
		selectedProfile.addListener((observable, oldValue, newValue) -> {
			cleanups.runAll();
			closeStorage();
			runner = null;
		});

		cleanups.add(() -> {
			if (runner != null) {
				runner.release();
			}
		});

		// True while at least one of the ten operation flags is set.
		anyRunning.bind(
				backupRunning
				.or(restoreRunning)
				.or(storageLoadRunning)
				.or(logLoadRunning)
				.or(historyUpdateRunning)
				.or(storageDeleteRunning)
				.or(storageUsageRunning)
				.or(bucketCreateRunning)
				.or(bucketListRunning)
				.or(connectionTestRunning)
		);

		backupOrRestoreRunning.bind(backupRunning.or(restoreRunning));

		// The wait cursor is shown only for log and storage loads, not for the other operations.
		busy.bind(logLoadRunning.or(storageLoadRunning));
		// Needs the window to have a scene by the time a load starts, since the cursor is set on
		// that scene.
		busy.addListener((observable, oldValue, newValue) -> window.getScene().setCursor(
				newValue ? Cursor.WAIT : Cursor.DEFAULT));

		selectedProfileNames.addListener((observable, oldValue, newValue) -> {
			// Only the first selected name becomes the active profile; an empty or null list
			// clears the selection.
			selectProfile(newValue != null && !newValue.isEmpty() ? newValue.get(0) : null);
		});
	}

	/**
	 * Cleanup resources allocated by this view model, after it's been closed.
	 *
	 * @see ProfileRunner#release()
	 */
	public void dispose() {
		cleanups.runAll();
		closeStorage();
	}

	public PackStore openStorage(Project profile) throws QBackupException {
		// Locking on the property object keeps a concurrent openStorage and closeStorage from
		// opening two stores or from closing one while it is being opened.
		synchronized (storage) {
			PackStore store = storage.get();
			if (store == null) {
				// Opened at most once per selected profile; later calls reuse the store until
				// closeStorage clears the property.
				store = PackStore.open(Project.prepare(profile), null);
				if (store == null) {
					throw new QBackupException(ErrorCode.ERROR_STORAGE_SPEC_NOT_FOUND);
				}
				storage.set(store);
			}
			return store;
		}
	}

	private void closeStorage() {
		synchronized (storage) {
			PackStore store = storage.get();
			if (store != null) {
				// Clearing the property lets the next openStorage call open a fresh store.
				store.close();
				storage.set(null);
			}
		}
	}

	public Map<NavigationCommand, Runnable> getHooks() {
		return hooks;
	}

	/**
	 * Returns the loaded flag, not the busy binding that drives the cursor.
	 */
	public BooleanProperty loadedProperty() {
		return loaded;
	}

	public RunnableRegistry getCleanups() {
		return cleanups;
	}

	public ListProperty<String> selectedProfileNamesProperty() {
		return selectedProfileNames;
	}

	public ReadOnlyStringProperty selectedNameProperty() {
		return selectedName.getReadOnlyProperty();
	}

	public ReadOnlyObjectProperty<Project> selectedProfileProperty() {
		return selectedProfile.getReadOnlyProperty();
	}

	public void selectProfile(String name) {
		Project profile = null;
		if (name != null) {
			try {
				// A profile that can't be opened is logged and leaves selectedProfile null, while
				// selectedName still takes the requested name.
				profile = profileManager.openProject(name);
			} catch (QBackupException ex) {
				log.error("", ex);
			}
		}
		selectedName.set(name);
		selectedProfile.set(profile);
	}

	public Project getSelectedProfile() {
		return selectedProfile.get();
	}

	public List<StorageType> getStorageTypes() {
		// Opens each selected profile afresh. Names that fail to open, or that give no storage
		// type, are left out, so the list can be shorter than the selection.
		return selectedProfileNames.get()
				.stream()
				.map(name -> {
					try {
						Project p = profileManager.openProject(name);
						return p.getConfig().getStorageType();
					} catch (QBackupException ex) {
						return null;
					}
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	public Project resolveConfig(ConnectionOptions options, boolean interactive) {
		// Returns null without creating a runner when no profile is selected. prepareConfig may
		// also return null when the password prompt is cancelled or the sftp authentication fails.
		if (runner == null) {
			Project p = getSelectedProfile();
			if (p == null) {
				return null;
			}
			runner = new ProfileRunner(this, p);
		}
		return runner.prepareConfig(options, interactive);
	}

	public ListProperty<ItemModel> entriesProperty() {
		return entries;
	}

	public ObjectProperty<ItemModel> selectedEntryProperty() {
		return selectedEntry;
	}

	public BooleanProperty backupRunningProperty() {
		return backupRunning;
	}

	public BooleanProperty restoreRunningProperty() {
		return restoreRunning;
	}

	public BooleanProperty storageLoadRunningProperty() {
		return storageLoadRunning;
	}

	public BooleanProperty logLoadRunningProperty() {
		return logLoadRunning;
	}

	public BooleanProperty historyUpdateRunningProperty() {
		return historyUpdateRunning;
	}

	public BooleanProperty storageDeleteRunningProperty() {
		return storageDeleteRunning;
	}

	public BooleanProperty storageUsageRunningProperty() {
		return storageUsageRunning;
	}

	public BooleanProperty bucketCreateRunningProperty() {
		return bucketCreateRunning;
	}

	public BooleanProperty bucketListRunningProperty() {
		return bucketListRunning;
	}

	public BooleanProperty connectionTestRunningProperty() {
		return connectionTestRunning;
	}

	public ReadOnlyBooleanProperty anyRunningProperty() {
		return anyRunning.getReadOnlyProperty();
	}

	public ReadOnlyBooleanProperty backupOrRestoreRunningProperty() {
		return backupOrRestoreRunning.getReadOnlyProperty();
	}

	public Workspace getProfileManager() {
		return profileManager;
	}

	public GuiState getGuiState() {
		return profileManager.getGuiState();
	}

	public Window getWindow() {
		return window;
	}

	public void handleError(Throwable ex, boolean showDialog) {
		// Passed to the runner even when no dialog is shown, so a storage error still clears the
		// remembered password.
		if (runner != null) {
			runner.onError(ex);
		}
		if (showDialog) {
			log.error("", ex);
			// The dialog goes through showError, which shows no stack trace; the trace only
			// reaches the log above.
			Dialogs.showError(window, ex);
		}
	}
}
