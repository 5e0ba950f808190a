package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * DaemonMessage that represents a request for the contents of a directory.
 */
public class GetDirectoryMessage
  extends DaemonMessage
{
  ////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Construct with a path to a directory.
   */
  public GetDirectoryMessage(FilePath path, BDaemonFileSpace fileSpace)
  {
    // Defaults to a recursive listing without CRCs or paths.
    this(path, true, false, false, fileSpace);
  }

  /**
   * Construct with a directory path, whether to recursively go into contained directories, and
   * whether to send CRCs for each entry.
   */
  public GetDirectoryMessage(FilePath path, boolean recursive, boolean sendCrcs, boolean sendPath, BDaemonFileSpace fileSpace)
  {
    // The file space maps the path to the base URI; the flags follow as a query string, e.g.
    // "...?recurse=true&sendCrc=false&sendPath=false".
    this.path.append(fileSpace.filePathToUri(path));
    this.path.append("?recurse=");
    this.path.append(recursive);
    this.path.append("&sendCrc=");
    this.path.append(sendCrcs);
    this.path.append("&sendPath=");
    this.path.append(sendPath);
  }

  ////////////////////////////////////////////////////////////////
  //  Access
  ////////////////////////////////////////////////////////////////

  /**
   * The URI to place in the HTTP request.
   */
  public String getMessageString()
  {
    // Built once in the constructor, so every call returns the same string.
    return path.toString();
  }

  ////////////////////////////////////////////////////////////////
  //  Attributes
  ////////////////////////////////////////////////////////////////

  private StringBuffer path = new StringBuffer();
}
