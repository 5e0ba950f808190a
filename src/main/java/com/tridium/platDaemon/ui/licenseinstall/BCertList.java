/*
 * Shows the certificate files found in the daemon session's certificates directory as a list, each
 * row pairing the file with a CertificateInfo parsed from it. A file pasted or dropped onto the
 * list, when it passes the shared filter, is compared against the installed certificates through
 * PortalLicenseUtil.syncCertificates, and the result is handed to the license manager's sync. The
 * delete and view commands act on the selected rows. Deletion sends a FileTransferMessage to the
 * daemon and then reloads the rows. loadValue must run before transfers or commands, because it
 * supplies the session and manager that both the widget and its Model use.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.GetFileMessage;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.logging.Level;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.nre.util.Array;
import javax.baja.security.AuthenticationException;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;

/**
 * CertListWidget
 *
 */
public class BCertList extends BList
{

  /**
   * Both commands start disabled, and nothing here enables them, so that is left to the code that
   * hosts the list.
   */
  public BCertList()
  {
    super(new Model());
    setPasteEnabled(true);
    deleteCommand =  new DeleteFileCommand();
    viewCommand = new ViewFileCommand();
  }

  /**
   * Routes the list's delete action through the delete command, so the read-only check and the
   * confirmation dialog always apply. Returning null leaves no artifact to undo.
   */
  @Override
  public CommandArtifact doDelete() throws Exception
  {
    deleteCommand.invoke();
    return null;
  }

  @Override
  public CommandArtifact insertTransferData(TransferContext cx) throws Exception
  {
    // Paste reads the global current Mark rather than the transfer context. Only its first value
    // is considered, and any further values are ignored.
    Mark mark = Mark.getCurrent();
    if (mark != null)
    {
      BObject[] vals = mark.getValues();
      if (vals[0] instanceof BIFile)
        if (filter.accept((BIFile)vals[0]))
          if (filter.accept((BIFile)vals[0]))
            transferFile((BIFile)vals[0]);
    }
    return null;
  }


  @Override
  public int dragOver(TransferContext cx)
  {
    // A drag is accepted only when the envelope carries a Mark whose first value is a file the
    // filter accepts. Any other payload returns 0.
    if (cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      if (mark.getValues()[0] instanceof BIFile)
        if (filter.accept((BIFile)mark.getValues()[0]))
          return 16;
    }
    return 0;
  }

  @Override
  public CommandArtifact drop(TransferContext cx) throws Exception
  {
    // Reads the mark without checking that the format is supported, which relies on dragOver
    // having already accepted this envelope.
    Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    if (mark.getValues()[0] instanceof BIFile)
      if (filter.accept((BIFile)mark.getValues()[0]))
        if (filter.accept((BIFile)mark.getValues()[0]))
          transferFile((BIFile)mark.getValues()[0]);
    return null;
  }

  public Type getType() { return TYPE; }
  /**
   * Registers the class with the type system, and getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BCertList.class);

  public Command getDeleteCommand()
  {
    return deleteCommand;
  }

  public Command getViewCommand()
  {
    return viewCommand;
  }

  /**
   * These index accessors delegate to the Model, so the index must lie between 0 and
   * getItemCount() minus 1.
   */
  public String getFileName(int index)
  {
    return ((Model)getModel()).getFileName(index);
  }

  public long getFileSize(int index)
  {
    return ((Model)getModel()).getFileSize(index);
  }

  public FilePath getFilePath(int index)
  {
    return ((Model)getModel()).getFilePath(index);
  }

  /**
   * Pass along the selected file to be installed.
   * 
   * @throws Exception
   */
  public void transferFile(BIFile file) throws Exception
  {
    // The dropped file is parsed into a one-element array here, which may throw before any sync
    // starts. The installed set is read from the current rows, so it reflects the last loadValue
    // and not the daemon's live state.
    CertificateInfo[] toInstall = {new CertificateInfo(file)};
    CertificateInfo[] installed = getCertificates();
    LicenseSync<CertificateInfo> sync = PortalLicenseUtil.syncCertificates(installed, toInstall);
    // manager is only assigned in loadValue, so this call needs that method to have run first.
    manager.sync(null, sync);
  }

  /**
   * Delete the files at the specified indices.
   * 
   * @param   indices indices of the files in the list to be deleted.
   * @returns true if user was able to delete file.
   * @throws AuthenticationException 
   */
  public boolean deleteFiles(int[] indices) throws AuthenticationException
  {
    // The selection is cleared only after a successful delete, since the reload renumbers the rows
    // and the old indices would point at different files.
    if (((Model)getModel()).deleteFiles(indices))
    {
      getSelection().deselectAll();
      return true;
    }
    return false;
  }

  /**
   * Delete the file at the specified index.
   * 
   * @param   index index of file in list to be deleted.
   * @returns true if user was able to delete file.
   * @throws AuthenticationException 
   */
  public boolean deleteFile(int index) throws AuthenticationException
  {
    if (((Model)getModel()).deleteFile(index))
    {
      getSelection().deselectAll();
      return true;
    }
    return false;
  }

  /**
   * Get the selected file's contents.
   * 
   * @param index is the file position in the list.
   */
  public String getFileContents(int index)
  {
    return ((Model)getModel()).getFileContents(index);
  }

  /**
   * The session and manager are kept here as well as in the Model, because the commands and
   * transferFile read the widget's own copies.
   */
  public void loadValue(BDaemonSession session, BLicenseManager manager) throws AuthenticationException
  {
    this.manager = manager;
    this.session = session;
    ((Model)getModel()).loadValue(session, manager);
  }

  /**
   * Builds a snapshot in list order. An empty list gives an empty array.
   */
  public synchronized CertificateInfo[] getCertificates() throws Exception
  {
    Model model = (Model)getModel();
    CertificateInfo[] result = new CertificateInfo[model.getItemCount()];
    for (int i = 0; i<result.length; i++)
      result[i] = model.getCert(i);
    return result;
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////
  private static class Row
  {
    /**
     * The CertificateInfo constructor may throw on an unreadable file. When that happens inside
     * loadValue, the scan stops but the rows added before it are kept.
     */
    public Row(BIFile file) throws Exception
    {
      this.file = file;
      this.cert = new CertificateInfo(file);
    }
    public BIFile file;         // file the certificate was read from
    public CertificateInfo cert;
  }

  public static class Model extends ListModel
  {
    public int getItemCount()
    {
      return rows.size();
    }

    public Object getItem(int index)
    {
      return getCert(index);
    }

    public String getFileName(int index)
    {
      return getFile(index).getFileName();
    }

    public long getFileSize(int index)
    {
      return getFile(index).getSize();
    }

    public FilePath getFilePath(int index)
    {
      return getFile(index).getFilePath();
    }

    /**
     * Returns null when the connection is refused, so callers must check for null before reading.
     */
    public InputStream getFileContentStream(int index) throws AuthenticationException
    {
      try
      {
        return session.getInputStream(new GetFileMessage(getFilePath(index), session.getFileSpace()));
      }
      catch (ConnectException ce)
      {
        return null;
      }
    }

    /**
     * Delete the specified files.
     *
     * @param   indices array of indices to be deleted.
     * @returns true if user was able to delete file.
     * @throws AuthenticationException
     */
    public boolean deleteFiles(int[] indices) throws AuthenticationException
    {
      try
      {
        // Before the first loadValue there is no session, so nothing is sent and the method
        // reports failure.
        if (session == null) return false;

        FileTransferMessage msg = new FileTransferMessage(session.getFileSpace());
        // All deletions go in one transfer message. The list is reloaded only if the transfer
        // reports success, and a refused connection is reported as an error.
        for(int indice: indices)
          msg.addDelete(getFilePath(indice));
        if (!DaemonFileUtil.transfer(session, msg, null, manager))
          return false;
        loadValue(session, manager);  // update contents
      }
      catch (ConnectException e)
      {
        throw new BajaRuntimeException(e);
      }
      return true;
    }

    /**
     * Delete the specified file at an index.
     *
     * @param   index index of file in list to be deleted.
     * @returns true if user was able to delete file.
     * @throws AuthenticationException
     */
    public boolean deleteFile(int index) throws AuthenticationException
    {
      try
      {
        // Unlike deleteFiles, a refused connection here is reported as a false result rather than
        // as an exception.
        if (session == null) return false;

        if (!DaemonFileUtil.transfer(session,
            FileTransferMessage.makeDelete(getFilePath(index),session.getFileSpace()), null, manager))
          return false;
        loadValue(session, manager);  // update contents
      }
      catch (ConnectException e)
      {
        return false;
      }
      return true;
    }

    /**
     * Each getter resolves through getRow, so an out-of-range index fails inside the Array lookup.
     */
    public Row getRow(int index) { return (Row)rows.get(index); }
    public CertificateInfo getCert(int index) { return getRow(index).cert; }
    public BIFile getFile(int index) { return getRow(index).file; }

    /**
     * Get the selected file's contents.
     *
     * @param index is the file position in the list.
     */
    public String getFileContents(int index)
    {
      // Returns an empty string until loadValue has supplied a session, even though the text comes
      // from the cached certificate.
      if (session == null) return "";
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The vendor certificate is written to memory and decoded with the platform default
        // charset.
        getCert(index).vendorCertificate.save(bytes);
        return bytes.toString();
      }
      catch (RuntimeException re) { throw re; }
      catch (Exception e) { throw new BajaRuntimeException(e); }
    }

    public void loadValue(BDaemonSession session, BLicenseManager manager) throws AuthenticationException
    {
      this.session = session;
      this.manager = manager;
      try
      {
        // The rows are cleared first, so a failed scan leaves an empty or partial list. updateList
        // still runs afterwards, so the view always matches what was loaded.
        rows.clear();
        BDirectory dir = (BDirectory)session.getFileSpace().findFile(
          SystemFilePaths.getCertificatesDirPath(session.getFileSpace()));
        // A missing certificates directory yields an empty list rather than an error.
        if (dir != null)
        {
          BIFile[] files = dir.listFiles();
          for (BIFile file: files)
            if (filter.accept(file))
              rows.add(new Row(file));
        }
      }
      catch (AuthenticationException ae)
      {
        // Authentication failures reach the caller, while every other failure is only logged.
        throw ae;
      }
      catch (Exception e)
      {
        BDaemonSessionView.log.log(Level.SEVERE, "error loading file list", e);
      }
      updateList();
    }

    /**
     * Holds the rows in directory listing order, limited to the files the filter accepts. This
     * order defines the list indices.
     */
    private final Array<Row> rows = new Array<Row>(Row.class);
    private BDaemonSession session;
    private BLicenseManager manager;
  }

  private class DeleteFileCommand extends Command
  {
    public DeleteFileCommand()
    {
      super(BCertList.this, TYPE.getModule(), "LicenseManager.delete");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The read-only check runs before anything else, and its LocalizableRuntimeException
        // reaches the user through CommandUtil.error like any other failure.
        if (session.getHostProperties().getIsLicenseReadonly())
          throw new LocalizableRuntimeException("platDaemon", "LicenseManager.readonlyCertificates");
        
        // The indices are captured before the dialog opens. Answering anything other than yes
        // deletes nothing.
        int[] ix = getSelectedIndices();
        if (BDialog.YES == BDialog.confirm(BCertList.this,
          getLexicon().getText("LicenseManager.delete.confirmTitle"),
          getLexicon().getText("LicenseManager.delete.confirmMessage")))
            deleteFiles(ix);
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  private class ViewFileCommand extends Command
  {
    public ViewFileCommand()
    {
      super(BCertList.this, TYPE.getModule(), "LicenseManager.view");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Only the single selected index is used, even when several rows are selected. The dialog
        // shows the file name as its title and the certificate text in a pane that cannot be
        // edited.
        int ix = getSelectedIndex();
        BDialog.message(BCertList.this, getFileName(ix),
          new BTextEditorPane(getFileContents(ix), 20, 80, false));
      }
      catch (Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  /**
   * The same filter decides which directory entries are listed and which pasted or dragged files
   * are accepted.
   */
  public final static IFileFilter filter = new ExtFileFilter(
    "TODO",
    "certificate");
  private final Command deleteCommand;
  private final Command viewCommand;
  /**
   * Set together with session in loadValue. Both remain null until that call.
   */
  private BLicenseManager manager;
  private BDaemonSession session;

}
