// Stand-in for the authentication module's callback handler base (com.tridium.authn.BCallbackHandler):
// a type-registered JAAS callback handler that an authentication scheme hands the callbacks of a login to.
package com.tridium.authn;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.CallbackHandler;

public abstract class BCallbackHandler
  extends BObject
  implements CallbackHandler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCallbackHandler.class);
}
