/*
 * Agent interface with one operation, mapFrom, which takes a BObject component; TYPE registers the
 * interface with the type system.
 */
package com.tridium.orion;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIMappable extends BIAgent
{

  ////////////////////////////////////////////////////////////////
  // Method "mapFrom"
  ////////////////////////////////////////////////////////////////
  
  public void mapFrom(BObject component);

  public static final Type TYPE = Sys.loadType(BIMappable.class);

}
