// Stand-in for the UI toolkit's copy command (javax.baja.ui.commands.CopyCommand): runs the transfer
// widget's own copy operation.
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class CopyCommand
  extends Command
{
  public CopyCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui(), "commands.copy");
    this.widget = owner;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    javax.baja.ui.transfer.TransferEnvelope data = widget.getTransferData();
    if (data != null) javax.baja.ui.transfer.Clipboard.getDefault().setContents(data);
    return null;
  }

  private final BTransferWidget widget;
}
