// Stand-in for the UI toolkit's mouse cursor choice (javax.baja.ui.MouseCursor).
package javax.baja.ui;

public final class MouseCursor
{
  public static final MouseCursor normal = new MouseCursor("normal");
  public static final MouseCursor hand = new MouseCursor("hand");
  public static final MouseCursor dropper = new MouseCursor("dropper");
  public static final MouseCursor wait = new MouseCursor("wait");

  private MouseCursor(String name) { this.name = name; }
  @Override public String toString() { return name; }
  private final String name;
}
