/*
 * Alarm device extension that accepts only BR2AlarmImport children and runs discovery against the
 * client's lobby.
 */
package com.tridium.obix.driver.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Alarm device extension whose children are BR2AlarmImport components.
 */
public class BR2AlarmDeviceExt extends BObixAlarmDeviceExt
{
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BR2AlarmDeviceExt.class);

  @Override
  public BOrd doSubmitAlarmDiscoveryJob(Context cx)
  {
    // The discovery uri is the client's "lobby" string plus "/config/services". A lobby of /obix
    // gives /obix/config/services.
    String lobby = ((BString)(getObixClient().get("lobby"))).getString();
    BString uri = BString.make(lobby + "/config/services");
    return new BObixAlarmDiscoveryJob(this, uri).submit(cx);
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BR2AlarmImport;
  }

  @Override
  public Type getAlarmImportType()
  {
    return BR2AlarmImport.TYPE;
  }




}
