// Stand-in for the UI toolkit's widget theme (com.tridium.ui.theme.WidgetTheme): plain fonts and brushes.
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.ui.BWidget;

public class WidgetTheme
{
  public BFont getTextFont() { return BFont.DEFAULT; }
  public BFont getBoldText() { return BFont.DEFAULT.toBold(); }
  public BFont getLargeBoldFont() { return BFont.make(BFont.DEFAULT.getName(), 16, BFont.BOLD); }
  public BBrush getControlBackground() { return BBrush.makeSolid(BColor.white); }
  public BBrush getWindowBackground() { return BBrush.makeSolid(BColor.white); }
  public BBrush getControlShadow() { return BBrush.makeSolid(BColor.gray); }
  public BBrush getControlBackground(BWidget w) { return getControlBackground(); }
  public BBrush getControlForeground(BWidget w) { return BBrush.makeSolid(BColor.black); }
  public BBrush getControlHighlight(BWidget w) { return BBrush.makeSolid(BColor.white); }
  public BBrush getControlShadow(BWidget w) { return getControlShadow(); }
  public BBrush getDropOkBackground() { return BBrush.makeSolid(BColor.blue); }
  public BBrush getDropOkForeground() { return BBrush.makeSolid(BColor.white); }
  public BBrush getTextBrush(BWidget w) { return BBrush.makeSolid(BColor.black); }
}
