// Stand-in for the UI toolkit's delete command (javax.baja.ui.commands.DeleteCommand): runs the transfer
// widget's own delete operation.
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class DeleteCommand
  extends Command
{
  public DeleteCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui(), "commands.delete");
    this.widget = owner;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    return widget.doDelete();
  }

  private final BTransferWidget widget;
}
