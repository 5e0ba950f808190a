// Stand-in for the UI toolkit's undo record (javax.baja.ui.CommandArtifact).
package javax.baja.ui;

public interface CommandArtifact
{
  void undo() throws Exception;
  void redo() throws Exception;
}
