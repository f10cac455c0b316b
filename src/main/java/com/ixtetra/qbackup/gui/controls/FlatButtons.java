/*
 * Small icon buttons with a tooltip, styled through the "flat" CSS class plus a size class. Each
 * subclass passes a size, a name and an icon to the shared base. The base builds its translation
 * key prefix from the size label and the name.
 */
package com.ixtetra.qbackup.gui.controls;

import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.gui.UiHelper;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

public class FlatButtons
{
    private enum Size
    {
        SMALL("small"), LARGE("large");

        private final String label;

        Size(String label)
        {
            this.label = label;
        }
    }

    private static abstract class FlatButton extends Button implements UiHelper
    {
        private final Size   size;
        private final String name;

        public FlatButton(Size size, String name, Icon icon)
        {
            // Assigned before translateWithPrefix runs, because that call reads getKeyPrefix,
            // which uses both fields.
            this.size = size;
            this.name = name;
            setTooltip(new Tooltip(translateWithPrefix("tooltip")));
            setGraphic(createIcon(icon));

            getStyleClass().addAll("flat", size.label);
        }

        @Override
        public String getKeyPrefix()
        {
            // For CancelButton this gives "control.FlatButtons.small.cancel.", so its tooltip is
            // looked up under that prefix with "tooltip".
            return String.format("control.FlatButtons.%s.%s.", size.label, name);
        }
    }

    public static class CancelButton extends FlatButton
    {
        public CancelButton()
        {
            super(Size.SMALL, "cancel", Icon.SM_CANCEL);
        }
    }

    public static class ReloadButton extends FlatButton
    {
        public ReloadButton()
        {
            super(Size.SMALL, "reload", Icon.SM_RELOAD);
        }
    }
}
