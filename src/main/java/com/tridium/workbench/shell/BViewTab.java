package com.tridium.workbench.shell;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.workbench.view.BWbView;

/**
 * BViewTab is one tab of the shell's tabbed pane: the ord it shows,
 * the resolved target, and the view built on it (or the fault which
 * stopped the view from being built).
 */
public class BViewTab
  extends BLabelPane
{
  public BViewTab() {}

  public BViewTab(BNiagaraWbShell shell)
  {
    super(new BLabel(""), new BNullWidget());
    this.shell = shell;
  }

  public BOrd getOrd() { return ord; }
  public OrdTarget getTarget() { return target; }
  public BWbView getView() { return view; }

  /**
   * Resolve the ord and show its view in this tab; a failure is kept
   * as the tab's fault and shown in an error panel.
   */
  public void hyperlink(BOrd ord)
  {
    BWbView old = view;
    this.ord = ord;
    this.fault = null;
    try
    {
      target = ord.resolve(shell.getSessionBase());
      view = WbViews.makeView(ord, target.get());
      view.loadValue(target.get(), shell.getContext());
      setContent(view);
      getLabel().setText(BViewTabbedPane.toTabName(ord, target));
    }
    catch (Exception e)
    {
      target = null;
      view = null;
      fault = String.valueOf(e.getMessage() != null ? e.getMessage() : e);
      setContent(new BErrorPanel(shell, fault, ord, e));
      getLabel().setText(BViewTabbedPane.toTabName(ord, null));
    }
    if (old != null) old.deactivated();
    if (view != null) view.activated();
    updateShell();
  }

  /** Push this tab's state (title, status) into the shell. */
  public void updateShell()
  {
    shell.setTitle(ord == null ? WbMain.brandTitle : WbMain.brandTitle + " - " + ord);
  }

  /** Close this tab, unless it is the last one. */
  public void closeTab()
  {
    BViewTabbedPane pane = (BViewTabbedPane)getParentWidget();
    if (pane != null && pane.getTabs().length > 1)
    {
      if (view != null) view.deactivated();
      pane.removeTab(this);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BViewTab.class);

  BNiagaraWbShell shell;
  BOrd ord;
  OrdTarget target;
  BWbView view;
  String fault;
}
