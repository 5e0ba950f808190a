// Stand-in for the BACnet driver's file object of a device: its content read whole with AtomicReadFile (javax.baja.bacnet.config).
package javax.baja.bacnet.config;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetFile extends javax.baja.bacnet.BBacnetObject
{
  public static byte[] readFile(BBacnetDevice device, BBacnetObjectIdentifier fileId) throws Exception
  {
    return device.bacnetNetwork().getClient().atomicReadFile(device.getAddress(), fileId);
  }

  public static void writeFile(BBacnetDevice device, BBacnetObjectIdentifier fileId, byte[] content) throws Exception
  {
    device.bacnetNetwork().getClient().atomicWriteFile(device.getAddress(), fileId, content);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetFile.class);
}

