package com.tridium.kitControl;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.ext.BDiscreteTotalizerExt;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BChangeOfStateCountAlarmAlgorithm ...
 *
 */
public class BChangeOfStateCountAlarmAlgorithm extends BDiscreteTotalizerAlarmAlgorithm
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*- ChangeOfStateCount Properties -*/

  /**
   * Slot for the {@code errorLimit} property.
   * Number of state changes during a run allowed before 
   * triggering the alarm
   * @see #getErrorLimit
   * @see #setErrorLimit
   */
  public static final Property errorLimit = newProperty(0, 0, null);

  /**
   * Get the {@code errorLimit} property.
   * Number of state changes during a run allowed before 
   * triggering the alarm
   * @see #errorLimit
   */
  public int getErrorLimit() { return getInt(errorLimit); }

  /**
   * Set the {@code errorLimit} property.
   * Number of state changes during a run allowed before 
   * triggering the alarm
   * @see #errorLimit
   */
  public void setErrorLimit(int v) { setInt(errorLimit, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChangeOfStateCountAlarmAlgorithm.class);

////////////////////////////////////////////////////////////////
// Propertites
////////////////////////////////////////////////////////////////

  /**
   * Re-executes the parent point when the error limit changes while running.
   */
  public void changed(Property property, Context context)
  {
    // An errorLimit change while running re-executes the point so the new limit is evaluated at
    // once. Every other change, and any change while not running, goes to the superclass.
    if (isRunning() && property.equals(errorLimit))
    {
      // The cast assumes the parent point is a boolean point. A point of any other kind throws
      // ClassCastException here.
      BBooleanPoint point = (BBooleanPoint)getParentPoint();
      if (point != null)
        point.execute();
    }
    else
    {
      super.changed(property, context);
    }
  }
  
////////////////////////////////////////////////////////////////
// BDiscreteTotalizerAlarmAlgorithm
////////////////////////////////////////////////////////////////
  
  @Override
  protected boolean isNormal(BDiscreteTotalizerExt totalExt)
  {
    // The point stays normal only while the count is strictly below the limit, so with a limit of
    // 5 the fifth change of state raises the alarm, and a limit of 0 is never normal.
    return getErrorLimit() > totalExt.getChangeOfStateCount();
  }
  
  @Override
  protected String getAlarmPresentValueString(BDiscreteTotalizerExt totalizerExt) 
  {
    // The present value in the alarm text is the raw change-of-state count.
    return Integer.toString(totalizerExt.getChangeOfStateCount());
  }
  
  @Override
  protected String getAlarmErrorLimitString() 
  {
    // The limit is shown as a plain integer so it reads in the same units as the present value.
    return Integer.toString(getErrorLimit());
  }
}
