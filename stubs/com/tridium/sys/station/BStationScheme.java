// Stand-in for the framework's station runtime (com.tridium.sys.station): the "station" ord scheme,
// which the stand-in ord resolves itself; only its id is used here.
package com.tridium.sys.station;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationScheme
  extends BObject
{
  public static final BStationScheme INSTANCE = new BStationScheme();

  public String getId() { return "station"; }

  /** The station query of the body. */
  public javax.baja.naming.OrdQuery parse(String body) { return new javax.baja.naming.BasicQuery(getId(), body) {}; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationScheme.class);
}
