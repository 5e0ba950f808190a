/*
 * Parses a region-name reply describing one region: available buffer size, region number, type
 * with a lock flag, size and name.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

public class PupRegionNameResponse extends PupResponse
  implements AaPupConst
{

  public PupRegionNameResponse(PupReceivedMessage msg)
  {
    super(msg);
    // The initializers for availableBufferSize and regionNumber have already run after super(msg),
    // so an int and a byte are consumed before this type byte is read.
    int typeByte = getIn().read();
    // The low seven bits give the type and the top bit the lock flag; for 0x83 the type is 3 and
    // locked is true.
    regionType = typeByte & 0x7F;
    locked = (typeByte & 0x80) == 0x80;
    regionSize = getIn().readInt();

    // read region name
    int regionNameLength = getIn().read();
    // A zero length means no name follows, so nothing more is read and the name is empty.
    if (regionNameLength == 0)
    {
      regionName = "";
    }
    else
    {
      regionName = getIn().readText();
    }
  }

  public int getRegionNumber()
  {
    return regionNumber;
  }


  public int getRegionType()
  {
    return regionType;
  }


  public boolean isLocked()
  {
    return locked;
  }


  public int getRegionAvailableBufferSize()
  {
    return availableBufferSize;
  }


  public int getRegionSize()
  {
    return regionSize;
  }


  public String getRegionName()
  {
    return regionName;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("PupRegionNameResponse:() from " + getIn().getUnitNumber() + "\n")
      .append("  availableBufferSize:" + availableBufferSize + "\n")
      .append("  region number      :" + regionNumber + "\n")
      .append("  region type        :" + regionType + "\n")
      .append(locked ? "      region locked" : "      region unlocked")
      .append("  region size        :" + regionSize + "\n")
      .append("  region name        :" + regionName + "\n");

    return sb.toString();
  }

  /**
   * Declared with initializers so they are read before the constructor body runs; moving them into
   * the body after the type byte would change the parse.
   */
  int availableBufferSize = getIn().readInt();
  int regionNumber = getIn().read();
  int regionType;
  boolean locked;
  int regionSize;
  String regionName;
}
