package com.tridium.ccn.point;

import com.tridium.ccn.components.BCcnPointEntry;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * CCN proxy of a point the station does not force: it reads like an input proxy, and its
 * writable points offer set, not override or auto.
 */
public class BCcnNonForcableProxy extends BCcnInputProxy
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnNonForcableProxy.class);

  public BCcnNonForcableProxy() { }

  public BCcnNonForcableProxy(BCcnPointEntry entry)
  {
    super(entry);
  }
}
