package com.tridium.platform.daemon.message;

import java.io.OutputStream;

/**
 * DaemonMessage.  A DaemonMessage is a message sent to a daemon over a DaemonConnection.
 */

public abstract class DaemonMessage
{

  /**
   * Provide the message string for this message.  This will be called when the message is sent
   * to the platform.
   * @return the message string.
   */
   public abstract String getMessageString();

  /**
   * Do what it takes to write the content portion of this message to the provided
   * output stream.  The default writes nothing.
   * @param out OutputStream
   */
  public void write(OutputStream out)
  {
  }

  /**
   * Get the http method for this message.
   * @return the method for this message.  The default is GET.
   */
  public String getMethod()
  {
    return "GET";
  }


  /**
   * Provide optional connection flags; these correspond to the flags passed to
   * the DaemonConnection constructor.
   * @return the connection flags or 0.
   */
  public int getConnectionFlags()
  {
    // 0 means no special connection flags; subclasses such as auth updates return 16.
    return 0;
  }

  /**
   * Called to determine if this message indicates state change.
   * @return true if this is a state change message; false otherwise.
   */
  public boolean isStateChangeMessage()
  {
    // By default a message only reads state; subclasses that modify the device override this to
    // return true.
    return false;
  }
}
