/*
 * Abstract component that a counter input proxy extension holds to turn counts into a rate.
 * Subclasses supply resetRate and calculateRate(long time), which returns a status numeric, and
 * may override the empty initType and cleanupType hooks. isParentLegal admits only
 * BNrioCounterInputProxyExt parents, which lets getCounterProxy cast its parent. A scale property,
 * defaulting to 1.0 with five-digit display precision, is stored for subclasses.
 */
package com.tridium.nrio.types;

import com.tridium.nrio.points.BNrioCounterInputProxyExt;

import javax.baja.log.Log;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base type for the rate calculations of a counter input proxy extension.
 */
public abstract class BAbstractRateType
  extends BComponent
{

  public float getScale()                { return getFloat(scale); }
  public void setScale(float v)          { setFloat(scale, v, null); }
  /** Slot for the {@code scale} property. */
  public static final Property scale = newProperty(0, 1.0F,BFacets.make("precision", BInteger.make(5)));

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractRateType.class);

  public boolean isParentLegal(BComponent c)
  {
    // Both the inherited check and the parent type must pass, so placing this under any other
    // component is refused.
    return (super.isParentLegal(c) && (c instanceof BNrioCounterInputProxyExt));
  }

  public BNrioCounterInputProxyExt getCounterProxy()
  {
    // The cast depends on isParentLegal having allowed only counter proxy extensions as parent.
    return (BNrioCounterInputProxyExt) getParent();
  }

//////////////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////////////

  public void initType()
  {
  }

  public void cleanupType()
  {
  }

  // OVERRIDE TO SPECIFY THE CLEAR RATE FUNCTIONALITY
  public abstract void resetRate();

  // OVERRIDE TO SPECIFY THE CALCULATE RATE FUNCTIONALITY
  public abstract BStatusNumeric calculateRate(long time);

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

  protected static final Log log = Log.getLog("gpIo");
}
