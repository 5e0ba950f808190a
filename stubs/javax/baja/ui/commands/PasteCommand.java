// Stand-in for the UI toolkit's paste command (javax.baja.ui.commands.PasteCommand): runs the transfer
// widget's own paste operation.
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class PasteCommand
  extends Command
{
  public PasteCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui(), "commands.paste");
    this.widget = owner;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    javax.baja.ui.transfer.TransferEnvelope data = javax.baja.ui.transfer.Clipboard.getDefault().getContents();
    return data == null ? null : widget.insertTransferData(widget.makeTransferContext(data));
  }

  private final BTransferWidget widget;
}
