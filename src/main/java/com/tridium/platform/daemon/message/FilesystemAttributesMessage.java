/*
 * Builds a request for the filesystem attributes of a path. The file space maps the path to its
 * URI, and the fsinfo flag is appended to ask for the XML attribute reply.
 */
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import javax.baja.file.FilePath;

/**
 * Return filesystem attributes in XML format
 *
 */
public class FilesystemAttributesMessage
  extends XmlResponseMessage
{

  /**
   * Parameterized constructor
   */
  public FilesystemAttributesMessage(BDaemonFileSpace space, FilePath pPath)
  {
    path.append(space.filePathToUri(pPath));
    path.append("?fsinfo=true");
  }

  @Override
  public String getMessageString()
  {
    return path.toString();
  }

  StringBuffer path = new StringBuffer();
}
