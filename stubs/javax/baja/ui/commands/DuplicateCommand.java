// Stand-in for the UI toolkit's duplicate command (javax.baja.ui.commands.DuplicateCommand): runs the transfer
// widget's own duplicate operation.
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class DuplicateCommand
  extends Command
{
  public DuplicateCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui(), "commands.duplicate");
    this.widget = owner;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    return widget.doDuplicate();
  }

  private final BTransferWidget widget;
}
