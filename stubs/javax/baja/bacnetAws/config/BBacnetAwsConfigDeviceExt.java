// Stand-in for the BACnet driver's advanced workstation's config extension: objects may be created and deleted from it (javax.baja.bacnetAws.config).
package javax.baja.bacnetAws.config;

import javax.baja.bacnet.config.BBacnetConfigDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetAwsConfigDeviceExt extends BBacnetConfigDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetAwsConfigDeviceExt.class);
}

