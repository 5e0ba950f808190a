/*
 * Draws a component glyph's title bar, with the display name above the type name and the
 * component's icon at the right, all scaled to the current wixel size. The type name and icon are
 * fixed at construction, while renamed refreshes the name and the status-bar text. A component
 * pending move gets a disabled icon and the "cut" style class. calcWidth returns the width needed
 * for the longer text line plus the icon and the same spacing that paint reserves.
 */
package com.tridium.wiresheet;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WiresheetTheme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.sys.BComponent;

public class TitleBarGlyph
    extends Glyph
{
    public
    TitleBarGlyph(BWireSheetPane ws, BComponent component)
    {
        super(ws);
        this.component = component;
        icon = BImage.make(component.getIcon());
        // Falls back to objectIcon when no image can be made from the component's icon.
        if (icon == null) icon = objectIcon;
        type = component.getTypeDisplayName(null);
        // renamed uses type for the status message, so type must be set first.
        renamed();
    }

    @Override
    public void
    paint(Graphics g)
    {
        boolean cut = component.isPendingMove();

        WiresheetTheme theme = Theme.wiresheet();

        BImage img = cut ? icon.getDisabledImage() : icon;
        img = img.transform(BTransform.makeScale(ws.grid.wixel / 12.0, ws.grid.wixel / 12.0));
        BFont titleFont = theme.glyph().getTitleFont(this);
        BFont subtitleFont = theme.glyph().getSubtitleFont(this);
        g.push();
        try
        {
            g.setBrush(theme.glyph().getBackground(this));
            // The background covers the two wixel rows of the title, inset by one pixel.
            g.fillRect(1.0, 1.0, pw - 2, ws.grid.wixel * 2);
            // The clip stops the text before the icon area, which is one wixel plus the icon's
            // width.
            g.clip(0, 0, pw - ws.grid.wixel - img.getWidth(), ph);
            g.setBrush(theme.glyph().getFontColor(this));
            // Text size is wixel - 2, so 10 at the default wixel of 12.
            g.setFont(WsController.getFont(titleFont, ws.grid.wixel - 2));
            g.drawString(name, 4.0, ws.grid.wixel);
            g.setFont(WsController.getFont(subtitleFont, ws.grid.wixel - 2));
            g.drawString(type, 4.0, ws.grid.wixel + ws.grid.wixel - 2);
        }
        finally { g.pop(); }
        // The icon is drawn after pop, so the text clip can't hide it. At wixel 12 with a 12-pixel
        // icon it sits at pw - 6 - 12 across and (24 - 12)/2 = 6 down, centered in the two-wixel
        // band.
        g.drawImage(img,
                pw - (ws.grid.wixel / 2) - img.getWidth(),
                (ws.grid.wixel * 2 - img.getHeight()) / 2.0);
    }

    @Override
    public String
    getStyleSelector()
    {
        return "wire-sheet glyph title";
    }

    @Override
    public String
    getStyleClasses()
    {
        String styleClasses = super.getStyleClasses();

        // Add the appropriate style classes for the title bar
        if (component.isPendingMove())
        {
            // The class is added or removed on every call, so it follows the component's current
            // move state.
            styleClasses = StyleUtils.addStyleClass(styleClasses, "cut");
        }
        else
        {
            styleClasses = StyleUtils.removeStyleClass(styleClasses, "cut");
        }

        return styleClasses;
    }

    @Override
    public void
    print(WsPrinting printer)
    {
        Graphics g = printer.graphics;
        g.push();
        try
        {
            double w = ww * printer.wixel;
            double h = wh * printer.wixel;
            g.clip(0, 0, w, h);
            g.setBrush(BColor.black.toBrush());
            g.setFont(printer.bold);
            g.drawString(name, 1.0, printer.bold.getAscent());
            g.setBrush(BColor.make(0x666666));
            g.setFont(printer.small);
            g.drawString(type, 1.0, printer.wixel + printer.small.getAscent());
            g.setBrush(BColor.black.toBrush());
            // A rule is printed along the bottom edge of the title.
            g.strokeLine(0, h, w, h);
        }
        finally { g.pop(); }
    }

    public void
    renamed()
    {
        name = component.getDisplayName(null);
        // Status text is the component's path, its handle and its type in brackets.
        statusMessage = component.toPathString() + " h:" + component.getHandle() + " [" + type + "]";
    }

    @Override
    public void
    mouseEntered()
    {
        showStatus(statusMessage);
    }

    double
    calcWidth()
    {
        WiresheetTheme.Glyph glyph = Theme.wiresheet().glyph();
        BFont titleFont = glyph.getTitleFont(this);
        BFont subtitleFont = glyph.getSubtitleFont(this);
        double tw = Math.floor(Math.max(WsController.getFont(titleFont, ws.grid.wixel - 2).width(name),
                WsController.getFont(subtitleFont, ws.grid.wixel - 2).width(type)));
        BImage img = icon;
        img = img.transform(BTransform.makeScale(ws.grid.wixel / 12.0, ws.grid.wixel / 12.0));
        // With wixel 12, 80 pixels of text and a 12-pixel icon this gives 80 + 12 + 12 + 8 = 112.
        return tw + img.getWidth() + ws.grid.wixel + 8;
    }

    BComponent component;
    BImage icon;
    String name;
    String type;
    String statusMessage;
}
