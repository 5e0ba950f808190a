// Stand-in for the UI toolkit's px layer status (javax.baja.ui.px.BLayerStatus): a layer's widgets are
// shown and editable (normal), shown but locked, or hidden (invisible).
package javax.baja.ui.px;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLayerStatus extends BFrozenEnum
{
  public static final BLayerStatus normal = new BLayerStatus(0);
  public static final BLayerStatus locked = new BLayerStatus(1);
  public static final BLayerStatus invisible = new BLayerStatus(2);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLayerStatus.class);

  private BLayerStatus(int ordinal) { super(ordinal); }
}
