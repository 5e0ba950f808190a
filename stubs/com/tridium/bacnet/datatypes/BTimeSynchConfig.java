// Stand-in for the BACnet driver's time synchronization request: UTC or local time (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTimeSynchConfig extends BRequestConfig
{
  public static final Property utc = newProperty(0, false, null);
  public boolean getUtc() { return getBoolean(utc); }
  public void setUtc(boolean v) { setBoolean(utc, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSynchConfig.class);
}

