/*
 * Parses a read-channels reply: an index followed by a value, which is the channel count when the
 * index is 0 and that channel's entry otherwise.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

public class PupReadChannelsResponse extends PupResponse
  implements AaPupConst
{

  public PupReadChannelsResponse(PupReceivedMessage msg)
  {
    super(msg);
  }

  public int getIndex()
  {
    return index;
  }

  public int getData()
  {
    return data;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("PupReadChannelsResponse:() from " + getIn().getUnitNumber() + ":\n")
      .append(index == 0 ? "  number of channels = " + data : "  channel " + index + " = " + data);

    return sb.toString();
  }

  /**
   * Field initializers run right after super(msg) creates the input stream, so index is read first
   * and data second; reordering these lines swaps them.
   */
  int index = getIn().readInt();
  int data = getIn().readInt();
}
