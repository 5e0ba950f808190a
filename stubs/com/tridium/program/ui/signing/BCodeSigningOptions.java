// Stand-in for the program module's code signing options (com.tridium.program.ui.signing): the
// workbench user's choice of the certificate that signs compiled program code and of the time
// stamping server. The stand-in workbench holds no code-signing certificate, so none is chosen.
package com.tridium.program.ui.signing;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCodeSigningOptions
  extends BObject
{
  public static BCodeSigningOptions make() { return new BCodeSigningOptions(); }

  /** The alias of the signing certificate; empty: code is not signed. */
  public String getSigningCert() { return ""; }

  /** The time stamping server's URL; empty: none. */
  public String getTsaUrl() { return ""; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCodeSigningOptions.class);
}
