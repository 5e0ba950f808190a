package javax.baja.workbench.sidebar;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbPlugin;

/**
 * BWbSideBar is a plugin shown in the side bar pane of the workbench
 * shell, beside the views.
 */
public abstract class BWbSideBar
  extends BWbPlugin
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbSideBar.class);
}
