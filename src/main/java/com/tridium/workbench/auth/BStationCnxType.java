package com.tridium.workbench.auth;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The kind of connection that opens a station session: the connection handlers
 * (BCnxHandler) that open stations are agents on this type.
 */
public final class BStationCnxType
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationCnxType.class);
}
