// Stand-in for the UI toolkit's shell (javax.baja.ui.BWidgetShell): the root of a widget tree
// (window, dialog, workbench shell). It holds one content widget and the undo manager.
package javax.baja.ui;

import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWidgetShell extends BWidget
{
  public static final Property content = newProperty(0, new BNullWidget(), null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetShell.class);

  public BWidgetShell() {}

  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget w) { set(content, w == null ? new BNullWidget() : w, null); }

  public UndoManager getUndoManager() { return undo; }
  public Context getContext() { return null; }
  public void enterBusy() { busy++; }
  public void exitBusy() { if (busy > 0) busy--; }
  public boolean isBusy() { return busy > 0; }
  public void showStatus(String s) { status = s; }
  public String getStatus() { return status; }
  public void close() {}
  /** The button that enter presses. */
  public void setDefaultButton(BButton b) { defaultButton = b; }
  public BButton getDefaultButton() { return defaultButton; }
  private BButton defaultButton;
  public void setTitle(String t) { title = t; }
  public String getTitle() { return title; }
  public BWidgetShell getOwnerShell() { return null; }

  /** Give the shell the manager that hosts its widgets (layout and paint requests go to it). */
  public void widgetSupport(com.tridium.ui.ShellManager manager) { this.manager = manager; }
  public com.tridium.ui.ShellManager getShellManager() { return manager; }
  private com.tridium.ui.ShellManager manager;

  private final UndoManager undo = new UndoManager();
  private int busy;
  private String status, title;
}
