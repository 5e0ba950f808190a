package javax.baja.history;

import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryPointListItem is one entry of a history point list: the ord of a
 * history extension and the colour its line is drawn in.
 */
public class BHistoryPointListItem
  extends BComponent
{
  /** The ord of the history extension whose history the item shows. */
  public static final Property historyExtension = newProperty(0, BOrd.NULL, null);
  public BOrd getHistoryExtension() { return (BOrd)get(historyExtension); }
  public void setHistoryExtension(BOrd v) { set(historyExtension, v, null); }

  /** The colour of the item's line; null until the list gives it its next default colour. */
  public static final Property lineColor = newProperty(0, BColor.NULL, null);
  public BColor getLineColor() { return (BColor)get(lineColor); }
  public void setLineColor(BColor v) { set(lineColor, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryPointListItem.class);
}
