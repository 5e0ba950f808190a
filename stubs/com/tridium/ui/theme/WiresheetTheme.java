// Stand-in for the UI toolkit's wire sheet theme (com.tridium.ui.theme.WiresheetTheme): the renderer
// is not rebuilt, so glyphs and the thumbnail get plain fonts and brushes.
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;

public class WiresheetTheme extends WidgetTheme
{
  public Glyph glyph() { return GLYPH; }
  public Thumbnail thumbnail() { return THUMBNAIL; }

  public static class Glyph
  {
    public BFont getFont(Object o) { return BFont.DEFAULT; }
    public BFont getTitleFont(Object o) { return BFont.DEFAULT.toBold(); }
    public BFont getSubtitleFont(Object o) { return BFont.DEFAULT; }
    public BBrush getBackground(Object o) { return BBrush.makeSolid(BColor.lightGrey); }
    public BBrush getFontColor(Object o) { return BBrush.makeSolid(BColor.black); }
    public BBrush getOutline(Object o) { return BBrush.makeSolid(BColor.black); }
    public BBrush getSelectionForeground(Object o) { return BBrush.makeSolid(BColor.red); }
    public BBrush getSelectionBackground(Object o) { return BBrush.makeSolid(BColor.white); }
  }

  public static class Thumbnail
  {
    public BBrush getBackground(Object o) { return BBrush.makeSolid(BColor.white); }
    public BBrush getForeground(Object o) { return BBrush.makeSolid(BColor.black); }
    public BBrush getOutline(Object o) { return BBrush.makeSolid(BColor.black); }
  }

  private static final Glyph GLYPH = new Glyph();
  private static final Thumbnail THUMBNAIL = new Thumbnail();
}
