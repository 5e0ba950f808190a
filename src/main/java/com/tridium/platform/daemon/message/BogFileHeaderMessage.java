package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * BogFileHeaderMessage is a file header message that also asks the remote
 * device whether to transcode the file.
 *
 */
public class BogFileHeaderMessage
   extends FileHeaderMessage
{
  public BogFileHeaderMessage(FilePath filePath, BDaemonFileSpace fileSpace, boolean retrieveCRC, boolean transcode)
  {
    super(filePath, fileSpace, retrieveCRC);
    // The boolean is added as "true" or "false" to the query that the superclass built.
    path.append("&transcode=").append(transcode);
  }
}
