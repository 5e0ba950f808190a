package com.tridium.orion;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOrionRoot extends BComponent
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BOrionRoot() {}
  public BOrionRoot(BPermissions permissions)
  {
    this.permissions = permissions;
  }

  public BPermissions getPermissions(Context cx)
  {
    // When no permissions were given to the constructor, the component's normal permission lookup
    // applies.
    if (permissions != null) return permissions;
    return super.getPermissions(cx);
  }

  public Object getHandle() { return getOrdInSpace(); }
  public BOrd getHandleOrd() { return getOrdInSpace(); }
  public BOrd getOrdInSession() { return getOrdInSpace(); }
  public BOrd getOrdInSpace() { return ordInSpace; }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public void setCategoryMask(BCategoryMask catMask, Context cx)
  {
    // Unlike BOrionModule, this forwards the mask in every context, including decoding. Exceptions
    // from the service are ignored so the local mask is still set.
    try
    {
      BOrionService.getService().setCategoryMask(getOrdInSession(), catMask);
    }
    catch (Exception ex) { /* ignore */ }
    super.setCategoryMask(catMask, cx);
  }

  public BIcon getIcon() { return icon; } private static final BIcon icon = BIcon.make("module://orion/rc/orion.png");
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionRoot.class);

  private BPermissions permissions;
  /**
   * Every handle and ord method returns this fixed root ord.
   */
  private BOrd ordInSpace = BOrd.make("orion://");

}
