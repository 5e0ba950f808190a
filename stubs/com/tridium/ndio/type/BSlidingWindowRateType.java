// Stand-in for the ndio driver's counter rate calculations (com.tridium.ndio.type): every interval
// the counter's rate is the average counts an interval over the last windows intervals.
package com.tridium.ndio.type;

import java.util.ArrayDeque;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSlidingWindowRateType extends BFixedWindowRateType
{
  public static final Property windows = newProperty(0, 5, null);
  public int getWindows() { return getInt(windows); }
  public void setWindows(int v) { setInt(windows, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlidingWindowRateType.class);

  public void resetRate() { totals.clear(); }

  public BStatusNumeric calculateRate(long total)
  {
    if (!totals.isEmpty() && total < totals.peekLast()) totals.clear();
    totals.addLast(total);
    while (totals.size() > getWindows() + 1) totals.removeFirst();
    if (totals.size() < 2) return null;
    return new BStatusNumeric((double)(total - totals.peekFirst()) / (totals.size() - 1) * getScale());
  }

  private final ArrayDeque<Long> totals = new ArrayDeque<>();
}
