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

  public BMenuBar makeMenuBar() { return new BMenuBar(); }

  public BToolBar makeToolBar() { return new BToolBar(); }

  public BWbSideBar[] getDefaultSideBars() { return new BWbSideBar[0]; }

  public boolean hasTool(TypeInfo tool) { return hasTools(); }

  public boolean hasUserOptions(TypeInfo options) { return true; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbProfile.class);

  private BWbShell shell;
}
