// Stand-in for the station's fox protocol sign-in (com.tridium.fox.authn): the station-side fox login
// handler of user name and password schemes. The stand-in has no fox server, so it holds no exchange.
package com.tridium.fox.authn;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxUsernamePasswordCallbackHandler
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxUsernamePasswordCallbackHandler.class);
}
