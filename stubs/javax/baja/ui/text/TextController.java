// Stand-in for the UI toolkit's text controller (javax.baja.ui.text.TextController): the input
// hooks of a text editor; acceptText is asked before typed text replaces the editor's text.
package javax.baja.ui.text;

import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;

public class TextController
{
  public BTextEditor getEditor() { return editor; }
  void setEditor(BTextEditor e) { editor = e; }

  public void focusGained(BFocusEvent event) {}
  public void focusLost(BFocusEvent event) {}
  public void keyPressed(BKeyEvent event) {}
  public void keyTyped(BKeyEvent event) {}

  /** Whether the text that an edit would leave in the editor may stand. */
  public boolean acceptText(String text) { return true; }

  private BTextEditor editor;
}
