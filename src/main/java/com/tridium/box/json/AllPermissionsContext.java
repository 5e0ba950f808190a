package com.tridium.box.json;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * AllPermissionsContext is used allow full access to the Box wrappers
 * regardless of user permissions.
 *
 */
public final class AllPermissionsContext extends BasicContext
{
  public AllPermissionsContext(Context base)
  {
    super(base);
  }

  /**
   * With no user, permission checks tied to this context are not limited by any user's rights; the
   * base context is passed through for everything else.
   */
  @Override
  public BUser getUser()
  {
    return null;
  }
}
