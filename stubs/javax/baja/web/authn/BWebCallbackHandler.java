// Stand-in for the station's web framework (javax.baja.web.authn): the base of a scheme's login handler
// for browser logins (form post or Authorization header).
package javax.baja.web.authn;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.web.authn.BHttpCallbackHandler;

public abstract class BWebCallbackHandler
  extends BHttpCallbackHandler
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebCallbackHandler.class);
}
