// Stand-in for the UI toolkit's display-name command (javax.baja.ui.commands.SetDisplayNameCommand):
// asks for a slot's new display name.
package javax.baja.ui.commands;

import javax.baja.sys.BIPropertyContainer;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class SetDisplayNameCommand
{
  /** The display name typed in the prompt (the current one by default); null when cancelled. */
  public static String promptForNewDisplayName(BWidget owner, BIPropertyContainer container, String current)
  {
    return BDialog.prompt(owner, "Display Name", current, 40);
  }
}
