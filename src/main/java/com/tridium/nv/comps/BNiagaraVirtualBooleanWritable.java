package com.tridium.nv.comps;

import javax.baja.control.BIWritablePoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a writable Boolean control point.
 */
public class BNiagaraVirtualBooleanWritable extends BNiagaraVirtualBooleanPoint implements BIWritablePoint 
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualBooleanWritable.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  /**
   * Return the current active level from status active level.
   */
  public BPriorityLevel getActiveLevel()
  {
    return getStatusActiveLevel();
  }

  public Property getInProperty(BPriorityLevel level)
  {
    // Throws IllegalArgumentException for ordinals outside 1..17, and NullPointerException if the
    // level's slot value is null.
    return getLevel(level.getOrdinal()).getPropertyInParent();
  }

  public BStatusValue getInStatusValue(BPriorityLevel level)
  {
    // The ordinal is passed straight to getLevel, so ordinals 1 through 16 map to the in1..in16
    // slots and 17 to the fallback slot.
    return getLevel(level.getOrdinal());
  }
  
}
