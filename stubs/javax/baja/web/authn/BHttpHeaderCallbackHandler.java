// Stand-in for the station's web framework (javax.baja.web.authn): the base of a scheme's login handler
// for the HELLO header handshake; on success it names the parameters of the Authentication-Info header.
package javax.baja.web.authn;

import java.util.Map;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.web.authn.BHttpCallbackHandler;

public abstract class BHttpHeaderCallbackHandler
  extends BHttpCallbackHandler
{
  public abstract Map<String, String> getAuthInfoParameters();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpHeaderCallbackHandler.class);
}
