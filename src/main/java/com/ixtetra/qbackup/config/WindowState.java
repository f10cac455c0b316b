/*
 * Saves a Stage's position, size and maximized flag, together with the scene's offset and size
 * inside the window, and restores them on a later run. update() reads the stage into the fields,
 * and JAXB stores them as XML attributes. apply() puts the window back only if its content area
 * still fits inside the visible bounds of some screen. Otherwise it only shrinks the window to fit
 * the primary screen.
 */
package com.ixtetra.qbackup.config;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.ixtetra.qbackup.util.OperatingSystem;

@XmlType(name = "WindowState")
public class WindowState {

    /**
     * These hold the scene's position and size within the window, not on the screen.
     */
    private Double sceneX;
    private Double sceneY;
    private Double sceneWidth;
    private Double sceneHeight;

    private Double x;
    private Double y;
    private Double width;
    private Double height;
    private boolean maximized;

    public WindowState() {
    }

    public WindowState(Stage stage) {
        update(stage);
    }

    /**
     * The stage must already have a scene; getScene() returning null would make the first read
     * fail.
     */
    public void update(Stage stage) {
        Scene scene = stage.getScene();
        this.sceneX = scene.getX();
        this.sceneY = scene.getY();
        this.sceneWidth = scene.getWidth();
        this.sceneHeight = scene.getHeight();

        this.x = stage.getX();
        this.y = stage.getY();
        this.width = stage.getWidth();
        this.height = stage.getHeight();
        this.maximized = stage.isMaximized();
    }

    public void apply(Stage stage) {
        // Sizes the stage to its scene first, so the fit checks below use the scene's current
        // size.
        stage.sizeToScene();

        // Any missing coordinate, as in a state loaded from XML without those attributes, falls
        // back to the default handling.
        if (this.x == null || this.y == null || this.sceneX == null || this.sceneY == null) {
            applyDefault(stage);
            return;
        }

        // check that current window position is visible on at least one screen
        Scene scene = stage.getScene();
        for (Screen screen : Screen.getScreensForRectangle(x, y, scene.getWidth(), scene.getHeight())) {
            Rectangle2D screenRect = screen.getVisualBounds();

            // Requires the whole content rectangle, offset by the scene position, to lie inside
            // the screen's visual bounds; a partial overlap is not enough.
            if (screenRect.contains(x + sceneX, y + sceneY, scene.getWidth(), scene.getHeight())) {
                // On platforms other than Mac the window is placed at the content origin with the
                // scene size and then maximized. On Mac, as with windows that are not maximized,
                // only the saved position is applied.
                if (maximized && !OperatingSystem.isMac()) {
                    stage.setX(x + sceneX);
                    stage.setY(y + sceneY);
                    stage.setWidth(scene.getWidth());
                    stage.setHeight(scene.getHeight());
                    stage.setMaximized(true);
                } else {
                    stage.setX(x);
                    stage.setY(y);
                }
                return;
            }
        }

        // if not -> fit the window size to the primary screen
        applyDefault(stage);
    }

    /**
     * Keeps the current size but caps it at the primary screen's visual bounds, and sets no
     * position. Example: 1600x1000 on 1440x900 bounds becomes 1440x900.
     */
    private void applyDefault(Stage stage) {
        Rectangle2D screenRect = Screen.getPrimary().getVisualBounds();
        stage.setWidth(Math.min(stage.getWidth(), screenRect.getWidth()));
        stage.setHeight(Math.min(stage.getHeight(), screenRect.getHeight()));
    }

    @XmlAttribute
    public Double getSceneX() {
        return sceneX;
    }

    public void setSceneX(Double sceneX) {
        this.sceneX = sceneX;
    }

    @XmlAttribute
    public Double getSceneY() {
        return sceneY;
    }

    public void setSceneY(Double sceneY) {
        this.sceneY = sceneY;
    }

    @XmlAttribute
    public Double getSceneWidth() {
        return sceneWidth;
    }

    public void setSceneWidth(Double sceneWidth) {
        this.sceneWidth = sceneWidth;
    }

    @XmlAttribute
    public Double getSceneHeight() {
        return sceneHeight;
    }

    public void setSceneHeight(Double sceneHeight) {
        this.sceneHeight = sceneHeight;
    }

    @XmlAttribute
    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

    @XmlAttribute
    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }

    @XmlAttribute
    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    @XmlAttribute
    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    @XmlAttribute
    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }
}
