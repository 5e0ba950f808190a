package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.file.BDaemonFileSpace;

import java.util.Set;

import javax.baja.file.FilePath;

/**
 * A file transfer message element that renames the file of this element
 * on the target device.
 *
 */
public class RenameFileTransferMessageElement
  extends FileTransferMessageElement
{
  public RenameFileTransferMessageElement(FilePath file, String newName, BDaemonFileSpace fileSpace)
  {
    super(file, fileSpace);

    // The result of the merge is not kept; the element's own path stays the old name.
    file.merge(newName);

    this.newName = newName;
  }

  /**
   * Renaming a file, so no file contents are sent - just use "GET".
   */
  public String getRequestMethod()
  {
    return "GET";
  }

  /**
   * Add &rename=newName to the URI.
   *
   * @param parent The parent message for this file transfer element.  The parent message holds the
   * URI and host info common to all elements in a transfer.
   * @param isFirst True iff this is the first element in the transfer.
   */
  public String getFullUri(FileTransferMessage parent, boolean isFirst)
  {
    // The new name is URL-encoded because it becomes a query value.
    return super.getFullUri(parent, isFirst) + "&rename=" + HttpUtil.encodeUrl(newName);
  }

  public long getSize()
  {
    // A rename moves no content, so size and size delta are zero.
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
    // Any progress update marks it done, since no bytes are counted.
    completed = 100;
  }

  public int getProgress()
  {
    return completed;
  }

  /**
   * If the parent FileTransferMessage's list of successfully transferred files doesn't
   * contain this element, then add this path to the removed list. The newName path is
   * added to the successfulTransfers list unless it is in the removed list.
   */
  public void updateTransferInfo(Set<FilePath> filesToRemove, Set<FilePath> successfulTransfers)
  {
    // remove the old filename and add the new filename if successful
    if (!successfulTransfers.contains(getFilePath()))
      filesToRemove.add(getFilePath());

    // The new path is the old path's parent plus newName, e.g. "a/b/old.txt" renamed to "new.txt"
    // gives "a/b/new.txt".
    FilePath newFile = getFilePath().getParent().merge(newName);
    // The new name counts as transferred unless it is already marked for removal.
    if (!filesToRemove.contains(newFile))
      successfulTransfers.add(newFile);
  }

  ////////////////////////////////////////////////////////////////
  //  FileTransferMessageElement
  ////////////////////////////////////////////////////////////////

  /**
   * Returns an appropriate i18n progress string.
   */
  protected String getProgressLexiconKey()
  {
    return "RenameFileTransferMessageElement.progress";
  }

  int completed = 0;
  String newName;
}
