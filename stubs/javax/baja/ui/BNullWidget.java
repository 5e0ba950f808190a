// Stand-in for the UI toolkit's empty widget (javax.baja.ui.BNullWidget).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNullWidget extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullWidget.class);

  public BNullWidget() {}
  @Override public boolean isVisible() { return false; }
}
