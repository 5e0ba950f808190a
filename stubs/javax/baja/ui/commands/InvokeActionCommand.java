// Stand-in for the UI toolkit's invoke-action command (javax.baja.ui.commands.InvokeActionCommand):
// invokes an action of a component, with the action's default argument (the stand-in toolkit asks
// the user for no other).
package javax.baja.ui.commands;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

public class InvokeActionCommand
  extends Command
{
  public InvokeActionCommand(BWidget owner, BComponent target, Action action)
  {
    super(owner, target.getDisplayName(action, null));
    this.target = target;
    this.action = action;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    BValue arg = action.getParameterType() == null ? null : target.getActionParameterDefault(action);
    result = target.invoke(action, arg, null);
    return null;
  }

  /** What the action returned when the command last ran. */
  public BValue getResult() { return result; }

  private final BComponent target;
  private final Action action;
  private BValue result;
}
