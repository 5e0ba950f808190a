package com.tridium.nrio.types;

import java.util.ArrayDeque;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSlidingWindowRateType computes, every interval, the average counts an interval over the last
 * few intervals (windows), times the scale.
 */
@NiagaraType
public class BSlidingWindowRateType
  extends BFixedWindowRateType
{
  public static final Property windows = newProperty(0, 5, BFacets.make(BFacets.MIN, 1));
  public int getWindows() { return getInt(windows); }
  public void setWindows(int v) { setInt(windows, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlidingWindowRateType.class);

  public void resetRate()
  {
    totals.clear();
  }

  /**
   * The counts over the windows seen (up to windows of them) divided by their number; null until
   * two totals are known.
   */
  public BStatusNumeric calculateRate(long total)
  {
    if (!totals.isEmpty() && total < totals.peekLast()) totals.clear();
    totals.addLast(total);
    while (totals.size() > getWindows() + 1) totals.removeFirst();
    if (totals.size() < 2) return null;
    double perWindow = (double)(total - totals.peekFirst()) / (totals.size() - 1);
    return new BStatusNumeric(perWindow * getScale());
  }

  private final ArrayDeque<Long> totals = new ArrayDeque<>();
}
