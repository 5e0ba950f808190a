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
  public static final Property syncOutEnabled = newProperty(0, false, null);
  public static final Property status = newProperty(javax.baja.sys.Flags.READONLY, javax.baja.status.BStatus.ok, null);
  public static final Property faultCause = newProperty(javax.baja.sys.Flags.READONLY, "", null);
  /** How users are synced: "protocol" (by each user's sync prototype). */
  public static final Property syncStrategy = newProperty(0, "protocol", null);
  public static final Property syncRequired = newProperty(javax.baja.sys.Flags.READONLY, false, null);
  public static final Property syncDelay = newProperty(0, javax.baja.sys.BRelTime.makeSeconds(30), null);
  public static final Property syncRetry = newProperty(0, javax.baja.sys.BRelTime.makeMinutes(5), null);
  public static final Property lastSyncAttempt = newProperty(javax.baja.sys.Flags.READONLY, javax.baja.sys.BAbsTime.NULL, null);
  public static final Property lastSyncSuccess = newProperty(javax.baja.sys.Flags.READONLY, javax.baja.sys.BAbsTime.NULL, null);

  public static final Action sync = newAction(0, null);
  public void doSync() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraUserDeviceExt.class);
}
