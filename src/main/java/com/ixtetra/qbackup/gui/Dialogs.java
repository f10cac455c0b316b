/*
 * Builds and shows modal JavaFX alerts for information, warnings, yes/no confirmation and errors.
 * All but showStackTrace route through createAlert, which sets the owner, the fixed title, the
 * header, the content and an optional expandable node, then blocks in showAndWait until the user
 * closes the dialog. Error dialogs take their header and message from the ErrorCode that Errors
 * maps the exception to, and append the root cause message.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.gui.controls.AlertDialog;
import com.ixtetra.qbackup.util.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

/**
 * Common dialogs.
 *
 */
public class Dialogs {

	/**
	 * Builds a plain Alert with no owner. The full trace is printed into a string and placed in
	 * the collapsed expandable area, so only the fixed sentence shows until the user expands it.
	 */
	public static void showStackTrace(Throwable ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		String text = writer.toString();

		TextArea textArea = new TextArea(text);
		textArea.setEditable(false);
		textArea.setWrapText(true);

		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setContentText("An exception was thrown in the application");
		alert.getDialogPane().setExpandableContent(textArea);

		alert.showAndWait();
	}

	public static void showInfo(Window owner, String message) {
		createAlert(Alert.AlertType.INFORMATION, owner, null, message, null);
	}

	public static void showWarning(Window owner, String message) {
		createAlert(Alert.AlertType.WARNING, owner, null, message, null);
	}

	/**
	 * Shows a warning alert with only Yes and No buttons. Closing the dialog any other way yields
	 * an empty Optional, which counts as false, the same as No.
	 */
	public static boolean confirm(Window owner, String message) {
		return createAlert(Alert.AlertType.WARNING, owner, null, message, null, ButtonType.YES, ButtonType.NO)
				.filter(b -> b == ButtonType.YES)
				.isPresent();
	}

	/**
	 * Show an {@link Alert} dialog describing the error.
	 *
	 * @param owner the parent window
	 * @param ex the exception
	 */
	public static void showError(Window owner, Throwable ex) {
		showErrorDialog(owner, ex, false);
	}

	private static void showErrorDialog(Window owner, Throwable ex, boolean showTrace) {
		ErrorCode code = Errors.toAppException(ex).getCode();
		String headerText = code.getLabel();
		String contentText = code.getMessageText();
		String rootMsg = Errors.rootMessage(ex);
		// Merges the code's message with the root cause message. With both, e.g. "Upload failed"
		// and "Connection refused", the content is the two joined by the platform line separator;
		// with only one, that one alone; with neither, null.
		if (Strings.isEmpty(contentText)) {
			if (Strings.isEmpty(rootMsg)) {
				contentText = null;
			} else {
				contentText = rootMsg;
			}
		} else if (Strings.isEmpty(rootMsg)) {
			// nothing to do
		} else {
			contentText = String.format("%s%n%s", contentText, rootMsg);
		}

		GridPane expContent = null;
		if (showTrace) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String exceptionText = sw.toString();

			Label label = new Label("The exception stacktrace was:");

			TextArea textArea = new TextArea(exceptionText);
			textArea.setEditable(false);
			textArea.setWrapText(true);

			textArea.setMaxWidth(Double.MAX_VALUE);
			textArea.setMaxHeight(Double.MAX_VALUE);
			GridPane.setVgrow(textArea, Priority.ALWAYS);
			GridPane.setHgrow(textArea, Priority.ALWAYS);

			expContent = new GridPane();
			expContent.setMaxWidth(Double.MAX_VALUE);
			expContent.add(label, 0, 0);
			expContent.add(textArea, 0, 1);
		}

		createAlert(Alert.AlertType.ERROR, owner, headerText, contentText, expContent);
	}

	/**
	 * The given buttons replace the alert type's default buttons only when at least one is passed;
	 * otherwise the alert type decides them.
	 */
	private static Optional<ButtonType> createAlert(Alert.AlertType aType, Window owner, String headerText, String contentText, Node expContent, ButtonType... buttons) {
		Alert alert = new AlertDialog(aType);
		alert.initOwner(owner);
		alert.setTitle("qBackup");
		alert.setHeaderText(headerText);
		alert.setContentText(contentText);

		alert.getDialogPane().setExpandableContent(expContent);

		if (buttons.length > 0) {
			alert.getDialogPane().getButtonTypes().setAll(buttons);
		}
		return alert.showAndWait();
	}
}
