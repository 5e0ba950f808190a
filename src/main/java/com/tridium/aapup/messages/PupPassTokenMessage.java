package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 * Token-pass message. The target unit is told which unit is master. No reply is expected, so the
 * sender never waits on it.
 */
public class PupPassTokenMessage extends PupMessage
  implements AaPupConst
{

  public PupPassTokenMessage(int targetUnitNumber, int masterUnitNumber)
  {
    super(targetUnitNumber);
    this.masterUnitNumber = masterUnitNumber;
    // Turned off because the receiving unit takes the token without replying.
    setResponseExpected(false);
  }

  void writeBytes(PupOutputStream out)
  {
    out.write(7);
    out.write(3); // function code for pass_token

    // write data
    out.writeInt(masterUnitNumber);
  } // writeBytes()


  /**
   * Both branches return null. A token pass never yields a response object, even if the flag is
   * set on again.
   */
  PupResponse getResponse(PupReceivedMessage rcvdMsg)
  {
    // if no response expected, none is returned
    if (!getResponseExpected())
    {
      return null;
    }
    else
    {
      return null;
    }
  } // getResponse()


  /**
   * toString.
   *
   * @return a String for printing to the console.
   */
  public String toString()
  {
    return "PupPassTokenMessage from " + masterUnitNumber + " to " + getUnitNumber();
  } // toString()


  private int masterUnitNumber;
} // class PupPassTokenMessage
