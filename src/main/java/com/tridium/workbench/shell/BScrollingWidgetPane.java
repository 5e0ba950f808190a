package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BScrollPane;

/**
 * BScrollingWidgetPane shows a row of widgets (such as a view's buttons) that scrolls when the
 * shell is too narrow to show it whole.
 */
public class BScrollingWidgetPane
  extends BScrollPane
{
  public BScrollingWidgetPane() {}

  public BScrollingWidgetPane(BWidget content) { super(content); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollingWidgetPane.class);
}
