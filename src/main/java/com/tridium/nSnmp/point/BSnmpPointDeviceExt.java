package com.tridium.nSnmp.point;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BPointFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

import com.tridium.nSnmp.BSnmpDevice;
import com.tridium.nSnmp.BSnmpNetworkObject;
import com.tridium.nSnmp.datatypes.BMibListTable;

/**
 * BSnmpPointDeviceExt holds the proxy points of an SNMP device (or of the
 * network object): points whose SNMP proxy extensions read and write
 * the device's objects.
 */
@NiagaraType
public class BSnmpPointDeviceExt
  extends BPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpPointDeviceExt.class);

  /** Fired with the entries a MIB walk of the device read. */
  public static final Topic mibWalked = newTopic(Flags.SUMMARY, null);

  public void fireMibWalkedEvent(BMibListTable entries)
  {
    fire(mibWalked, entries, null);
  }

  public Type getDeviceType() { return BSnmpDevice.TYPE; }

  public Type getProxyExtType() { return BSnmpProxyExt.TYPE; }

  public Type getPointFolderType() { return BPointFolder.TYPE; }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BSnmpDevice || parent instanceof BSnmpNetworkObject;
  }
}
