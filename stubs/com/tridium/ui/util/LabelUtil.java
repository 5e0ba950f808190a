// Stand-in for the UI toolkit's label helpers (com.tridium.ui.util.LabelUtil): makes the labels of
// a form and adds label/editor pairs to a two-column grid.
package com.tridium.ui.util;

import javax.baja.gx.BFont;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.LexiconText;

public final class LabelUtil
{
  private LabelUtil() {}

  /** A label of the text, bold if asked, aligned to the left. */
  public static BLabel makeLabel(String text, boolean bold) { return makeLabel(text, bold, BHalign.left); }
  public static BLabel makeLabel(String text, boolean bold, BHalign halign)
  {
    return new BLabel(text, bold ? BFont.DEFAULT.toBold() : BFont.DEFAULT, halign);
  }
  public static BLabel makeLabel(String text) { return makeLabel(text, false); }
  public static BLabel makeLabel(LexiconText text) { return makeLabel(text.getText(null), false); }
  public static BLabel makeLabel(LexiconText text, boolean bold) { return makeLabel(text.getText(null), bold); }
  public static BLabel makeLabel(LexiconText text, boolean bold, BHalign halign) { return makeLabel(text.getText(null), bold, halign); }

  /** Adds a row of the grid: the label (followed by a colon) and the widget. */
  public static void addLabelWidgetPair(BGridPane grid, String label, BWidget widget)
  {
    grid.add(null, makeLabel(label.endsWith(":") ? label : label + ":", false));
    grid.add(null, widget);
  }
  public static void addLabelWidgetPair(BGridPane grid, LexiconText label, BWidget widget)
  {
    addLabelWidgetPair(grid, label.getText(null), widget);
  }
  /** Adds a row of the grid, the label bold if asked. */
  public static void addLabelWidgetPair(BGridPane grid, String label, BWidget widget, boolean bold)
  {
    grid.add(null, makeLabel(label.endsWith(":") ? label : label + ":", bold));
    grid.add(null, widget);
  }
  public static void addLabelWidgetPair(BGridPane grid, LexiconText label, BWidget widget, boolean bold)
  {
    addLabelWidgetPair(grid, label.getText(null), widget, bold);
  }
}
