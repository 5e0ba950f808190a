// Stand-in for the BACnet driver's trend log event: what a log recorded besides values (a status change or a buffer purge) (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTrendEvent extends BStruct
{
  public static final Property choice = newProperty(0, 0, null);
  public int getChoice() { return getInt(choice); }
  public void setChoice(int v) { setInt(choice, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendEvent.class);
}

