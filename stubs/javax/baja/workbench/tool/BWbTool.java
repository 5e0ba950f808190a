// Stand-in for the workbench's tool base class (javax.baja.workbench.tool.BWbTool): a singleton
// component listed in the workbench's Tools menu; the workbench calls invoke(shell) when picked.
package javax.baja.workbench.tool;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

public abstract class BWbTool
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbTool.class);

  /** Run the tool in the shell; may return an artifact for undo, or null. */
  public abstract CommandArtifact invoke(BWbShell shell)
    throws Exception;
}
