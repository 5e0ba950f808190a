// Stand-in for the UI toolkit's property sheet theme (com.tridium.ui.theme.PropertySheetTreeTheme):
// sizes and brushes for the sheet's rows; painting draws nothing.
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

public class PropertySheetTreeTheme extends TreeTableTheme
{
  public BBrush getHeaderBackground(BWidget w) { return getControlBackground(); }
  public BBrush getHeaderColor(BWidget w) { return getTextBrush(w); }
  public BBrush getDropOkBackground(BWidget w) { return BBrush.makeSolid(BColor.blue); }
  public BBrush getDropOkForeground(BWidget w) { return BBrush.makeSolid(BColor.white); }
  public BBrush getDividerColor(BWidget w) { return getControlShadow(); }
  public void paintExpander(Graphics g, BWidget w, double x, double y, boolean expandable, boolean expanded) {}
}
