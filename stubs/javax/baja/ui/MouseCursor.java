// Stand-in for the UI toolkit's mouse cursor choice (javax.baja.ui.MouseCursor).
package javax.baja.ui;

public final class MouseCursor
{
  public static final MouseCursor normal = new MouseCursor("normal");
  public static final MouseCursor hand = new MouseCursor("hand");
  public static final MouseCursor dropper = new MouseCursor("dropper");
  public static final MouseCursor wait = new MouseCursor("wait");
  public static final MouseCursor move = new MouseCursor("move");
  public static final MouseCursor magnify = new MouseCursor("magnify");
  public static final MouseCursor crosshair = new MouseCursor("crosshair");
  public static final MouseCursor grabHand = new MouseCursor("grabHand");
  public static final MouseCursor linkRight = new MouseCursor("linkRight");
  public static final MouseCursor linkLeft = new MouseCursor("linkLeft");
  public static final MouseCursor doNotEnter = new MouseCursor("doNotEnter");
  public static final MouseCursor nResize = new MouseCursor("nResize");
  public static final MouseCursor neResize = new MouseCursor("neResize");
  public static final MouseCursor eResize = new MouseCursor("eResize");
  public static final MouseCursor seResize = new MouseCursor("seResize");
  public static final MouseCursor sResize = new MouseCursor("sResize");
  public static final MouseCursor swResize = new MouseCursor("swResize");
  public static final MouseCursor wResize = new MouseCursor("wResize");
  public static final MouseCursor nwResize = new MouseCursor("nwResize");

  private MouseCursor(String name) { this.name = name; }
  @Override public String toString() { return name; }
  private final String name;
}
