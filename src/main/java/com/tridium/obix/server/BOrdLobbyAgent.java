/*
 * Lobby agent named ord that turns the rest of a request uri into an ord and resolves it with no
 * base object. Any ord the station can resolve is reachable this way, and the agent writes nothing
 * into the lobby listing.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.WrapperException;

import java.net.URLDecoder;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdLobbyAgent resolves /obix/ord[ord] references to any object
 * in the system (even those out of the obix spec).
 */
public class BOrdLobbyAgent
  extends BObject
  implements BIObixLobbyAgent, ObixConstants
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdLobbyAgent.class);

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public void encodeLobbyChild(ObixEncoder out, Context cx)
  {
  }

  public String getLobbyName()
  {
    return "ord";
  }

  public OrdTarget resolve(String uri, Context cx)
  {
    try
    {
      // The uri is URL-decoded first, then its first character (the leading slash) is dropped; for
      // example, /station%3A%7Cslot%3A%2Fa becomes station:|slot:/a.
      uri = URLDecoder.decode(uri, "UTF-8");
      uri = uri.substring(1);
      return BOrd.make(uri).resolve(null, cx);
    }
    catch(Exception x)
    {
      // Any decode, parse or resolve failure, including an empty uri hitting substring(1), is
      // rethrown as an unchecked WrapperException.
      throw new WrapperException(x);
    }
  }

}
