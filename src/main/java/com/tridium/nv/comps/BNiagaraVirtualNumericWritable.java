/*
 * Gives a numeric virtual point the writable-point view of its priority inputs, mapping each
 * priority level to the matching in property through the inherited helpers.
 */
package com.tridium.nv.comps;

import javax.baja.control.BIWritablePoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a writable numeric control point.
 */
public class BNiagaraVirtualNumericWritable extends BNiagaraVirtualNumericPoint implements BIWritablePoint
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualNumericWritable.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public BPriorityLevel getActiveLevel()
  {
    // The level comes from the out status's activeLevel entry, or 17 when that entry is absent.
    return getStatusActiveLevel();
  }

  public Property getInProperty(BPriorityLevel level)
  {
    // Ordinal 3, for example, selects "in3"; ordinals outside 1 to 16 throw
    // IllegalArgumentException.
    return getLevel(level.getOrdinal()).getPropertyInParent();
  }

  public BStatusValue getInStatusValue(BPriorityLevel level)
  {
    return getLevel(level.getOrdinal());
  }
}
