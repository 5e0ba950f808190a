package javax.baja.workbench.sidebar;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbPlugin;

/**
 * BWbSideBar is a plugin shown in the side bar pane of the workbench
 * shell, beside the views.
 */
public abstract class BWbSideBar
  extends BWbPlugin
{
  public BWbSideBar()
  {
    add("content", new BNullWidget());
  }

  public BWidget getContent() { return (BWidget)get("content"); }

  public void setContent(BWidget content) { set("content", content == null ? new BNullWidget() : content); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbSideBar.class);
}
