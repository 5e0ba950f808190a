/*
 * Keyboard controller for the Andover console editor. It sends each typed character to the owning
 * console instead of editing text locally, and it scrolls the console to its end when the editor
 * gains focus.
 */
package com.tridium.andoverAC256.ui;

import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.text.TextController;

public class AndoverTextController
  extends TextController
{
  static final char BACKSPACE = '\010';
  static final char TAB = '\t';
  static final char NEWLINE = '\n';
  static final char ESCAPE = '\033';
  static final char DELETE = '\177';

  public AndoverTextController(BAndoverConsole manager)
  {
    this.manager = manager;
  }

  public void focusGained(BFocusEvent event)
  {
    super.focusGained(event);
    manager.scrollToEnd();
  }

  /**
   * Handles key-typed events.
   */
  public void keyTyped(BKeyEvent event)
  {
    char key = event.getKeyChar();

    // Alt chords return unconsumed so default handling still sees them. Every other key is
    // consumed and sent as a one-character string.
    if (event.isAltDown()) return;
    event.consume();
    String text = String.valueOf(key);
    manager.exec(text);
  }

  BAndoverConsole manager;
}
