package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * Message to fetch a file and transcode to the WebUi or handle as booted objects.
 *
 */
public class GetBogFileMessage
  extends GetFileMessage
{
  /**
   * @param pPath Name of file to get
   */
  public GetBogFileMessage(FilePath pPath, BDaemonFileSpace space, boolean requestTranscoded)
  {
    super(pPath, space);
    // '?' is added only when the path has none, then '&' unless the path ends in '?'. So "x"
    // becomes "x?transcode=true" and "x?a=1" becomes "x?a=1&transcode=true".
    if (!path.contains("?"))
    {
      path = path + "?";
    }
    if (!path.endsWith("?"))
    {
      path = path + "&";
    }

    path = path + "transcode=" + requestTranscoded;
  }

  @Override
  public int getMessageTimeout()
  {
    return 90000;
  }
}
