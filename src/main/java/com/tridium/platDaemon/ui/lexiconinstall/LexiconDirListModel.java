package com.tridium.platDaemon.ui.lexiconinstall;

import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.ui.list.ListModel;

/**
 * LexiconDirListModel lists the lexicon folders under the lexicon home of a daemon session's host,
 * and adds (copies the .lexicon files of a local folder) or deletes such folders.
 */
public class LexiconDirListModel
  extends ListModel
{
  /**
   * Lists the lexicon folders of the session's host; the listener follows the transfers.
   */
  public void loadValue(BDaemonSession session, DaemonSessionTaskListener listener)
    throws AuthenticationException
  {
    this.session = session;
    this.listener = listener;
    dirs.clear();
    removeAllItems();
    BIFile home = session.getFileSpace().findFile(homePath());
    if (home instanceof BIDirectory)
      for (BIFile f : ((BIDirectory)home).listFiles())
        if (f.isDirectory()) { dirs.add(f); addItem(f.getFileName()); }
    updateList();
  }

  public String getFileName(int index) { return dirs.get(index).getFileName(); }

  /**
   * Deletes the lexicon folder of the row from the host, then lists the folders again.
   */
  public void deleteFile(int index)
    throws Exception
  {
    FileTransferMessage message = FileTransferMessage.makeDelete(homePath().merge(getFileName(index)), session.getFileSpace());
    DaemonFileUtil.transfer(session, message, hint(), listener);
    loadValue(session, listener);
  }

  /**
   * Copies the .lexicon files of the local folder into a folder of its name under the host's
   * lexicon home, then lists the folders again.
   */
  public void transferDirectory(BIDirectory dir)
    throws Exception
  {
    FileTransferMessage message = new FileTransferMessage(session.getFileSpace());
    if (addLexiconFiles(message, dir, homePath().merge(dir.getFileName())))
      DaemonFileUtil.transfer(session, message, hint(), listener);
    loadValue(session, listener);
  }

  /**
   * Adds the .lexicon files of the local folder to the message, each into the target folder;
   * false when the folder has none.
   */
  public static boolean addLexiconFiles(FileTransferMessage message, BIDirectory dir, FilePath target)
    throws IOException
  {
    boolean any = false;
    for (BIFile f : dir.listFiles())
      if ("lexicon".equals(f.getExtension())) { message.addFile(f, target.merge(f.getFileName())); any = true; }
    return any;
  }

  private FilePath homePath()
  {
    return SystemFilePaths.getLexiconHomePath(session.getFileSpace());
  }

  private ICancelHint hint()
  {
    return listener instanceof ICancelHint ? (ICancelHint)listener : null;
  }

  private BDaemonSession session;
  private DaemonSessionTaskListener listener;
  private final List<BIFile> dirs = new ArrayList<>();
}
