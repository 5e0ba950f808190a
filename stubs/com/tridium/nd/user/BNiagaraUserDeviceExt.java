// Stand-in for the station network's user synchronization (com.tridium.nd.user, a package the tree
// does not hold): the users part of a remote station proxy; sync in/out of users is not done here.
package com.tridium.nd.user;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraUserDeviceExt
  extends BDeviceExt
{
  public static final Property syncInEnabled = newProperty(0, false, null);

  public static final Action sync = newAction(0, null);
  public void doSync() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraUserDeviceExt.class);
}
