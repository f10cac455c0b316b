/*
 * Pairs an image with a display text; toString returns the text, so controls that render items
 * through toString show it.
 */
package com.ixtetra.qbackup.gui.controls;

import javafx.scene.image.Image;

public class ImageItem
{
    private final Image image;
    private final String text;

    public ImageItem(Image image, String text)
    {
        this.image = image;
        this.text = text;
    }

    public Image getImage()
    {
        return image;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
