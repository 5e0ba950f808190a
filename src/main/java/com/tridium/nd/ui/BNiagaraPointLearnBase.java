/*
 * A navigation container node whose display name, ord and icon are fixed when it is built and then
 * reported to the nav tree. The constructor is package-private, so only classes in this package
 * can create one. Only the display name has a fallback; the ord and icon are returned exactly as
 * given.
 */
package com.tridium.nd.ui;

import javax.baja.naming.BOrd;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraPointLearnBase
  extends BNavContainer
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraPointLearnBase.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  BNiagaraPointLearnBase(String name, String navDisplayName, BOrd navOrd, BIcon icon)
  {
    super(name);
    this.navDisplayName = navDisplayName;
    this.navOrd = navOrd;
    this.icon = icon;
  }

////////////////////////////////////////////////////////////////
// Nav Stuff
////////////////////////////////////////////////////////////////

  public String getNavDisplayName(Context cx)
  {
    // A null name passed to the constructor means the display name derived by the superclass is
    // shown instead.
    if (navDisplayName != null) return navDisplayName;
    return super.getNavDisplayName(cx);
  }

  public BOrd getNavOrd() { return navOrd; }

  /**
   * There is no fallback here, so a null icon given to the constructor is returned as null.
   */
  public BIcon getNavIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  String navDisplayName;
  BIcon icon;
  BOrd navOrd;
}
