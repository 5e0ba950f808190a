// Stand-in for the UI toolkit's frame window (javax.baja.ui.BFrame).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFrame extends BWindow
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrame.class);

  public BFrame() {}
  public BFrame(String title) { setTitle(title); }
  public BFrame(BWidget content) { super(content); }
}
