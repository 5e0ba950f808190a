package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * Utility message to process head on a file to return attributes, including size and
 *   checksum (if available).
 *
 */
public class FileHeaderMessage
  extends DaemonMessage
{
  /**
   * Parameterized constructor
   */
  public FileHeaderMessage(FilePath pPath, BDaemonFileSpace space)
  {
    // Defaults to not requesting a checksum.
    this(pPath, space, false);
  }

  /**
   * Parameterized constructor
   */
  public FileHeaderMessage(FilePath pPath, BDaemonFileSpace space, boolean sendCrc)
  {
    // Builds "<uri>?sendCrc=false" or "<uri>?sendCrc=true". Because the method is HEAD, the reply
    // carries attributes only, with no file body.
    path = new StringBuffer(space.filePathToUri(pPath));
    path.append("?sendCrc=").append(sendCrc);
  }

  /**
   * @return the needed message string for outgoing messages.
   */
  @Override
  public String getMessageString()
  {
    return path.toString();
  }

  /**
   * @return the HTTP method needed for this message.
   */
  @Override
  public String getMethod()
  {
    return "HEAD";
  }

  protected StringBuffer path;
}
