package com.tridium.nSnmp.export;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISnmpExportFolder is a folder of SNMP exports: it owns a branch of
 * the station's MIB, the object identifier whose last arc is its index.
 */
public interface BISnmpExportFolder
  extends BInterface
{
  String getObjectIdentifier();

  Type TYPE = Sys.loadType(BISnmpExportFolder.class);
}
