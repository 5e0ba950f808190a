package javax.baja.workbench;

import javax.baja.agent.AgentInfo;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.registry.TypeInfo;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.ui.menu.BIMenuBar;
import javax.baja.ui.toolbar.BIToolBar;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BWbProfile customizes a workbench shell: which views, side bars
 * and tools it offers, and where it starts.  The default profile
 * offers everything.
 */
public class BWbProfile
  extends BStruct
{
  public BWbProfile() {}

  public BWbProfile(BWbShell shell) { this.shell = shell; }

  public BWbShell getShell() { return shell; }

  /** The widget that shows an error in the shell, or null for the default error panel. */
  public javax.baja.ui.BWidget makeErrorDisplay(BWbShell shell, String msg, BOrd ord, Throwable cause) { return null; }

  /** Name of the application, used to key saved state. */
  public String getAppName() { return "workbench"; }

  public boolean hasView(BObject target, AgentInfo agentInfo) { return true; }
  public boolean hasSideBar() { return true; }
  public boolean hasTools() { return true; }

  public BOrd getStartOrd() { return BOrd.make("station:|slot:/"); }
  public BOrd getHomeOrd() { return getStartOrd(); }

  public BWbLocatorBar makeLocatorBar() { return null; }

  /**
   * The shell's menu bar: the menus file, edit, search, bookmarks, tools, window and help,
   * with the workbench shell's own commands in them.
   */
  public BIMenuBar makeMenuBar()
  {
    BMenuBar bar = new BMenuBar();
    UiLexicon lex = UiLexicon.bajaui();
    for (String id : new String[] { "file", "edit", "search", "bookmarks", "tools", "window", "help" })
      bar.setMenu(id, id.equals("bookmarks") && shell != null ? new com.tridium.workbench.bookmark.BBookmarkMenu(shell) : lex.buildMenu("menu." + id + ".label"));
    if (shell instanceof com.tridium.workbench.shell.BNiagaraWbShell) ((com.tridium.workbench.shell.BNiagaraWbShell)shell).commands.fillMenus(bar);
    return bar;
  }

  /** The shell's tool bar: the workbench shell's own buttons, else none. */
  public BIToolBar makeToolBar()
  {
    if (shell instanceof com.tridium.workbench.shell.BNiagaraWbShell) return ((com.tridium.workbench.shell.BNiagaraWbShell)shell).commands.makeToolBar();
    return new BToolBar();
  }

  public BWbSideBar[] getDefaultSideBars() { return new BWbSideBar[0]; }

  public boolean hasTool(TypeInfo tool) { return hasTools(); }

  public boolean hasUserOptions(TypeInfo options) { return true; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbProfile.class);

  private BWbShell shell;
}
