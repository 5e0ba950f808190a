/*
 * Parses an exception report: the reporting unit, a transaction number and, when that number is
 * non-zero, the exception class, cause code, channel and text. getCause and isReturnToNormal
 * decode the cause byte, with getCause reading its text from the cause table held in PupResponse.
 */
package com.tridium.aapup.messages;

public class PupReportExceptionResponse extends PupResponse
{

  public PupReportExceptionResponse(PupReceivedMessage msg)
  {
    super(msg);

    // read the sourceUnit
    if (getIn().getCommand() == 15)
    {
      // With command 15 the source unit is carried in the payload; otherwise it is the unit that
      // sent the frame.
      exceptionSource = getIn().readInt();
    }
    else
    {
      exceptionSource = getIn().getUnitNumber();
    }

    // read some stuff
    transactionNumber = getIn().readInt();
    // A transaction number of 0 carries no details, so the remaining fields are set to zero and
    // empty text instead of being read.
    if (transactionNumber != 0)
    {
      exceptionClass  = getIn().read();
      exceptionCauseCode = getIn().read();
      exceptionChannel = getIn().readInt();
      exceptionText = getIn().readText();
    }
    else
    {
      exceptionChannel = 0;
      exceptionCauseCode = 0;
      exceptionClass = 0;
      exceptionText = "";
    }
  }

  public PupReportExceptionResponse(boolean test)
  {
    // Parses the fixed testData frame the same way but skips the source lookup, so exceptionSource
    // stays 0.
    super(new PupReceivedMessage(testData));

    // read some stuff
    transactionNumber = getIn().readInt();
    if (transactionNumber != 0)
    {
      exceptionClass  = getIn().read();
      exceptionCauseCode = getIn().read();
      exceptionChannel = getIn().readInt();
      exceptionText = getIn().readText();
    }
    else
    {
      exceptionChannel = 0;
      exceptionCauseCode = 0;
      exceptionClass = 0;
      exceptionText = "";
    }
  }

  private static byte[] testData =
  {
    2, 3, 0, 29, -123, 39, 0, 4, -128, 5, -2, 90, 111, 110, 101, 32, 84, 101, 109, 112, 32, 84, 111, 111, 32, 72, 105, 103, 104, 104

  };

  public int getExceptionSource()
  {
    return exceptionSource;
  }

  public int getTransactionNumber()
  {
    return transactionNumber;
  }


  public int getExceptionClass()
  {
    return exceptionClass;
  }


  public int getExceptionCauseCode()
  {
    return exceptionCauseCode;
  }

  public int getExceptionChannel()
  {
    return exceptionChannel;
  }


  public String getExceptionText()
  {
    return exceptionText;
  }

  public String getCause()
  {
    // Codes below 0x80 have no table entry and are reported as the raw number.
    if (exceptionCauseCode < 0x80)
    {
      return "pre-version 7 cause:" + exceptionCauseCode;
    }

    // calculate the index for the causeTable
    int causeIndex = (exceptionCauseCode & 0x7E) >>> 1;

    // Bits 1 to 6 select one of the 64 table entries; for 0x85 (133), 133 & 0x7E is 4, and
    // shifting right gives 2, so entry 2 is returned.
    return (String)causeTable.get(causeIndex);
  }

  public boolean isReturnToNormal()
  {
    // Bit 0 marks a return to normal; 0x85 has it set and 0x84 does not. The bit is tested for
    // codes below 0x80 too.
    if((exceptionCauseCode & 0x01) == 1)
    {
      return true;
    }

    return false;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("PupReportExceptionResponse:() from " + exceptionSource + "\n")
      .append("  transaction number  :" + transactionNumber);
    if (transactionNumber != 0)
    {
      sb.append("  exception class     :" + exceptionClass)
      .append("  exception cause code:" + exceptionCauseCode + "\n")
      .append("    " + getCause())
      .append("  exception channel   :" + exceptionChannel + "\n")
      .append("  exception text      :" + exceptionText);
    }
    return sb.toString();
  }

  int exceptionSource;
  int transactionNumber;
  int exceptionClass;
  int exceptionCauseCode;
  int exceptionChannel;
  String exceptionText;

} // class PupReportExceptionResponse
