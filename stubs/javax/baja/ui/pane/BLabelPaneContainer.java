// Stand-in for the UI toolkit's label pane container (javax.baja.ui.pane.BLabelPaneContainer): a pane
// whose children are label panes (a label over its content), shown one at a time by the subclass.
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLabelPaneContainer extends BPane
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabelPaneContainer.class);

  public BLabelPaneContainer() {}
}
