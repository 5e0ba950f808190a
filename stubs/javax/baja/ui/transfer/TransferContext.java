// Stand-in for the UI toolkit's transfer context (javax.baja.ui.transfer.TransferContext): a drop or
// paste with its envelope and position.
package javax.baja.ui.transfer;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;

public class TransferContext implements Context
{
  public TransferContext(BWidget widget, TransferEnvelope envelope, int action, double x, double y)
  {
    this.widget = widget; this.envelope = envelope; this.action = action; this.x = x; this.y = y;
  }

  public TransferContext(javax.baja.sys.Context cx, int action, TransferEnvelope envelope)
  {
    this(null, envelope, action, 0, 0);
    this.context = cx;
  }

  public javax.baja.sys.Context getContext() { return context; }
  public BWidget getWidget() { return widget; }
  public TransferEnvelope getEnvelope() { return envelope; }
  public int getAction() { return action; }
  public boolean isCopy() { return action == TransferConst.ACTION_COPY; }
  public boolean isMove() { return action == TransferConst.ACTION_MOVE; }
  public double getX() { return x; }
  public double getY() { return y; }
  public BFacets getFacets() { return BFacets.NULL; }

  private final BWidget widget;
  private final TransferEnvelope envelope;
  private final int action;
  private final double x, y;
  private javax.baja.sys.Context context;
}
