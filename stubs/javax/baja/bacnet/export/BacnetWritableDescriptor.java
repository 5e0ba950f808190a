// Stand-in for the BACnet driver's writable descriptor: an export whose levels managers may write (javax.baja.bacnet.export).
package javax.baja.bacnet.export;

public interface BacnetWritableDescriptor
{
  String getBacnetWritable();
}

