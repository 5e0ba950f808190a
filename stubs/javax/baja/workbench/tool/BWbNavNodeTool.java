// Stand-in for the workbench's nav node tool (javax.baja.workbench.tool.BWbNavNodeTool): a tool
// that is also a node of the nav tree ("tool:<type>"); invoking it shows the tool's own view.
package javax.baja.workbench.tool;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

public abstract class BWbNavNodeTool
  extends BWbTool
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbNavNodeTool.class);

  /** Shows the tool's view in the shell. */
  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    shell.hyperlink(getNavOrd());
    return null;
  }

  public String getNavName() { return getType().getTypeName(); }
  public BOrd getNavOrd() { return BOrd.make("tool:" + getType().getTypeSpec()); }
}
