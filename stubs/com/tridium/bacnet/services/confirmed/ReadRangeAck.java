// Stand-in for the BACnet driver's ReadRange acknowledgment: the items read and whether more follow (com.tridium.bacnet.services.confirmed).
package com.tridium.bacnet.services.confirmed;

import java.util.Arrays;

import javax.baja.bacnet.io.RangeData;

public class ReadRangeAck implements RangeData
{
  public ReadRangeAck(long firstSequenceNumber, byte[] itemData, boolean moreItems)
  {
    this.first = firstSequenceNumber;
    this.items = itemData;
    this.more = moreItems;
  }

  public byte[] getItemData() { return items; }
  public long getFirstSequenceNumber() { return first; }
  public boolean isMoreItems() { return more; }
  public boolean includesLastItem() { return !more; }

  public boolean equals(Object o)
  {
    return o instanceof ReadRangeAck && ((ReadRangeAck)o).first == first && Arrays.equals(((ReadRangeAck)o).items, items);
  }
  public int hashCode() { return Arrays.hashCode(items) + (int)first; }
  public String toString() { return "ReadRangeAck first " + first + ", " + items.length + " bytes" + (more ? ", more" : ""); }

  private final long first;
  private final byte[] items;
  private final boolean more;
}

