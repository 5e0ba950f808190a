package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.file.BCachedDaemonFileSpace;
import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * DaemonMessage that represents a request to get the content of a file.
 */
public class GetFileMessage
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Construct with a file path to retrieve.
   */
  public GetFileMessage(FilePath path, BDaemonFileSpace fileSpace)
  {
    this.path = fileSpace.filePathToUri(path);
    // Only a cached file space with encoding info adds a transaction query; any other file space
    // requests the bare URI.
    if (fileSpace instanceof BCachedDaemonFileSpace && ((BCachedDaemonFileSpace) fileSpace).getEncodingInfo() != null)
    {
      // Ties the read to the transaction id held by the cached file space.
      this.path += ("?transaction=current&transactionId=" + ((BCachedDaemonFileSpace) fileSpace).getEncodingInfo().getTransactionId());
    }
  }

  ////////////////////////////////////////////////////////////////
  //  Access
  ////////////////////////////////////////////////////////////////

  /**
   * The URI to place in the HTTP request.
   */
  public String getMessageString()
  {
    return path;
  }

  public int getMessageTimeout()
  {
    // Uses the session default timeout for file reads.
    return BDaemonSession.DEFAULT_TIMEOUT;
  }

  ////////////////////////////////////////////////////////////////
  //  Attributes
  ////////////////////////////////////////////////////////////////

  protected String path;
}
