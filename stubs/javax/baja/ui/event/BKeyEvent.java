// Stand-in for the UI toolkit's key event (javax.baja.ui.event.BKeyEvent).
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BKeyEvent extends BInputEvent
{
  public static final int KEY_PRESSED = 401, KEY_RELEASED = 402, KEY_TYPED = 400;
  public static final int VK_ENTER = 10, VK_ESCAPE = 27, VK_DELETE = 127, VK_UP = 38, VK_DOWN = 40,
    VK_LEFT = 37, VK_RIGHT = 39, VK_TAB = 9, VK_F2 = 113, VK_SPACE = 32, VK_BACK_SPACE = 8;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKeyEvent.class);

  public BKeyEvent() {}
  public BKeyEvent(int id, BWidget source, int modifiers, int keyCode, char keyChar)
  {
    super(id, source, modifiers);
    this.keyCode = keyCode; this.keyChar = keyChar;
  }

  public int getKeyCode() { return keyCode; }
  public char getKeyChar() { return keyChar; }

  private int keyCode;
  private char keyChar;
}
