// Stand-in for the UI toolkit's widget theme (com.tridium.ui.theme.WidgetTheme): plain fonts and brushes.
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.BWidget;

public class WidgetTheme
{
  public BFont getTextFont() { return BFont.DEFAULT; }
  public BFont getTextFont(javax.baja.ui.BWidget w) { return getTextFont(); }
  public BFont getFont() { return BFont.DEFAULT; }
  public BFont getCellFont() { return BFont.DEFAULT; }
  public BBrush getGridBrush() { return BBrush.makeSolid(BColor.make(192, 192, 192)); }
  public BFont getBoldText() { return BFont.DEFAULT.toBold(); }
  public BFont getLargeBoldFont() { return BFont.make(BFont.DEFAULT.getName(), 16, BFont.BOLD); }
  /** The font for the widget (the theme's, whatever the widget). */
  public BFont getLargeBoldFont(javax.baja.ui.BWidget w) { return getLargeBoldFont(); }
  /** A fixed width font for the widget. */
  public BFont getFixedWidthFont(javax.baja.ui.BWidget w) { return BFont.make("Monospaced", 12.0, 0); }
  public BBrush getControlBackground() { return BBrush.makeSolid(BColor.white); }
  public BBrush getWindowBackground() { return BBrush.makeSolid(BColor.white); }
  public BBrush getControlShadow() { return BBrush.makeSolid(BColor.gray); }
  public BBrush getControlBackground(BWidget w) { return getControlBackground(); }
  public BBrush getControlForeground(BWidget w) { return BBrush.makeSolid(BColor.black); }
  public BBrush getControlForeground() { return getControlForeground(null); }
  public BBrush getControlHighlight() { return getControlHighlight(null); }
  public BBrush getControlHighlight(BWidget w) { return BBrush.makeSolid(BColor.white); }
  public BBrush getControlShadow(BWidget w) { return getControlShadow(); }
  public BBrush getDropOkBackground() { return BBrush.makeSolid(BColor.blue); }
  public BBrush getDropOkForeground() { return BBrush.makeSolid(BColor.white); }
  public BBrush getTextBrush(BWidget w) { return BBrush.makeSolid(BColor.black); }
  public BBrush getTextBrush() { return BBrush.makeSolid(BColor.black); }
  public BBrush getTextDisabled(BWidget w) { return BBrush.makeSolid(BColor.gray); }
  public BFont getHeaderFont() { return getBoldText(); }
  public BBrush getSelectionBackground(javax.baja.ui.table.BTable table) { return BBrush.makeSolid(BColor.make(51, 153, 255)); }
  public BBrush getSelectionForeground(javax.baja.ui.table.BTable table) { return BBrush.makeSolid(BColor.white); }
  public BBrush getSelectionBackground() { return getSelectionBackground(null); }
  public BBrush getSelectionForeground() { return getSelectionForeground(null); }
  /** Paint a table header's background (nothing is painted here). */
  public void paintHeaderBackground(javax.baja.gx.Graphics g, javax.baja.ui.table.TableHeaderRenderer.Header header, BBrush brush) {}
  /** Paint a header's sort arrow (nothing is painted here). */
  public void paintSortIcon(javax.baja.gx.Graphics g, javax.baja.ui.table.TableHeaderRenderer.Header header, boolean ascending) {}
  /** The brush of disabled text. */
  public BBrush getDisabledTextBrush() { return BBrush.makeSolid(BColor.gray); }
  /** The brush of every other band (row) of a table. */
  public BBrush getBandBrush(javax.baja.ui.table.BTable table) { return BBrush.makeSolid(BColor.make(240, 240, 240)); }
}
