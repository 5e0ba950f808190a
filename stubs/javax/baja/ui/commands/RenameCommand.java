// Stand-in for the UI toolkit's rename command (javax.baja.ui.commands.RenameCommand): runs the transfer
// widget's own rename operation.
package javax.baja.ui.commands;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;

public class RenameCommand
  extends Command
{
  public RenameCommand(BTransferWidget owner)
  {
    super(owner, UiLexicon.bajaui(), "commands.rename");
    this.widget = owner;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    return widget.doRename();
  }

  private final BTransferWidget widget;
}
