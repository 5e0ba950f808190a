// Stand-in for the station's web framework (com.tridium.web.authn): the browser login handler of the
// schemes whose users log in with a user name and password (Basic header or form post), as the
// password schemes' handler reads them.
package com.tridium.web.authn;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWebUsernamePasswordCallbackHandler
  extends BPasswordCallbackHandler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebUsernamePasswordCallbackHandler.class);
}
