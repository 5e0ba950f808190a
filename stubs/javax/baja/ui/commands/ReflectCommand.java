// Stand-in for the UI toolkit's reflective command (javax.baja.ui.commands.ReflectCommand): invoking
// it calls the owner's public no-argument method of the given name.
package javax.baja.ui.commands;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

public class ReflectCommand extends Command
{
  public ReflectCommand(BWidget owner, String label, String methodName)
  {
    super(owner, label);
    this.methodName = methodName;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    Object r;
    try { r = getOwner().getClass().getMethod(methodName).invoke(getOwner()); }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      throw e.getCause() instanceof Exception ? (Exception)e.getCause() : new BajaRuntimeException(e.getCause());
    }
    return r instanceof CommandArtifact ? (CommandArtifact)r : null;
  }

  private final String methodName;
}
