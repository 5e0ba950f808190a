// Stand-in for the UI toolkit's style class helper (com.tridium.ui.theme.custom.nss.StyleUtils).
package com.tridium.ui.theme.custom.nss;

import javax.baja.ui.BWidget;

public final class StyleUtils
{
  private StyleUtils() {}

  /** The class list with the class added (once). */
  public static String addStyleClass(String classes, String cls)
  {
    if (classes == null || classes.isEmpty()) return cls;
    return (" " + classes + " ").contains(" " + cls + " ") ? classes : classes + " " + cls;
  }

  /** The class list without the class. */
  public static String removeStyleClass(String classes, String cls)
  {
    return classes == null ? "" : (" " + classes + " ").replace(" " + cls + " ", " ").trim();
  }

  public static void addStyleClass(javax.baja.ui.style.IStylable w, String cls)
  {
    String s = w.getStyleClasses();
    if (s != null && (" " + s + " ").contains(" " + cls + " ")) return;
    w.setStyleClasses(s == null || s.isEmpty() ? cls : s + " " + cls);
  }

  public static void removeStyleClass(javax.baja.ui.style.IStylable w, String cls)
  {
    String s = w.getStyleClasses();
    if (s != null) w.setStyleClasses((" " + s + " ").replace(" " + cls + " ", " ").trim());
  }

  public static void addStyleClass(BWidget w, String cls)
  {
    String s = w.getStyleClasses();
    w.setStyleClasses(s == null || s.isEmpty() ? cls : s + " " + cls);
  }
}
