/*
 * Edits the profile's proxy settings: host and port for HTTP, HTTPS and SOCKS, plus the non-proxy
 * host list. Fields are filled from the ProxyConfig that the profile manager returns when the
 * dialog is built, laid out in a grid below a heading row. The values are written back into the
 * same ProxyConfig objects only when OK is pressed, and then the result is true. Any other button
 * yields null and leaves the config as it was.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.config.ProxyConfig;
import com.ixtetra.qbackup.gui.controls.DialogButtons;
import com.ixtetra.qbackup.gui.controls.EscapableDialog;
import com.ixtetra.qbackup.gui.controls.FormPane;
import com.ixtetra.qbackup.gui.controls.IntegerSpinner;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class PreferencesDialog extends EscapableDialog<Boolean> {

    /**
     * One host field and one port spinner per proxy type; addProxyRow fills and places them, and
     * applyProxy reads them back, so both must use these same instances.
     */
    private final TextField httpProxyHostField = new TextField();
    private final IntegerSpinner httpProxyPortSpinner = new IntegerSpinner(0);
    private final TextField httpsProxyHostField = new TextField();
    private final IntegerSpinner httpsProxyPortSpinner = new IntegerSpinner(0);
    private final TextField socksProxyHostField = new TextField();
    private final IntegerSpinner socksProxyPortSpinner = new IntegerSpinner(0);

    private final TextField nonProxyHostsField = new TextField();

    @Override
    public String getKeyPrefix() {
        return "PreferencesDialog.";
    }

    public PreferencesDialog(Window owner, ProfileViewModel context) {
        super(owner);

        // The config object is both the source of the initial values and the target of the OK
        // branch, so accepted edits go directly into it.
        ProxyConfig proxyConfig = context.getProfileManager().getProxyConfig();

        nonProxyHostsField.setText(proxyConfig.getHttpNonProxyHosts());

        var form = new FormPane();
        form.addNode(new Label(translateWithPrefix("proxyLabel")));
        form.addNode(createProxyPane(proxyConfig));
        form.addNode(new Separator());
        form.addField(translateWithPrefix("httpNonProxyHostsLabel"), nonProxyHostsField);
        form.addNode(new Label(translateWithPrefix("httpNonProxyHostsDescription")));

        form.setPadding(new Insets(10));
        initStyle(StageStyle.UTILITY);
        setResizable(true);

        setTitle(translateWithPrefix("title"));

        var dialogPane = getDialogPane();
        dialogPane.setContent(form);
        dialogPane.getButtonTypes().addAll(ButtonType.OK, DialogButtons.cancelButton);
        dialogPane.setPrefWidth(480);
        dialogPane.setPrefHeight(320);

        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                applyProxy(proxyConfig.getHttpProxy(), httpProxyHostField, httpProxyPortSpinner);
                applyProxy(proxyConfig.getHttpsProxy(), httpsProxyHostField, httpsProxyPortSpinner);
                applyProxy(proxyConfig.getSocksProxy(), socksProxyHostField, socksProxyPortSpinner);
                // The non-proxy list is stored exactly as typed, including empty text.
                proxyConfig.setHttpNonProxyHosts(nonProxyHostsField.getText());
                return true;
            }
            return null;
        });

        // Deferred so focus moves to the HTTP host field after the current setup has finished.
        Platform.runLater(httpProxyHostField::requestFocus);
    }

    private Pane createProxyPane(ProxyConfig proxyConfig) {
        var grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        // Row 0 holds the column headings for type, host and port; rows 1 to 3 follow in the order
        // HTTP, HTTPS, SOCKS.
        grid.add(new Label(translateWithPrefix("proxyTypeLabel")), 0, 0);
        grid.add(new Label(translateWithPrefix("proxyHostLabel")), 1, 0);
        grid.add(new Label(translateWithPrefix("proxyPortLabel")), 2, 0);
        addProxyRow(grid, 1, proxyConfig.getHttpProxy(), "proxyTypeHttpLabel", httpProxyHostField, httpProxyPortSpinner);
        addProxyRow(grid, 2, proxyConfig.getHttpsProxy(), "proxyTypeHttpsLabel", httpsProxyHostField, httpsProxyPortSpinner);
        addProxyRow(grid, 3, proxyConfig.getSocksProxy(), "proxyTypeSocksLabel", socksProxyHostField, socksProxyPortSpinner);
        return grid;
    }

    private void addProxyRow(GridPane grid, int row, ProxyConfig.ProxySettings proxySettings, String labelKey, TextField hostField, IntegerSpinner portSpinner) {
        hostField.setText(proxySettings.getHost());

        portSpinner.setEditable(true);
        // Each spinner gets its own factory bounded to 0 through Integer.MAX_VALUE, starting at
        // the stored port, for example 8080 if the config holds 8080.
        portSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, proxySettings.getPort()));

        grid.add(new Label(translateWithPrefix(labelKey)), 0, row);
        grid.add(hostField, 1, row);
        grid.add(portSpinner, 2, row);

        // Only the host column grows when the dialog is widened; the labels and spinners keep
        // their preferred width.
        GridPane.setHgrow(hostField, Priority.ALWAYS);
    }

    /**
     * Copies the field text and the spinner value into the given settings object; the OK branch
     * calls it once for each proxy type.
     */
    private static void applyProxy(ProxyConfig.ProxySettings proxySettings, TextField hostField, IntegerSpinner portSpinner) {
        proxySettings.setHost(hostField.getText());
        proxySettings.setPort(portSpinner.getValue());
    }

}
