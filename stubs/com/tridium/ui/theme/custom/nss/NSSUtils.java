// Stand-in for the UI toolkit's style sheet settings (com.tridium.ui.theme.custom.nss.NSSUtils).
package com.tridium.ui.theme.custom.nss;

public final class NSSUtils
{
  private NSSUtils() {}

  public static void setIncreaseFontSize(boolean v) { increaseFontSize = v; }
  public static boolean isIncreaseFontSize() { return increaseFontSize; }

  private static boolean increaseFontSize;
}
