// Stand-in for the UI toolkit's tree table theme (com.tridium.ui.theme.TreeTableTheme).
package com.tridium.ui.theme;

public class TreeTableTheme extends WidgetTheme
{
  public double getExpanderWidth() { return 12; }
  public double getExpanderHeight() { return 12; }
}
