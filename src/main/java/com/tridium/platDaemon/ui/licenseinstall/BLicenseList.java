/*
 * Shows the license files from a remote daemon's licenses directory, installs license or archive
 * files that are dropped or pasted onto it, and deletes selected files. loadValue(session,
 * manager) stores the session and manager that almost every other method reads, so it has to run
 * before paste, drop, delete or any host id lookup. The inner Model owns the rows and the brand id
 * found while loading; the Validator and the license list both use that brand id. Incoming files
 * pass importFilter and then Validator; transferFile then works out the changes against the
 * installed licenses and passes them to the manager. Deletes go out as one file transfer message,
 * after which the list reloads and the daemon and platform are asked to reload their licenses.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.ReloadLicenseMessage;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.ExtPathFilter;
import com.tridium.platform.ui.util.IFilePathFilter;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Properties;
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
import javax.baja.sys.Context;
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
import javax.baja.util.Lexicon;

public class BLicenseList
    extends BList
{
  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BLicenseList()
  {
    // The model goes in first because getBrandId and the index helpers cast getModel() to Model.
    setModel(new Model());
    this.validator = new Validator();
    // Turns on paste, which reaches insertTransferData.
    setPasteEnabled(true);
    this.deleteCommand = new DeleteFileCommand();
    this.viewCommand = new ViewFileCommand();
  }

  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseList.class);

  ////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////

  /** Invoke the delete file command. */
  @Override public CommandArtifact doDelete() throws Exception
  {
    // The command asks for confirmation and does the delete itself, so no artifact is returned
    // here.
    deleteCommand.invoke();
    return null;
  }

  /**
   * Paste a license file from the current mark.
   */
  @Override public CommandArtifact insertTransferData(TransferContext cx) throws Exception
  {
    // Only the first value of the current mark is used; any other marked values are ignored.
    Mark mark = Mark.getCurrent();
    if (mark != null)
    {
      BObject[] vals = mark.getValues();
      // The cheap extension check runs before the Validator, so the Validator's error dialogs only
      // appear for .license and .lar files.
      if ((vals[0] instanceof BIFile) && importFilter.accept(((BIFile)vals[0])) && validator.accept((BIFile)vals[0]))
        transferFile((BIFile)vals[0]);
    }
    return null;
  }

  /** Return the validator. */
  public IFileFilter getValidator() { return validator; }

  ////////////////////////////////////////////////////////////////
  // DropTarget Support
  ////////////////////////////////////////////////////////////////

  /* Returns copy (16) if the transfer format is TransferFormat.mark
   * and the first marked object is an importable file, otherwise 0. */
  @Override public int dragOver(TransferContext cx)
  {
    if (cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      // The Validator is not run while hovering, so its error dialogs cannot pop up during a drag;
      // validation waits until drop.
      if ((mark.getValues()[0] instanceof BIFile)
        && importFilter.accept(((BIFile)mark.getValues()[0])))
        return 16;
    }
    return 0;
  }

  @Override public CommandArtifact drop(TransferContext cx) throws Exception
  {
    // Assumes the envelope carries a mark. The checks are the same as for paste.
    Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    if ((mark.getValues()[0] instanceof BIFile)
      && importFilter.accept(((BIFile)mark.getValues()[0])) && validator.accept(((BIFile)mark.getValues()[0])))
      transferFile((BIFile)mark.getValues()[0]);
    return null;
  }

  public Command getDeleteCommand() { return deleteCommand; }
  public Command getViewCommand() { return viewCommand; }

  ////////////////////////////////////////////////////////////////
  // Delete file command
  ////////////////////////////////////////////////////////////////

  /** Command object for delete file. */
  private class DeleteFileCommand extends Command
  {
    public DeleteFileCommand()
    {
      super(BLicenseList.this, TYPE.getModule(), "LicenseManager.delete");
      // Starts disabled.
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Read-only hosts are turned away before the confirm dialog opens. The exception is caught
        // below and reported like any other failure.
        if (session.getHostProperties().getIsLicenseReadonly())
          throw new LocalizableRuntimeException("platDaemon", "LicenseManager.readonlyLicenses");

        // The selected indices are read before the dialog opens, and those are the rows that get
        // deleted.
        int[] ix = getSelectedIndices();
        // 4 is the "yes" answer of the confirm dialog
        if (4 == BDialog.confirm(BLicenseList.this,
          BLicenseList.this.getLexicon().getText("LicenseManager.delete.confirmTitle"),
          BLicenseList.this.getLexicon().getText("LicenseManager.delete.confirmMessage")))
          deleteFiles(ix);
      }
      catch(Throwable t)
      {
        // Every failure, the read-only rejection included, is reported through CommandUtil.error
        // and not passed on to the caller.
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  /** Command object for view file. */
  private class ViewFileCommand extends Command
  {
    public ViewFileCommand()
    {
      super(BLicenseList.this, BLicenseList.TYPE.getModule(), "LicenseManager.view");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Shows only the single selected index, with its file name as the title and its contents
        // in a 20 by 80 text pane.
        int ix = getSelectedIndex();
        BDialog.message(BLicenseList.this, getFileName(ix),
          new BTextEditorPane(getFileContents(ix), 20, 80, false));
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  public class Model
    extends ListModel
  {
    public int getItemCount()
    {
      return rows.size();
    }

    public Object getItem(int i)
    {
      // A row whose license host id differs from the session host id is shown as the badHostId
      // label, filled in with the license vendor.
      if (getLicenseInfo(i).vendorLicense.getHostId().equals(getHostId()))
        return getLicenseInfo(i).toString();
      else
      {
        return getLexicon().getText("LicenseManager.badHostId.label",
          new Object[] {getLicenseInfo(i).vendorLicense.getVendor()});
      }
    }

    public Row getRow(int i)
    {
      return (Row)rows.get(i);
    }

    public BIFile getFile(int i)
    {
      return getRow(i).licenseInfo.file;
    }

    public String getFileName(int i)
    {
      return getFile(i).getFileName();
    }

    public FilePath getFilePath(int i)
    {
      return getFile(i).getFilePath();
    }

    public LicenseInfo getLicenseInfo(int i)
    {
      return getRow(i).licenseInfo;
    }

    public String getFileContents(int i)
    {
      // Returns an empty string when no session is loaded yet.
      if (session == null)
        return "";

      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The text comes from writing the parsed VendorLicense back out with save, not from
        // reading the file bytes.
        getLicenseInfo(i).vendorLicense.save(bytes);
        return bytes.toString();
      }
      catch (RuntimeException re)
      {
        // Runtime exceptions pass through as they are; checked exceptions are wrapped in
        // BajaRuntimeException.
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    public void loadValue() throws AuthenticationException
    {
      try
      {
        // clear the list
        rows.clear();
        // The brand id is cleared so that it comes only from this load.
        brandId = null;

        // find the licenses directory
        BDirectory dir = (BDirectory)session.getFileSpace()
          .findFile(SystemFilePaths.getLicensesDirPath(session.getHostProperties().isNiagara4()));
        // If the directory is missing, the list ends up empty and the brand id comes from the
        // brand properties.
        if (dir != null)
        {
          for (BIFile file: dir.listFiles())
          {
            if (file instanceof BLicenseFile)
            {
              // If one file fails to parse, the loop stops; the error is logged below and the rows
              // added so far are kept.
              VendorLicense lic = VendorLicense.make(file);

              // if the host id isn't the same as the portal host id or if the brand ids aren't equal, then don't show it
              if (!lic.getHostId().equals(getHostId()) ||
                  (lic.getBrandId() != null && brandId != null && !lic.getBrandId().equals(brandId)))
              {
                continue;
              }

              rows.add(new Row(lic, file));
              // The brand stays null until a license that carries a brand is added.
              if (brandId == null)
                brandId = lic.getBrandId();
            }
          }
        }

        // fall back to the brand properties if the brand id is not set yet
        if (brandId == null)
        {
          BIFile brandProps = session.getFileSpace()
            .findFile(SystemFilePaths.getBrandPropsPath(session.getHostProperties().isNiagara4()));
          if (brandProps != null)
          {
            Properties props = new Properties();
            try (InputStream in = brandProps.getInputStream())
            {
              props.load(in);
            }
            // Left null when the property is not there, which turns off brand checks in the
            // Validator and in loadValue.
            brandId = props.getProperty("brand.id", null);
          }
        }
      }
      catch (AuthenticationException ae)
      {
        // Authentication failures go back to the caller; every other error is only logged, and the
        // list still refreshes.
        throw ae;
      }
      catch (Exception e)
      {
        BDaemonSessionView.log.log(Level.SEVERE, "error loading file list", e);
      }

      // refresh the list view
      updateList();
    }

    public String getBrandId() { return brandId; }

    private Lexicon getLexicon()
    {
      return BDaemonSessionView.TYPE.getModule().getLexicon();
    }

    /**
     * The loaded rows, in directory listing order; item indices point into this array.
     */
    private final Array<Row> rows = new Array(Row.class);
    private String brandId = null;
  }

  ////////////////////////////////////////////////////////////////
  // Row
  ////////////////////////////////////////////////////////////////

  /**
   * This class contains this lists rows.
   *
   */
  private static class Row
  {
    public Row(VendorLicense license, BIFile file) throws Exception
    {
      licenseInfo = new LicenseInfo(license, file);
      // Building a row also adds the license to LicenseDatabase.LOCAL_INSTANCE, so each load adds
      // every shown license there again.
      LicenseDatabase.LOCAL_INSTANCE.add(license);
    }

    public LicenseInfo licenseInfo;
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public static final IFileFilter importFilter = new ExtFileFilter("TODO", "license,lar");
  /**
   * Each of the next three filters matches just one of those two extensions.
   */
  public static final IFileFilter filter = new ExtFileFilter("TODO", "license");
  public static final IFileFilter larFilter = new ExtFileFilter("TODO", "lar");
  public static final IFilePathFilter larPathFilter = new ExtPathFilter("lar");
  private final Validator validator;

  private final Command deleteCommand;

  private final Command viewCommand;
  /**
   * Decides whether a dropped or pasted file may be installed and shows an error dialog for each
   * rejection.
   */
  private class Validator implements IFileFilter
  {
    @Override public boolean accept(BIFile file)
    {
      try
      {
        if (file instanceof BLicenseFile)
        {
          // A single license must match the session host id, have a compatible brand and allow
          // local Workbench access, checked in that order.
          LicenseInfo license = new LicenseInfo(file);
          if (getHostId().equals(license.vendorLicense.getHostId()))
          {
            // Brands are compatible when either side is null or the two are equal.
            if ((getBrandId() == null || license.vendorLicense.getBrandId() == null ||
                getBrandId().equals(license.vendorLicense.getBrandId())))
            {
              if (license.allowsLocalWbAccess())
              {
                return true;
              }
              else
              {
                BDialog.error(BLicenseList.this,
                  getLexicon().getText("LicenseManager.noAccess.title"),
                  getLexicon().getText("LicenseManager.noAccess.message",
                    new Object[] {file.getFilePath().getBody()}));
                return false;
              }
            }
            else
            {
              BDialog.error(BLicenseList.this,
                getLexicon().getText("LicenseManager.cantChangeBrand.title"),
                getLexicon().getText("LicenseManager.cantChangeBrand.message", new Object[] {license}));
              return false;
            }
          }
          else
          {
            BDialog.error(BLicenseList.this,
              getLexicon().getText("LicenseManager.badHostId.title"),
              getLexicon().getText("LicenseManager.badHostId.message"));
            return false;
          }
        }
        else
        if (file instanceof BLicenseArchiveFile)
        {
          // Counts the licenses in the archive that are for this host and have a compatible brand;
          // archive licenses with a different brand are skipped with no dialog.
          int nUpdates = 0;
          BLicenseArchiveFile larFile = (BLicenseArchiveFile)file;
          for (VendorLicense lic : larFile.getLicenses(getHostId()))
          {
            if (getBrandId() == null || lic.getBrandId() == null || getBrandId().equals(lic.getBrandId()))
            {
              LicenseInfo license = new LicenseInfo(lic, file);
              // A single counted license without local access rejects the whole archive.
              if (license.allowsLocalWbAccess())
                nUpdates++;
              else
              {
                BDialog.error(BLicenseList.this,
                  getLexicon().getText("LicenseManager.noAccess.title"),
                  getLexicon().getText("LicenseManager.noAccess.message", new Object[] {license}));
                return false;
              }
            }
          }

          // An archive with 3 licenses for this host, one with a different brand and two allowing
          // access, ends with nUpdates 2 and is accepted; with none counted it is rejected.
          if (nUpdates == 0)
          {
            BDialog.error(BLicenseList.this,
              getLexicon().getText("LicenseManager.noHostLicenses.title"),
              getLexicon().getText("LicenseManager.noHostLicenses.message"));
            return false;
          }
          else
            return true;
        }
      }
      catch (Exception e)
      {
        // Parse and lookup failures come back as a localized addLicenseException.
        throw new LocalizableRuntimeException("platDaemon", "LicenseManager.addLicenseException", e);
      }

      // Any other file type is rejected without a dialog.
      return false;
    }

    @Override
    public String getDescription(Context cx)
    {
      return "TODO";
    }
  };


  public LicenseInfo getLicenseInfo(int index) { return ((Model)getModel()).getLicenseInfo(index); }
  public FilePath getFilePath(int index) { return ((Model)getModel()).getFilePath(index); }
  public String getFileName(int index) { return ((Model)getModel()).getFileName(index); }
  public String getFileContents(int index) { return ((Model)getModel()).getFileContents(index); }

  public BDaemonSession getDaemonSession() { return session; }
  /**
   * Reads the session, so loadValue must have set it.
   */
  public String getHostId() { return getDaemonSession().getHostProperties().getHostId(); }
  /**
   * Can be null when neither a license nor the brand properties gave a brand.
   */
  public String getBrandId() { return ((Model)getModel()).getBrandId(); }

  /**
   * Gives a snapshot array of the model's licenses in row order.
   */
  public synchronized LicenseInfo[] getLicenses() throws Exception
  {
    Model model = (Model)getModel();
    LicenseInfo[] result = new LicenseInfo[model.getItemCount()];
    for (int i=0; i<result.length; i++)
      result[i] = model.getLicenseInfo(i);
    return result;
  }

  public void transferFile(BIFile file) throws Exception
  {
    // Collects the licenses in the file that fit this host and brand, then compares them with the
    // installed ones to build the sync that the manager applies.
    LicenseInfo[] toInstall = PortalLicenseUtil.getLicenseInfo(file, getHostId(), getBrandId());
    LicenseInfo[] installed = getLicenses();
    LicenseSync<LicenseInfo> sync = PortalLicenseUtil.syncLicenses(getHostId(), installed, toInstall);
    manager.sync(sync, null);
  }

  /** Delete files */
  public boolean deleteFiles(int[] indexes) throws AuthenticationException
  {
    try
    {
      // Returns false when no session is loaded.
      if (session == null)
        return false;

      // Every selected path goes into one message, so the deletes need a single transfer.
      FileTransferMessage msg = new FileTransferMessage(session.getFileSpace());

      for(int i : indexes)
      {
        msg.addDelete(((Model)getModel()).getFilePath(i));
      }

      // When the transfer reports failure, nothing is reloaded and false is returned.
      if (!DaemonFileUtil.transfer(session, msg, null, manager))
        return false;

      // reload the list
      loadValue(session, manager);
      // The reload makes the old selection indices out of date, so the selection is cleared.
      getSelection().deselectAll();

      // notify the daemon to reload its licenses
      session.sendMessage(new ReloadLicenseMessage());

      // ask the platform to reload
      BRemoteDaemonPlatform.make(session, null).requestReload();
    }
    catch (ConnectException ce)
    {
      // A connection failure here is rethrown wrapped; deleteFile returns false for the same case.
      throw new BajaRuntimeException(ce);
    }
    return true;

  }

  /**
   * Delete file.  Return true if success.
   */
  public boolean deleteFile(int index) throws AuthenticationException
  {
    try
    {
      if (session == null)
        return false;

      // Same steps as deleteFiles, but with a single delete message for one index.
      if (!DaemonFileUtil.transfer(session,
        FileTransferMessage.makeDelete(((Model)getModel()).getFilePath(index), session.getFileSpace()), null, manager))
        return false;

      // reload the list
      loadValue(session, manager);
      getSelection().deselectAll();

      // notify the daemon to reload its licenses
      session.sendMessage(new ReloadLicenseMessage());

      // ask the platform to reload
      BRemoteDaemonPlatform.make(session, null).requestReload();
    }
    catch (ConnectException ce)
    {
      // A connection failure is reported as false, not thrown.
      return false;
    }

    return true;

  }

  /**
   * This method will load the UI with the current daemon's info
   *
   * @param session The currently active Daemon's session
   */
  public void loadValue(BDaemonSession session, BLicenseManager manager) throws AuthenticationException
  {
    // Both are stored before loading because Model.loadValue and getHostId read the session from
    // this list.
    this.manager = manager;
    this.session = session;
    ((Model)getModel()).loadValue();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BLicenseManager manager;
  private BDaemonSession session;
}
