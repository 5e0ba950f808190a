/*
 * Wraps a BIFile as a transfer element. The superclass derives the daemon URI from the path and
 * file space. The stream and size are read from the file on each call, so the inherited stream and
 * size fields stay unset.
 */
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

/**
 * FileTransferMessageElement which operates on BIFiles.
 *
 */
public class FileFileTransferElement
  extends FileTransferMessageElement
{
  /**
   * Parameterized constructor
   */
  public FileFileTransferElement(final BIFile pFile, final BDaemonFileSpace space)
  {
    // Uses the file's own path as the transfer target; the three-argument form allows a different
    // target path.
    this(pFile.getFilePath(), pFile, space);
  }

  /**
   * Parameterized constructor
   */
  public FileFileTransferElement(final FilePath pPath, final BIFile pFile, final BDaemonFileSpace space)
  {
    super(pPath, space);
    file = pFile;
  }

  @Override
  public InputStream getStream() throws IOException
  {
    return file.getInputStream();
  }

  @Override
  public long getSize()
  {
    return file.getSize();
  }

  private BIFile file;

}
