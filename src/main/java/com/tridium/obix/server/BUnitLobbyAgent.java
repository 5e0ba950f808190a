/*
 * Lobby agent named units that maps a request uri to a unit. It returns this agent's own target
 * wrapped with an encoder for that unit, so the response is encoded as an obix:Unit. It writes
 * nothing into the lobby listing.
 */
package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

public class BUnitLobbyAgent
  extends BComponent
  implements BIObixLobbyAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnitLobbyAgent.class);

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public void encodeLobbyChild(ObixEncoder out, Context cx)
  {

  }

  public String getLobbyName()
  {
    return LOBBY_NAME;
  }

  public OrdTarget resolve(String uri, Context cx)
  {
    // the unit name is the first path segment of the uri
    int i = uri.indexOf('/', 1);
    // Example: /meter/extra gives meter, and /meter with no second slash also gives meter.
    if (i > 0)
      uri = uri.substring(1, i);
    else
      uri = uri.substring(1);
    BUnit u = BUnit.getUnit(uri);

    // This agent's own slot path is resolved against the station to supply the target that carries
    // the unit encoder.
    BOrd o = getSlotPathOrd();
    OrdTarget t = o.resolve(Sys.getStation(), cx);

    return new ObixTarget(t, new BUnitEncoder(u));
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static String LOBBY_NAME = "units";

}
