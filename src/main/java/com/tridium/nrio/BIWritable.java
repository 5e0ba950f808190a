/*
 * Declares the contract for Baja components that accept a status value through writeData, and
 * registers the interface through Sys.loadType as TYPE.
 */
package com.tridium.nrio;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIWritable extends BInterface
{
  void writeData(BStatusValue statusValue);
  
  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIWritable.class);
}
