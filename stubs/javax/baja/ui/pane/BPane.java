// Stand-in for the UI toolkit's pane base (javax.baja.ui.pane.BPane): a widget that lays out children.
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BPane extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPane.class);

  public BPane() {}

  @Override public String describe() { return getType().getTypeName(); }
}
