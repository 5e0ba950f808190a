// Stand-in for the UI toolkit's scroll bar (javax.baja.ui.BScrollBar): keeps its position.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BScrollBar extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollBar.class);

  public int getPosition() { return (int)Math.round(position); }
  public void setPosition(double p) { position = p; }

  private double position;
}
