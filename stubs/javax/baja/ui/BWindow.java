// Stand-in for the UI toolkit's top level window (javax.baja.ui.BWindow): no native window opens.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWindow extends BWidgetShell
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindow.class);

  public BWindow() {}
  public BWindow(BWidget content) { setContent(content); }
  public BWindow(BWindow owner, BWidget content) { setContent(content); }

  public void open() { opened = true; }
  @Override public void close() { opened = false; }
  public boolean isOpen() { return opened; }
  public void pack() {}
  public void setScreenBounds(double x, double y, double w, double h) { setBounds(x, y, w, h); }

  private boolean opened;
}
