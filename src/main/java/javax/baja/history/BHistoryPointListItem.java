package javax.baja.history;

import javax.baja.chart.binding.BAxisBound;
import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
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

  /** Whether the item is charted when the live chart opens. */
  public static final Property displayOnStartup = newProperty(0, true, null);
  public boolean getDisplayOnStartup() { return getBoolean(displayOnStartup); }
  public void setDisplayOnStartup(boolean v) { setBoolean(displayOnStartup, v, null); }

  /** How far back from now the chart starts; zero uses the chart's time range. */
  public static final Property startTime = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getStartTime() { return (BRelTime)get(startTime); }
  public void setStartTime(BRelTime v) { set(startTime, v, null); }

  /** How often the live chart samples the point. */
  public static final Property sampleRate = newProperty(0, BSampleRate.DEFAULT, null);
  public BSampleRate getSampleRate() { return (BSampleRate)get(sampleRate); }
  public void setSampleRate(BSampleRate v) { set(sampleRate, v, null); }

  /** The pen of the item's line. */
  public static final Property pen = newProperty(0, BPen.DEFAULT, null);
  public BPen getPen() { return (BPen)get(pen); }
  public void setPen(BPen v) { set(pen, v, null); }

  /** The fixed ends of the item's value axis, or automatic. */
  public static final Property minValueRange = newProperty(0, BAxisBound.DEFAULT, null);
  public BAxisBound getMinValueRange() { return (BAxisBound)get(minValueRange); }
  public void setMinValueRange(BAxisBound v) { set(minValueRange, v, null); }
  public static final Property maxValueRange = newProperty(0, BAxisBound.DEFAULT, null);
  public BAxisBound getMaxValueRange() { return (BAxisBound)get(maxValueRange); }
  public void setMaxValueRange(BAxisBound v) { set(maxValueRange, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryPointListItem.class);
}
