// Stand-in for the ndio driver's counter rate calculations (com.tridium.ndio.type): the rate
// calculation of a counter input; it turns the counter's total into a rate, times its scale.
package com.tridium.ndio.type;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractRateType extends BComponent
{
  public static final Property scale = newProperty(0, 1.0F, null);
  public float getScale() { return getFloat(scale); }
  public void setScale(float v) { setFloat(scale, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractRateType.class);

  /** Starts what the calculation needs (a timer). */
  public void initType() {}

  public void cleanupType() {}

  /** Forgets the totals seen so far. */
  public abstract void resetRate();

  /** The rate for the counter's total now; null when none can be given yet. */
  public abstract BStatusNumeric calculateRate(long total);
}
