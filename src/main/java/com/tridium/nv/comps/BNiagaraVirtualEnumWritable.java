package com.tridium.nv.comps;

import javax.baja.control.BIWritablePoint;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a writable enum control point.
 */
public class BNiagaraVirtualEnumWritable extends BNiagaraVirtualEnumPoint implements BIWritablePoint
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualEnumWritable.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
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
    // Ordinals 1 through 16 resolve to in1..in16 and the fallback level 17 to fallback.
    return getLevel(level.getOrdinal());
  }

}
