// Stand-in for the LonWorks driver framework's message: a network management or application message (code and data) (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.lonworks.io.LonOutputStream;

public class LonMessage
{
  public int getMessageCode() { return messageCode; }
  public void setMessageCode(int code) { messageCode = code; }

  /** Writes the data after the message code (none for a plain message). */
  public void toOutputStream(LonOutputStream out) {}

  private int messageCode;
}

