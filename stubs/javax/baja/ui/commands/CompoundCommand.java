// Stand-in for the UI toolkit's compound command (javax.baja.ui.commands.CompoundCommand): its artifact
// undoes a list of artifacts in reverse order and redoes them in order.
package javax.baja.ui.commands;

import javax.baja.ui.CommandArtifact;

public class CompoundCommand
{
  public static class Artifact implements CommandArtifact
  {
    public Artifact(CommandArtifact[] artifacts) { this.artifacts = artifacts.clone(); }

    public void undo() throws Exception
    {
      for (int i = artifacts.length - 1; i >= 0; --i) if (artifacts[i] != null) artifacts[i].undo();
    }

    public void redo() throws Exception
    {
      for (CommandArtifact a : artifacts) if (a != null) a.redo();
    }

    final CommandArtifact[] artifacts;
  }
}
