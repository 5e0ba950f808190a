// Stand-in for the UI toolkit's undo manager (javax.baja.ui.UndoManager): a stack of artifacts.
package javax.baja.ui;

import java.util.ArrayDeque;
import java.util.Deque;

public class UndoManager
{
  public void add(Command cmd, CommandArtifact artifact) { undo.push(artifact); redo.clear(); }
  public boolean canUndo() { return !undo.isEmpty(); }
  public boolean canRedo() { return !redo.isEmpty(); }
  public void undo() throws Exception { if (canUndo()) { CommandArtifact a = undo.pop(); a.undo(); redo.push(a); } }
  public void redo() throws Exception { if (canRedo()) { CommandArtifact a = redo.pop(); a.redo(); undo.push(a); } }
  public void clear() { undo.clear(); redo.clear(); }

  private final Deque<CommandArtifact> undo = new ArrayDeque<>();
  private final Deque<CommandArtifact> redo = new ArrayDeque<>();
}
