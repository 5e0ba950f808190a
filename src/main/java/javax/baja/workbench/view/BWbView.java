package javax.baja.workbench.view;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.workbench.BWbEditor;

/**
 * BWbView is an editor shown as the main content of the workbench
 * shell for the active ord.  A view lays out a single content widget,
 * adds its own menus and tool bar, and is told when the shell
 * activates and deactivates it.
 */
public abstract class BWbView
  extends BWbEditor
{
  /** The widget that takes drag and drop for the view. */
  public void setTransferWidget(javax.baja.ui.BWidget w) { transferWidget = w; }
  public javax.baja.ui.BWidget getTransferWidget() { return transferWidget; }
  private javax.baja.ui.BWidget transferWidget;

  /** Called when the view becomes the shell's active view. */
  public void activated() {}

  /** Called when the view's tab is selected, before it is shown. */
  public void prime() {}

  /** Called when the view stops being the shell's active view. */
  public void deactivated() {}

  /** Menus the view adds to the shell's menu bar, or null. */
  public javax.baja.ui.menu.BIMenu[] getViewMenus() { return null; }

  /** Tool bar the view adds to the shell's tool bar, or null. */
  public BToolBar getViewToolBar() { return null; }

  /**
   * Enable or disable one of the shell's commands that the view carries out
   * (by the command's id: 6 find, 7 find previous, 8 find next, 9 replace,
   * 10 go to line).
   */
  public void setCommandEnabled(int id, boolean enabled)
  {
    if (enabled) enabledCommands.add(id); else enabledCommands.remove(id);
  }

  public boolean isCommandEnabled(int id) { return enabledCommands.contains(id); }
  private final java.util.Set<Integer> enabledCommands = new java.util.HashSet<>();

  /** Carry out the shell command of the id for the view; nothing by default. */
  public javax.baja.ui.CommandArtifact invokeCommand(int id)
    throws Exception
  {
    return null;
  }

  /** Display name of the view. */
  public String getViewName() { return getType().getDisplayName(null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbView.class);
}
