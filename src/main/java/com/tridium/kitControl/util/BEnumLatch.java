package com.tridium.kitControl.util;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumLatch latches an enumeration value.  It has a single Input and
 * a single output.  See BLatch for a description of latching behavior.
 */
public class BEnumLatch extends BLatch
  implements BIStatus, BIEnum
{ 
  /**
   * Slot for the <code>facets</code> property.
   * Control Enum.
   */
  public static final Property facets = newProperty(0, BFacets.makeEnum());

  /**
   * Slot for the <code>out</code> property.
   * Output
   */
  public static final Property out = newProperty(267, new BStatusEnum(), null);
  
  /**
   * Get the out property.
   * Output
   * @see #out
   */
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }
  
  /**
   * Set the out property.
   * Output
   * @see #out
   */
  public void setOut(BStatusEnum v) { set(out, v, null); }
  
  /**
   * Slot for the <code>in</code> property.
   * Enum input value
   */
  public static final Property in = newProperty(8, new BStatusEnum(), null);
  
  /**
   * Get the in property.
   * Enum input value
   * @see #in
   */
  public BStatusEnum getIn() { return (BStatusEnum)get(in); }
  
  /**
   * Set the in property.
   * Enum input value
   * @see #in
   */
  public void setIn(BStatusEnum v) { set(in, v, null); }

//////////////////////////////////////////////////////////////////
// BLatch interface
//////////////////////////////////////////////////////////////////    
  
  public Type getType() { return TYPE; }
  /**
   * Type registration for this class; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BEnumLatch.class);

  /**
   * The latch passes back the value it captured. The cast fails if that value is not a
   * BStatusEnum.
   */
  public final void setOutStatusValue(BStatusValue val)
  { 
    setOut( (BStatusEnum)val );
  }

  /**
   * Returns a copy, so the latched value does not follow later changes to the live in property.
   */
  public final BStatusValue getInStatusValue()
  { 
    return (BStatusValue)getIn().newCopy();
  }

//////////////////////////////////////////////////////////////////
// Convenience
//////////////////////////////////////////////////////////////////  

  /**
   * Convenience to <code>getOut().toString()</code>.
   */
  public String toString(Context cx) { return getOut().toString(cx); }

  /**
   * Convenience to <code>getOut().getStatus()</code>.
   */
  public BStatus getStatus() { return getOut().getStatus(); }
  
  /**
   * Reports the latched output's enum, not the current input's.
   */
  public final BEnum getEnum() { return getOut().getEnum(); }
  
  /**
   * The enum range is taken from this object's facets, not from the output value.
   */
  public final BFacets getEnumFacets() { return getFacets(); }

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////  

  /**
   * @return a <i>enumPoint.png</i> icon.
   */
  public BIcon getIcon() { return icon; } private static final BIcon icon = BIcon.std("control/enumPoint.png");
  
}
