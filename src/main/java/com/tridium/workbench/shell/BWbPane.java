package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BSplitPane;

/**
 * BWbPane is the main pane of the shell: the locator bar on top, the
 * side bar pane (if the profile has one) beside the tabbed views, the job
 * status bar below.
 */
public class BWbPane
  extends BEdgePane
{
  public BWbPane() { shell = null; }

  public BWbPane(BNiagaraWbShell shell)
  {
    this.shell = shell;
    views = new BViewTabbedPane(shell, this);
    if (shell.getProfile().hasSideBar())
    {
      sideBar = new BSideBarPane();
      sideBar.initFromProfile(shell.getProfile());
      setCenter(new BSplitPane(sideBar, views));
    }
    else
    {
      setCenter(views);
    }
    locatorBar = shell.getProfile().makeLocatorBar();
    if (locatorBar != null) setTop(locatorBar);
    setBottom(new BJobStatusBar(shell));
  }

  /** Refresh the parts which show the tab's state. */
  public void update(BViewTab tab)
  {
    if (tab != null) tab.updateShell();
    if (locatorBar != null) locatorBar.activeViewChanged();
  }

  /** Position of the split between the side bar and the views, in percent. */
  public double getSplitPosition() { return splitPosition; }
  public void setSplitPosition(double pos) { splitPosition = pos; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPane.class);

  final BNiagaraWbShell shell;
  public BViewTabbedPane views;
  public BSideBarPane sideBar;
  javax.baja.workbench.BWbLocatorBar locatorBar;
  double splitPosition = 25;
}
