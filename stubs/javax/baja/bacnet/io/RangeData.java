// Stand-in for the BACnet driver's range data: the items a ReadRange answered (javax.baja.bacnet.io).
package javax.baja.bacnet.io;

public interface RangeData
{
  byte[] getItemData();
  long getFirstSequenceNumber();
  boolean isMoreItems();
  boolean includesLastItem();
}

