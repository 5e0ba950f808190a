// Stand-in for the station's sign-in framework (com.tridium.authn): the station's default password
// scheme, "DigestScheme".
package com.tridium.authn;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDigestAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
  public String getSchemeName() { return "DigestScheme"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDigestAuthenticationScheme.class);
}
