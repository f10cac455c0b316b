/*
 * Builds the exclusion page of the project dialog. From top to bottom it stacks an editable list
 * of excluded paths, a pattern list editor, and two checkboxes for hidden and system files. The
 * path list and the pattern list write straight into the ProjectConfig and call onChange
 * themselves. The checkboxes go through a BeanBinder whose change callback refreshes statusMessage
 * before it calls onChange. The nested PatternList keeps an observable copy of the exclude
 * patterns and mirrors each change back into the config list.
 */
package com.ixtetra.qbackup.gui.dialog;

import com.ixtetra.qbackup.config.ProjectConfig;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.ProfileViewModel;
import com.ixtetra.qbackup.gui.controls.BeanBinder;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.SelectionListView;
import com.ixtetra.qbackup.util.StringLists;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

class ExcludePane extends VBox implements ProjectDialogPane {

   private final PathListPane excludeList;
   private final PatternList patternEditor;
   private final CheckBox hiddenFilesBox;
   private final CheckBox systemFilesBox;
   private final Window owner;

   private final Runnable onChange;
   private BeanBinder<ProjectConfig> editor;
   private String statusMessage;


   @Override
   public String getKeyPrefix() {
      return "project.ExcludePane.";
   }


   public ExcludePane(Window owner, ProfileViewModel profile, ProjectConfig config, Runnable onChange) {
      this.owner = owner;
      this.onChange = onChange;

      // The owner's onChange is passed straight through, so edits to excluded paths notify the
      // dialog without going through refresh.
      excludeList = new PathListPane(owner, profile, config.getExcludes(), onChange);
      excludeList.setMinHeight(100);

      patternEditor = new PatternList(config);
      patternEditor.setPrefHeight(200);
      patternEditor.setMinHeight(100);

      hiddenFilesBox = new CheckBox(translateWithPrefix("excludeHiddenFilesCheckBox"));
      systemFilesBox = new CheckBox(translateWithPrefix("excludeSystemFilesCheckBox"));

      HBox systemFilesPanel = new HBox(
         systemFilesBox, FormPane.createHelpIcon(translateWithPrefix("excludeSystemFilesDescription")));

      systemFilesPanel.setSpacing(5);

      super.getChildren().addAll(
         excludeList, new Separator(), patternEditor, new Separator(), hiddenFilesBox, systemFilesPanel);

      super.setVgrow(excludeList, Priority.ALWAYS);
      super.setSpacing(10);

      // refresh is not called here, so statusMessage stays null until the binder first reports a
      // change.
      bindFields(config);
   }

   private void bindFields(ProjectConfig config) {
      editor = new BeanBinder<>(config);
      // The change callback is registered before the checkboxes are bound.
      editor.setOnChange(this::refresh);
      editor.bindCheckBox(hiddenFilesBox, "excludeHiddenFiles");
      editor.bindCheckBox(systemFilesBox, "excludeSystemFiles");
   }

   private void refresh() {
      statusMessage = editor.getValidationMessage();
      onChange.run();
   }

   @Override
   public String getStatusMessage() {
      return statusMessage;
   }

   /**
    * Only the excluded-path list has a context menu, so only that list is switched when the page
    * becomes active or inactive.
    */
   @Override
   public void setActive(boolean active) {
      excludeList.setContextMenuEnabled(active);
   }


   /**
    * Toolbar plus a multi-select list over the patterns list. The patterns list is the list being
    * edited, and its listener copies every change into config.getExcludePatterns().
    */
   private class PatternList extends VBox {

      private final ToolBar toolBar = new ToolBar();
      private final SelectionListView<String> patternList = new SelectionListView<>();
      private final ObservableList<String> patterns = FXCollections.observableArrayList();

      private PatternList(ProjectConfig config) {
         toolBar.getStyleClass().addAll("flat", "small");
         toolBar.setPadding(new Insets(0, 0, 10, 0));
         toolBar.getItems().addAll(
            new Label(translateWithPrefix("patternLabel")),
            FormPane.createHelpIcon(translateWithPrefix("patternDescription")),
            new Separator());

         addButton("addPatternButton", Icon.SM_PLUS, () -> editPattern(null), null);
         // A plain BooleanBinding bound to the selected indices recomputes on every selection
         // change. It disables Edit unless exactly one row is selected; with 0 or 2 rows selected
         // the result is true.
         addButton("editPatternButton", Icon.SM_EDIT, () -> editPattern(patternList.getSelectedItem()),
            new BooleanBinding() {
               { super.bind(patternList.getSelectionModel().getSelectedIndices()); }
               protected boolean computeValue() { return patternList.getSelectedIndices().size() != 1; }
            });
         // Delete is disabled only when nothing is selected, so it works with a multi-row
         // selection.
         addButton("deletePatternButton", Icon.SM_DELETE, this::deleteSelected,
            patternList.selectedItemProperty().isNull());

         bindPatterns(config);

         super.getChildren().addAll(toolBar, patternList);
         super.setVgrow(patternList, Priority.ALWAYS);
      }

      /**
       * A null disabled value leaves the button always enabled, as for the Add button. The tooltip
       * key is the given key with ".tooltip" appended.
       */
      private Button addButton(String key, Icon icon, Runnable action, ObservableValue<? extends Boolean> disabled) {
         Button button = new Button();
         button.setGraphic(new ImageView(icon.getImage()));
         button.setOnAction(e -> action.run());
         if (disabled != null) {
            button.disableProperty().bind(disabled);
         }
         button.setTooltip(new Tooltip(translateWithPrefix(key + ".tooltip")));
         toolBar.getItems().add(button);
         return button;
      }

      private void bindPatterns(ProjectConfig config) {
         // The listener is added before the initial load, so loading also rewrites the config's
         // list with the cleaned-up patterns and calls onChange. The local patternList here is the
         // config's list; it shadows the list view field of the same name.
         patterns.addListener((ListChangeListener<String>) change -> {
            List<String> patternList = config.getExcludePatterns();
            patternList.clear();
            patternList.addAll(patterns);
            onChange.run();
         });
         // Blank entries are removed before duplicates, so the view starts with unique, non-blank
         // patterns.
         patterns.addAll(StringLists.withoutDuplicates(StringLists.withoutBlanks(config.getExcludePatterns())));
         patternList.applySelectionMode(SelectionMode.MULTIPLE);
         patternList.setItems(patterns);
         // Activating a row opens the editor with that row's pattern, the same as the Edit button.
         patternList.setOnActivate(this::editPattern);
         patternList.setOnKeyPressed(e -> {
            if (KeyCode.DELETE.equals(e.getCode())) {
               deleteSelected();
            }
         });
      }

      /**
       * A null item adds a new pattern, and a non-null item replaces that pattern in place. If the
       * dialog is cancelled, nothing changes.
       */
      private void editPattern(String item) {
         PatternInputDialog dialog = new PatternInputDialog(owner, item);
         dialog.showAndWait().ifPresent(value -> {
            patternList.clearSelection();
            int idx;
            // Adding appends at the end. Editing removes the old value and reinserts at its index.
            // For example, with [a, b, c], editing b to d gives [a, d, c].
            if (item == null) {
               idx = patterns.size();
            } else {
               idx = patterns.indexOf(item);
               patterns.remove(idx);
            }
            // A value that is already present is not inserted again. Editing b to c in [a, b, c]
            // therefore leaves [a, c] with c selected, and adding an existing pattern just selects
            // it.
            if (!patterns.contains(value)) {
               patterns.add(idx, value);
            }
            patternList.selectItem(value);
         });
      }

      private void deleteSelected() {
         // The selected items are copied first, because clearing the selection and removing items
         // both change the live selection list. An empty selection returns early, so the config is
         // not rewritten.
         List<String> items = new ArrayList<>(patternList.getSelectedItems());
         if (items.isEmpty()) { return; }
         patternList.clearSelection();
         items.forEach(patterns::remove);
      }

   }

}
