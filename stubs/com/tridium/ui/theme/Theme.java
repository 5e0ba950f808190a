// Stand-in for the UI toolkit's look (com.tridium.ui.theme.Theme): the renderer is not rebuilt, so every
// part of the theme answers plain fonts and brushes.
package com.tridium.ui.theme;

public final class Theme
{
  private Theme() {}

  public static WidgetTheme widget() { return WIDGET; }
  public static WidgetTheme pane() { return WIDGET; }
  public static WidgetTheme label() { return WIDGET; }
  public static WidgetTheme button() { return WIDGET; }
  public static WidgetTheme toolPane() { return WIDGET; }
  public static WidgetTheme scrollPane() { return WIDGET; }
  public static WidgetTheme table() { return WIDGET; }
  public static TreeTableTheme treeTable() { return TREE_TABLE; }
  public static TreeTableTheme tree() { return TREE_TABLE; }
  public static WidgetTheme textEditor() { return WIDGET; }
  public static WidgetTheme checkBox() { return WIDGET; }
  public static PropertySheetTreeTheme propertySheetTree() { return PROPERTY_SHEET; }
  public static WiresheetTheme wiresheet() { return WIRESHEET; }
  public static ScrollBarTheme scrollBar() { return SCROLL_BAR; }
  public static ExpandablePaneTheme expandablePane() { return EXPANDABLE_PANE; }
  public static SliderTheme slider() { return SLIDER; }
  private static final ExpandablePaneTheme EXPANDABLE_PANE = new ExpandablePaneTheme();
  private static final SliderTheme SLIDER = new SliderTheme();
  /** The name of the theme the station has installed: the stand-in's plain look. */
  public static String getInstalledThemeName() { return "default"; }

  private static final WidgetTheme WIDGET = new WidgetTheme();
  private static final TreeTableTheme TREE_TABLE = new TreeTableTheme();
  private static final PropertySheetTreeTheme PROPERTY_SHEET = new PropertySheetTreeTheme();
  private static final WiresheetTheme WIRESHEET = new WiresheetTheme();
  private static final ScrollBarTheme SCROLL_BAR = new ScrollBarTheme();
}
