// Stand-in for the station's web framework (com.tridium.web.authn): the plain user name and password
// login form of the login page.
package com.tridium.web.authn;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BILoginHTMLForm;

public class BBasicLoginHTMLForm
  extends BObject
  implements BILoginHTMLForm
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicLoginHTMLForm.class);
}
