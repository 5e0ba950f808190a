// Stand-in for the station's sign-in framework (com.tridium.authn): the folder of the authentication
// service that holds its schemes.
package com.tridium.authn;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAuthenticationSchemeFolder
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationSchemeFolder.class);
}
