// Stand-in for the UI toolkit's scroll bar theme (com.tridium.ui.theme.ScrollBarTheme).
package com.tridium.ui.theme;

public class ScrollBarTheme extends WidgetTheme
{
  public double getFixedWidth() { return 16; }
}
