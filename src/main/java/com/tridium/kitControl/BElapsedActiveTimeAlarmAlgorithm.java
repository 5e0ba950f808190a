/*
 * Alarm algorithm that compares a discrete totalizer's accumulated active time against a
 * configurable time limit. isNormal reports normal only while the limit exceeds the elapsed active
 * time, and the two string methods render both values through a shared context whose facets hide
 * date and milliseconds. Editing the limit while running re-executes the parent boolean point, so
 * the check runs again against the new limit.
 */
package com.tridium.kitControl;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.ext.BDiscreteTotalizerExt;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BElapsedActiveTimeAlarmAlgorithm ...
 *
 */
public class BElapsedActiveTimeAlarmAlgorithm extends 
                                              BDiscreteTotalizerAlarmAlgorithm
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ ElapsedActiveTime Propertites +*/

  /**
   * Slot for the {@code errorLimit} property.
   * Elapsed active time allowed before triggering the alarm.
   * @see #getErrorLimit
   * @see #setErrorLimit
   */
  public static final Property errorLimit = 
    newProperty(0, BRelTime.make(0L), null);

  /**
   * Get the {@code errorLimit} property.
   * Elapsed active time allowed before triggering the alarm.
   * @see #errorLimit
   */
  public BRelTime getErrorLimit() 
  { 
    return (BRelTime)get(errorLimit); 
  }

  /**
   * Set the {@code errorLimit} property.
   * Elapsed active time allowed before triggering the alarm.
   * @see #errorLimit
   */
  public void setErrorLimit(BRelTime v) 
  { 
    set(errorLimit, v, null); 
  }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BElapsedActiveTimeAlarmAlgorithm.class);
  
/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  /**
   * Callback when a property changes
   */
  public void changed(Property property, Context context)
  {
    // Only limit edits made while running act here; any other change, running or not, is ignored
    // without calling super.changed.
    if (isRunning()) 
    {
      if (property.equals(errorLimit))
      {
        // The cast requires the parent point to be a boolean point; with no parent the re-execute
        // is skipped.
        BBooleanPoint point = (BBooleanPoint)getParentPoint();
        if (point != null)
          point.execute();
      }
    } 
  }

  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // Gives the limit field the same date- and millisecond-hiding facets used when formatting.
    if (slot.equals(errorLimit))
      return timeFacet;
    else
      return super.getSlotFacets(slot);
  }

////////////////////////////////////////////////////////////////
// BDiscreteTotalizerAlarmAlgorithm
////////////////////////////////////////////////////////////////

  @Override
  protected boolean isNormal(BDiscreteTotalizerExt totalExt)
  {
    // Strict comparison: with a 60000 ms limit, 59999 ms elapsed is normal but 60000 ms raises the
    // alarm, and the default zero limit is never normal.
    return getErrorLimit().getMillis() >
           totalExt.getElapsedActiveTime().getMillis();
  }

  @Override
  protected String getAlarmPresentValueString(BDiscreteTotalizerExt totalizerExt) 
  {
    return totalizerExt.getElapsedActiveTime().toString(timeContext);
  }
  
  @Override
  protected String getAlarmErrorLimitString() 
  {
    return getErrorLimit().toString(timeContext);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////


  private static BFacets timeFacet =
    BFacets.make("showDate", BBoolean.make(false),
                 "showMilliseconds", BBoolean.make(false));

  /**
   * Wraps the facets in a context so both formatted times follow them.
   */
  private static Context timeContext = 
    new BasicContext(new BasicContext(), timeFacet);
}
