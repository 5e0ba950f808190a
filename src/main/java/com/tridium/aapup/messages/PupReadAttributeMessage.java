/*
 * Builds a read-attribute request for one unit, carrying a channel number, an attribute name and
 * two fetch flags. writeBytes emits the request body, and getResponse later picks the reply class
 * from the reply's type byte: error, numeric data or text data.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

public class PupReadAttributeMessage extends PupMessage
  implements AaPupConst
{

  /**
   * Stores the attribute as given; only setAttribute shortens it.
   */
  public PupReadAttributeMessage(int targetUnitNumber, int channel, String attribute)
  {
    super(targetUnitNumber);
    this.channel = channel;
    this.attribute = attribute;
  }

  public PupReadAttributeMessage(int targetUnitNumber, int channel, String attribute, boolean setMsb)
  {
    super(targetUnitNumber, setMsb);
    this.channel = channel;
    this.attribute = attribute;
  }

  public String getAttribute()
  {
    return attribute;
  }

  public void setAttribute(String attribute)
  {
    // Keeps the first two characters, so "TEMP" becomes "TE"; a name shorter than two characters
    // makes substring throw.
    this.attribute = attribute.substring(0, 2);
  }

  public int getChannel()
  {
    return channel;
  }

  public void setChannel(int channel)
  {
    this.channel = channel;
  }

  public boolean getFetchNextFlag()
  {
    return fetchNextFlag;
  }

  public void setFetchNextFlag(boolean flag)
  {
    fetchNextFlag = flag;
  }

  public boolean getFetchPreviousFlag()
  {
    return fetchPreviousFlag;
  }

  public void setFetchPreviousFlag(boolean flag)
  {
    fetchPreviousFlag = flag;
  }

  void writeBytes(PupOutputStream out)
  {
    out.write(9);
    out.write(1); // function code for read_attribute

    // write data
    out.writeInt(channel);
    // The fetch flags go out with the attribute; both are false unless a setter changed them.
    out.writeAttribute(attribute, fetchNextFlag, fetchPreviousFlag);

  } // writeBytes()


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

    // see if it's a Numeric
    if (rcvdMsg.getData()[4] == -126)
    {
      return new PupNumericDataResponse(rcvdMsg);
    }

    // see if it's a Text
    if (rcvdMsg.getData()[4] == -125)
    {
      return new PupTextDataResponse(rcvdMsg);
    }

    // Any type byte at index 4 other than -128, -126 or -125 is still returned as an error
    // response, so a caller expecting a response never gets null here.
    return new PupErrorResponse(rcvdMsg);
  } // getResponse()


  /**
   * toString.
   *
   * @return a String for printing to the console.
   */
  public String toString()
  {
    return "PupReadAttributeMessage::unit:" + unitNumber + " time:" + channel;
  } // toString()


  /**
   * Sent as an int ahead of the attribute.
   */
  private int channel;
  private String attribute;

  private boolean fetchNextFlag = false;
  private boolean fetchPreviousFlag = false;
}
