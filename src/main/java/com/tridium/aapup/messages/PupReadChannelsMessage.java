package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 * Index 0 asks for the channel count. Any other index asks for the channel at that position.
 */
public class PupReadChannelsMessage extends PupMessage
  implements AaPupConst
{

  public PupReadChannelsMessage(int unitNumber, int index)
  {
    super(unitNumber);
    this.index = index;
  }

  void writeBytes(PupOutputStream out)
  {
    out.write(7);
    out.write(35); // function code for read_channels

    // write data
    out.writeInt(index);
  } // writeBytes()


  /**
   * Byte 4 of the raw frame selects the parser. -120 as a signed byte is 0x88.
   */
  PupResponse getResponse(PupReceivedMessage rcvdMsg)
  {
    // if no response expected, none is returned
    if (!getResponseExpected())
    {
      return null;
    }

    // see if it's an error response
    if (rcvdMsg.getData()[4] == -128)
    {
      return new PupErrorResponse(rcvdMsg);
    }

    // see if it's a Read Channel Response
    if (rcvdMsg.getData()[4] == -120)
    {
      return new PupReadChannelsResponse(rcvdMsg);
    }

    return new PupErrorResponse(rcvdMsg);
  } // getResponse()


  /**
   * toString.
   *
   * @return a String for printing to the console.
   */
  public String toString()
  {
    return "PupReadChannelsMessage to " + getUnitNumber() + (index == 0 ? " ,reading channel list" : " ,reading channel at index " + index);
  } // toString()


  private int index;
}
