/*
 * Parses a region-data reply into the region number, the starting offset and the returned bytes,
 * read in that order from the response stream as the object is built.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

public class PupRegionDataResponse extends PupResponse
  implements AaPupConst
{

  public PupRegionDataResponse(PupReceivedMessage msg)
  {
    super(msg);
  }

  public int getRegionNumber()
  {
    return regionNumber;
  }


  public int getOffset()
  {
    return offset;
  }


  /**
   * Returns the array held by this response, not a copy.
   */
  public byte[] getBytes()
  {
    return bytes;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("PupRegionDataResponse:() from " + getIn().getUnitNumber() + "\n")
      .append("  region number   :" + regionNumber + "\n")
      .append("  offset          :" + offset + "\n")
      .append("  bytes read      :" + bytes.length + "\n");

    return sb.toString();
  }

  /**
   * The region number is a single byte, unlike the int offset; these initializers run after
   * super(msg), and their textual order is the read order.
   */
  int regionNumber = getIn().read();
  int offset = getIn().readInt();
  byte[] bytes = getIn().readBytes();

}
