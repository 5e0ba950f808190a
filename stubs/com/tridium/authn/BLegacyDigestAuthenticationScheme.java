// Stand-in for the station's sign-in framework (com.tridium.authn): the older digest scheme that only
// a platform daemon's login (an Authenticator) still takes.
package com.tridium.authn;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLegacyDigestAuthenticationScheme
  extends BDigestAuthenticationScheme
{
  public String getSchemeName() { return "LegacyDigestScheme"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLegacyDigestAuthenticationScheme.class);
}
