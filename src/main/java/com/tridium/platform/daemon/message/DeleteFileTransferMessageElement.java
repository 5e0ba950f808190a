/*
 * Represents a file deletion within a file transfer. It sends a DELETE request for its path and
 * transfers no bytes. Progress reads 0 until any write is recorded, then 100.
 */
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import java.util.Set;

import javax.baja.file.FilePath;

/**
 * DeleteFileTransferMessageElement is a delete file message.
 *
 */
public class DeleteFileTransferMessageElement
  extends FileTransferMessageElement
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public DeleteFileTransferMessageElement(FilePath fp, BDaemonFileSpace fileSpace)
  {
    super(fp, fileSpace);
  }

////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  @Override
  public String getRequestMethod()
  {
    return "DELETE";
  }

  @Override
  public long getSize()
  {
    // No content is sent, so the size is 0.
    return 0;
  }

  @Override
  public void initProgress()
  {
    // Resets progress to 0 before the transfer starts.
    completed = 0;
  }

  @Override
  public void updateProgress(int nWritten)
  {
    // The byte count is ignored; any update marks the delete as finished.
    completed = 100;
  }

  @Override
  public int getProgress()
  {
    return completed;
  }

  @Override
  public void updateTransferInfo(Set<FilePath> removed, Set<FilePath> transferred)
  {
    // A path already in transferred is left out of removed.
    if (!transferred.contains(getFilePath()))
    {
      removed.add(getFilePath());
    }
  }

  @Override
  protected String getProgressLexiconKey()
  {
    return "DeleteFileTransferMessageElement.progress";
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int completed = 0;

}
