package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.file.BDaemonFileSpace;

import java.util.Set;

import javax.baja.file.FilePath;

/**
 * A file transfer message element that creates a directory on the target device
 * with the same name as this element.
 *
 */
public class MkDirFileTransferMessageElement
  extends FileTransferMessageElement
{
  public MkDirFileTransferMessageElement(FilePath file, BDaemonFileSpace fileSpace)
  {
    super(file, fileSpace);
  }

  /**
   * Creates a directory, so no file contents are sent - just use "GET".
   */
  public String getRequestMethod()
  {
    // A directory create sends no body, so GET is enough.
    return "GET";
  }

  /**
   * Add &mkdir=true to the URI.
   *
   * @param parent The parent message for this file transfer element.  The parent message holds the
   * URI and host info common to all elements in a transfer.
   * @param isFirst True iff this is the first element in the transfer.
   */
  public String getFullUri(FileTransferMessage parent, boolean isFirst)
  {
    // The mkdir flag is appended to the URI of the shared transfer.
    return super.getFullUri(parent, isFirst) + "&mkdir=true";
  }

  public long getSize()
  {
    // Contributes no bytes to the transfer size.
    return 0;
  }

  public long getSizeDelta(BDaemonSession daemonSession, FileTransferMessage parent)
  {
    return 0;
  }

  public void initProgress()
  {
    completed = 0;
  }

  public void updateProgress(int numBytes)
  {
    // Any progress update marks it done, since there is no content to count.
    completed = 100;
  }

  public int getProgress()
  {
    return completed;
  }

  /**
   * If the parent FileTransferMessage's list of successfully transferred files doesn't
   * contain this element, then add this element to the removed list since it wasn't
   * successfully added on the remote host.
   */
  public void updateTransferInfo(Set<FilePath> filesToRemove, Set<FilePath> successfulTransfers)
  {
    // A directory not reported as transferred is marked for removal.
    if (!successfulTransfers.contains(getFilePath()))
      filesToRemove.add(getFilePath());
  }

  ////////////////////////////////////////////////////////////////
  //  FileTransferMessageElement
  ////////////////////////////////////////////////////////////////

  /**
   * Returns an appropriate i18n progress string.
   */
  protected String getProgressLexiconKey()
  {
    return "MkDirFileTransferMessageElement.progress";
  }

  int completed = 0;
}
