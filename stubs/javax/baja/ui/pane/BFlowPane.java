// Stand-in for the UI toolkit's flow pane (javax.baja.ui.pane.BFlowPane).
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;

public class BFlowPane extends BPane
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFlowPane.class);

  public BFlowPane() {}
  public BFlowPane(BHalign h) {}
  public BFlowPane(BHalign h, double hgap, double vgap) {}
  public void setHalign(BHalign h) {}

  /** How the flowed children are aligned. */
  public void setAlign(javax.baja.ui.enums.BHalign align) { this.align = align; }
  private javax.baja.ui.enums.BHalign align;
}
