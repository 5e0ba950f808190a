// Stand-in for the UI toolkit's cut command (javax.baja.ui.commands.CutCommand): runs the transfer
// widget's own cut operation.
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class CutCommand
  extends Command
{
  public CutCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui(), "commands.cut");
    this.widget = owner;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    javax.baja.ui.transfer.TransferEnvelope data = widget.getTransferData();
    if (data == null) return null;
    javax.baja.ui.transfer.Clipboard.getDefault().setContents(data);
    return widget.removeTransferData(widget.makeTransferContext(data));
  }

  private final BTransferWidget widget;
}
