package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 * Asks a unit for its pending exception report. The request carries no data beyond the function
 * code.
 */
public class PupReportExceptionMessage extends PupMessage
  implements AaPupConst
{
  public PupReportExceptionMessage(int unitNumber)
  {
    super(unitNumber);
  }


  void writeBytes(PupOutputStream out)
  {
    out.write(5);
    out.write(9); // function code for report_exception
  } // writeBytes()


  /**
   * Byte 4 of the raw frame selects the parser. -123 as a signed byte is 0x85.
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

    // see if it's an exception report
    if (rcvdMsg.getData()[4] == -123)
    {
      return new PupReportExceptionResponse(rcvdMsg);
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
    return "PupReportExceptionMessage to " + getUnitNumber();
  } // toString()

}
