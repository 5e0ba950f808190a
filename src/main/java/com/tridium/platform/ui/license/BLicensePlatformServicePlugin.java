/*
 * Workbench view that manages the license and certificate files of a remote host through its
 * license platform service. It shows the host name, host id and brand id, then two lists:
 * installed licenses and installed certificates, each with its own command bindings and buttons.
 * doLoadValue must run before any command, because it reads the host id, version, read-only and
 * brand-change flags from the system platform service and loads both list models from the host
 * file space. New licenses and certificates can come from local files, dropped files, the local
 * license database or the online portal. Each source yields LicenseSync add/update/remove sets,
 * and sync() writes or deletes these over the fox license channel, then reloads the view and, for
 * license changes, offers a station restart or reboot.
 */
package com.tridium.platform.ui.license;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.fox.sys.file.BFoxFileStore;
import com.tridium.platform.BPlatform;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BDaemonAccessLevel;
import com.tridium.platform.fox.BLicenseChannel;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.BLicensePlatformService;
import com.tridium.platform.license.BrandProps;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseModel;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.BFileChooserListView;
import com.tridium.platform.ui.util.BIBeamPane;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.ExtPathFilter;
import com.tridium.platform.ui.util.IFilePathFilter;
import com.tridium.sys.Nre;
import com.tridium.sys.license.dom.Feature;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorLicense;
import com.tridium.ui.util.LabelUtil;
import com.tridium.util.ArrayUtil;
import com.tridium.workbench.tools.BRequestLicenseTool;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.util.Version;
import javax.baja.workbench.view.BWbComponentView;
import javax.baja.xml.XElem;

/**
 * Implements CommandBindings.Support so that every bound command's enable state passes through
 * setBoundCommandEnabled. That method combines the selection-based state with the host's read-only
 * and brand-change flags.
 */
public class BLicensePlatformServicePlugin extends BWbComponentView implements CommandBindings.Support
{

////////////////////////////////////////////////////////////////
//  Inner Classes
////////////////////////////////////////////////////////////////

  private class LicenseValidator implements IFileFilter, IFilter
  {
    /**
     * Generic filter entry point: anything that is not a BIFile is rejected, and the BIFile
     * overload decides the rest.
     */
    public boolean accept(Object obj)
    {
      return (obj instanceof BIFile) && accept((BIFile)obj);
    }

    /**
     * A .license file passes only if its host id matches this host, its brand does not conflict
     * with the current brand and it permits local Workbench access. Each rejection shows its own
     * error dialog before returning false, so filtering many files can show several dialogs. Other
     * file types are rejected silently, and any parsing failure is rethrown as a localized runtime
     * exception.
     */
    public boolean accept(BIFile file)
    {
      try
      {
        if (file instanceof BLicenseFile)
        {
          LicenseInfo license = new LicenseInfo(file);

          if (hostId.equals(license.vendorLicense.getHostId()))
          {
            // A brand mismatch counts only when both brands are known; with brandId null, any
            // branded license is accepted.
            if (brandId != null && license.vendorLicense.getBrandId() != null &&
                !brandId.equals(license.vendorLicense.getBrandId()))
            {
              BDialog.error(BLicensePlatformServicePlugin.this, lex.getText("LicensePlatformServicePlugin.cantChangeBrand.title"),
                             lex.getText("LicensePlatformServicePlugin.cantChangeBrand.message", new Object[] { license }));
              return false;
            }

            if (license.allowsLocalWbAccess())
              return true;

            BDialog.error(BLicensePlatformServicePlugin.this, lex.getText("LicensePlatformServicePlugin.noAccess.title"),
                           lex.getText("LicensePlatformServicePlugin.noAccess.message", new Object[] { license }));
            return false;
          }
          else
          {
            BDialog.error(BLicensePlatformServicePlugin.this, lex.getText("LicensePlatformServicePlugin.badHostId.title"),
                           lex.getText("LicensePlatformServicePlugin.badHostId.message", new Object[] { license }));
            return false;
          }
        }
        else if (file instanceof BLicenseArchiveFile
        )
        {
          // Counts archive licenses for this host whose brand matches or is null; licenses with a
          // different brand are skipped rather than rejecting the archive.
          int nUpdates = 0;
          VendorLicense[] vendorLicenses = ((BLicenseArchiveFile)file).getLicenses(hostId);
          for (VendorLicense vendorLicense : vendorLicenses)
          {
            if (brandId == null ||
                vendorLicense.getBrandId() == null ||
                brandId.equals(vendorLicense.getBrandId()))
            {
              LicenseInfo license = new LicenseInfo(vendorLicense, file);
              // A single matching license without local Workbench access rejects the whole
              // archive.
              if (!license.allowsLocalWbAccess())
              {
                BDialog.error(BLicensePlatformServicePlugin.this, lex.getText("LicensePlatformServicePlugin.noAccess.title"),
                               lex.getText("LicensePlatformServicePlugin.noAccess.message", new Object[] { license }));
                return false;
              }
              else
                nUpdates++;
            }
          }

          // An archive with no license for this host and brand is rejected with its own dialog.
          if (nUpdates != 0)
            return true;

          BDialog.error(BLicensePlatformServicePlugin.this, lex.getText("LicensePlatformServicePlugin.noHostLicenses.title"),
                         lex.getText("LicensePlatformServicePlugin.noHostLicenses.message"));
          return false;
        }
        else return false;
      }
      catch(Exception e) { throw new LocalizableRuntimeException("platform", "LicensePlatformServicePlugin.addLicenseException", e); }
    }
    public String getDescription(Context cx) { return("TODO"); }
  }

  /**
   * Chooser list model with a second column that shows the host id read from each .license file,
   * so the user can see which files belong to this host.
   */
  public static class LicenseListModel extends BFileChooserListView.ListModel
  {
    public int getColumnCount() { return(2); }

    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0: return(UiLexicon.bajaui().getText("fileChooser.name"));
        case 1: return(lex.getText("LicensePlatformServicePlugin.hostIdLabel"));
      }
      return("");
    }

    public Object getValueAt(int row, int col)
    {
      // Each row is expected to hold a BIFile; the cast fails otherwise.
      BIFile file = (BIFile)kids[row];
      switch(col)
      {
        case 0: return(super.getValueAt(row, col));
        case 1:
        {
          try
          {
            // Archives and other files show an empty host id, and an unreadable license file also
            // falls back to empty instead of failing the whole list.
            if (file.getExtension() != null && file instanceof BLicenseFile)
            {
              LicenseInfo license = new LicenseInfo(file);
              return(license.vendorLicense.getHostId());
            }
            else return("");
          }
          catch(Exception e) { return(""); }
        }
      }
      return(null);
    }
  }

  /**
   * Handles a file transferred into the license list. The file's licenses for this host and brand
   * are diffed against the installed ones and applied through sync(), the same path the import
   * command takes.
   */
  private class LicenseTransfer implements BFileInfoList.ListTransfer
  {
    public void processFile(BIFile file) throws Exception
    {
      LicenseInfo[] toInstall = PortalLicenseUtil.getLicenseInfo(file, hostId, brandId);
      LicenseInfo[] installed = (LicenseInfo[])licenseModel.getInfo();
      LicenseSync<LicenseInfo> sync = PortalLicenseUtil.syncLicenses(hostId, installed, toInstall);
      sync(sync, null);
    }
  }

  /**
   * Certificate counterpart: the transferred file becomes one CertificateInfo, diffed against the
   * installed certificates. No license sync is passed, so no restart prompt follows.
   */
  private class CertificateTransfer implements BFileInfoList.ListTransfer
  {
    public void processFile(BIFile file) throws Exception
    {
      CertificateInfo[] toInstall = { new CertificateInfo(file) };
      CertificateInfo[] installed = (CertificateInfo[])certModel.getInfo();
      LicenseSync<CertificateInfo> sync = PortalLicenseUtil.syncCertificates(installed, toInstall);
      sync(null, sync);
    }
  }

  /**
   * Keeps at most one list selected at a time. When a list gains focus it becomes the transfer
   * target and the other list's selection is cleared, so commands and transfers act on the list
   * the user is working in.
   */
  private class FileListController extends CommandBindings.ListController
  {
    public FileListController(CommandBindings bindings)
    {
      super(bindings);
    }

    public void focusGained(BFocusEvent event)
    {
      setTransferWidget(getList());
      if (getList() == certs)
        licenses.getSelection().deselectAll();
      else
        certs.getSelection().deselectAll();
    }
  }

////////////////////////////////////////////////////////////////
//   Constructor
////////////////////////////////////////////////////////////////

  public BLicensePlatformServicePlugin()
  {
    // Layout: host facts on top, licenses on the left, certificates on the right, and a fixed
    // spacer box in the center between them.
    BIBeamPane contentPane = new BIBeamPane();

    // Host info
    BGridPane upperPane = new BGridPane(2);
    upperPane.setHalign(BHalign.left);
    upperPane.setValign(BValign.top);
    upperPane.setColumnGap(10);
    upperPane.setRowGap(6);
    upperPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "LicensePlatformServicePlugin.hostNameLabel"), true));
    upperPane.add(null, hostNameLabel = new BLabel());
    upperPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "LicensePlatformServicePlugin.hostIdLabel"), true));
    upperPane.add(null, hostIdLabel = new BLabel());
    upperPane.add(null, LabelUtil.makeLabel(LexiconText.make(TYPE, "LicensePlatformServicePlugin.brandIdLabel"), true));
    upperPane.add(null, brandIdLabel = new BLabel());
    contentPane.setTop(new BBorderPane(upperPane, 0, 0, 6, 0));

    // Installed Licenses
    licenses = new BFileInfoList(licenseModel = new FileInfoListModel(SystemFilePaths.getLicensesDirPath(true), "license", LicenseInfo.class), licenseFilter, new LicenseValidator(), new LicenseTransfer());
    // Import and export are built against the license list, while view and delete come from
    // BFileInfoList itself.
    importLicenseCommand = new ImportCommand(licenses);
    exportLicenseCommand = new ExportCommand(licenses);
    viewLicenseCommand = licenses.getViewCommand();
    deleteLicenseCommand = licenses.getDeleteCommand();
    changeBrandLicenseCommand = new ChangeBrandLicenseCommand(licenses);

    CommandBindings bindings = new CommandBindings();
    // These policies give only the selection-based state; setBoundCommandEnabled then combines it
    // with the host flags.
    bindings.addCommand(importLicenseCommand, BCommandEnablePolicy.always);
    bindings.addCommand(exportLicenseCommand, BCommandEnablePolicy.anySelection);
    bindings.addCommand(viewLicenseCommand, BCommandEnablePolicy.singleSelection);
    bindings.addCommand(deleteLicenseCommand, BCommandEnablePolicy.anySelection);
    bindings.addCommand(changeBrandLicenseCommand, BCommandEnablePolicy.always);
    bindings.setDoubleClickCommand(viewLicenseCommand);
    // Registering this view as support routes every enable change through setBoundCommandEnabled.
    bindings.setSupport(this);
    licenses.setController(new FileListController(bindings));
    licenses.setSelection(licensesSelection = new CommandBindings.ListSelection(bindings));
    licenses.setMultipleSelection(true);

    licenseButtons = new BButtonPane();
    licenseButtons.setUniformColumnWidth(false);
    licenseButtons.add(importLicenseCommand);
    licenseButtons.add(exportLicenseCommand);
    licenseButtons.add(viewLicenseCommand);
    licenseButtons.add(deleteLicenseCommand);

    BLabel label;
    contentPane.setLeft(new BEdgePane(label = new BLabel(lex.getText("LicensePlatformServicePlugin.licenseList.header")), licenseButtons,
      null, null,
      new BBorderPane(new BBorderPane(licenses, BBorder.inset, BInsets.DEFAULT), 5, 0, 5, 0)));
    label.setHalign(BHalign.left);


    // Certificates
    certs = new BFileInfoList(certModel = new FileInfoListModel(SystemFilePaths.getCertificatesDirPath(true), "certificate", CertificateInfo.class), certFilter, new CertificateTransfer());
    addCertCommand = new AddCertCommand(certs);
    viewCertificateCommand = certs.getViewCommand();
    deleteCertificateCommand = certs.getDeleteCommand();

    // A separate binding set, so certificate commands follow only the certificate list's
    // selection.
    bindings = new CommandBindings();
    bindings.addCommand(addCertCommand, BCommandEnablePolicy.always);
    bindings.addCommand(viewCertificateCommand, BCommandEnablePolicy.singleSelection);
    bindings.addCommand(deleteCertificateCommand, BCommandEnablePolicy.anySelection);
    bindings.setDoubleClickCommand(viewCertificateCommand);
    bindings.setSupport(this);
    certs.setController(new FileListController(bindings));
    certs.setSelection(certsSelection = new CommandBindings.ListSelection(bindings));
    certs.setMultipleSelection(true);

    certButtons = new BButtonPane();
    certButtons.setUniformColumnWidth(false);
    certButtons.add(addCertCommand);
    certButtons.add(viewCertificateCommand);
    certButtons.add(deleteCertificateCommand);
    contentPane.setRight(new BEdgePane(label = new BLabel(lex.getText("LicensePlatformServicePlugin.certList.header")), certButtons,
      null, null,
      new BBorderPane(new BBorderPane(certs, BBorder.inset, BInsets.DEFAULT), 5, 0, 5, 0)));
    label.setHalign(BHalign.left);

    contentPane.setCenter(new BBox(20, 0));

    setContent(new BTitlePane(getTypeDisplayName(null), new BBorderPane(contentPane)));
    // Component events are registered by hand in doLoadValue rather than automatically.
    autoRegisterForComponentEvents = false;
  }

////////////////////////////////////////////////////////////////
//   Class
////////////////////////////////////////////////////////////////

  public Type getType() { return(TYPE); }
  public static final Type TYPE = Sys.loadType(BLicensePlatformServicePlugin.class);

////////////////////////////////////////////////////////////////
//   Events
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The loaded value must be a BLicensePlatformService; the cast fails otherwise.
    BLicensePlatformService service = (BLicensePlatformService)value;
    registerForComponentEvents(service, 4);
    // poll() is called on both services before their properties are read.
    service.poll();

    hostNameLabel.setText(service.getHost().getNavDisplayName(null));

    BSystemPlatformService system = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(service);
    system.poll();
    system.lease();
    hostId = system.getHostId();
    hostIdLabel.setText(hostId);

    // An empty version string is treated as 3.0, since Version is otherwise built from the
    // reported text. The version is later passed to the portal lookup in getOnline.
    if (system.getNiagaraVersion().equals(""))
      niagaraVersion = new Version("3.0");
    else niagaraVersion = new Version(system.getNiagaraVersion());

    isLicenseReadonly = system.getIsLicenseReadonly();
    isBrandChangeAllowed = system.getAllowBrandChange();

    // Both list models read from the host file space. findBrandId reads the loaded license model,
    // so it must follow licenseModel.loadValue.
    fileSpace = (BFileSpace)BOrd.make("file:").get(service);
    certModel.loadValue(fileSpace);
    licenseModel.loadValue(fileSpace);
    findBrandId();
    // Enable states are recomputed last because the read-only and brand-change flags were only
    // just read.
    licensesSelection.setCommandEnabledStates();
    certsSelection.setCommandEnabledStates();
  }

  /**
   * Commands that change files on the host stay disabled on a read-only host even when the
   * selection allows them, and change-brand also needs brand change to be allowed. For example,
   * delete with two rows selected on a read-only host gets binding state true and result false.
   * Export and view follow the binding state alone.
   */
  public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
  {
    boolean combinedEnabledState = false;

    if (command == importLicenseCommand || command == deleteLicenseCommand || command == addCertCommand || command == deleteCertificateCommand)
      combinedEnabledState = bindingBasedState && !isLicenseReadonly;
    else if (command == changeBrandLicenseCommand)
      combinedEnabledState = bindingBasedState && !isLicenseReadonly && isBrandChangeAllowed;
    else
      combinedEnabledState = bindingBasedState;

    command.setEnabled(combinedEnabledState);
  }

  /**
   * Takes the brand of the first installed license that has one, skipping licenses whose brand is
   * null. Only when none has a brand does it fall back to the brand.id property read through
   * BrandProps from the host file space. The label shows empty text when the brand is still null.
   */
  protected void findBrandId() throws Exception
  {
    brandId = null;
    for(int i=0; brandId == null && i<licenseModel.getItemCount(); i++)
    {
      VendorLicense lic = ((LicenseInfo)licenseModel.getInfo(i)).vendorLicense;
      brandId = lic.getBrandId();
    }

    if (brandId == null)  
      brandId = new BrandProps(fileSpace).get("brand.id", null); 

    brandIdLabel.setText((brandId == null) ? "" : brandId); 
  }

  /**
   * Collects this host's licenses from the local license database. A license is kept when it or
   * the tracked brand is null, or the two brands match, and each kept license then becomes the
   * tracked brand, including a null one. For example, with brandId null and database brands [null,
   * A, B, A], the result is [null, A, A]. The results carry no source file.
   */
  protected LicenseInfo[] getDatabaseLicenses() throws Exception
  {
    List<LicenseInfo> result = new ArrayList<>();
    VendorLicense[] dbLicenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId);
    String currentBrand = brandId;
    for(VendorLicense dbLicense : dbLicenses)
      if ((dbLicense.getBrandId() == null) || (currentBrand == null) || (currentBrand.equals(dbLicense.getBrandId())))
      {
        result.add(new LicenseInfo(dbLicense, null));
        currentBrand = dbLicense.getBrandId();
      }
    return ArrayUtil.arrayFromCollection(result, LicenseInfo[]::new);
  }

  /**
   * Writes one license or certificate to its installed path on the host through the fox license
   * channel. The message describes the target: not a directory, not read-only, modified now, rw
   * permissions, and size given as the character length of the XML content in text form.
   * try-with-resources closes the channel stream even when write throws.
   */
  protected void saveToStation(IFileInfo fileInfo) throws Exception
  {
    long size = fileInfo.getXmlContent().length();

    // send the file, default it read/write
    // force dir and readonly to off

    BFoxSession foxSession = (BFoxSession)fileSpace.getSession();
    // The channel is looked up by the name "license" on the session's connection; the file space
    // must be a fox file space with a session, or these casts fail.
    BLicenseChannel licenseChannel = (BLicenseChannel)foxSession.getConnection().getChannels().get("license", BLicenseChannel.TYPE);
    FoxMessage message = new FoxMessage();
    message.add("dir", false);
    message.add("readonly", false);
    message.add("modified", BAbsTime.now().getMillis());
    message.add("size", String.valueOf(size));
    message.add("permissions", "rw");
    BFoxFileStore fileStore = BFileChannel.msgToStore((BFoxFileSpace)fileSpace, fileInfo.getInstalledFilePath(true), message);
    try(OutputStream out = licenseChannel.write(fileStore))
    {
      fileInfo.write(out);
    }
  }

  /**
   * Deletes the file at the installed path through the same channel. It builds the same attribute
   * message as saveToStation so that msgToStore can describe the target store.
   */
  protected void removeFromStation(IFileInfo fileInfo) throws Exception
  {
    long size = fileInfo.getXmlContent().length();

    BFoxSession foxSession = (BFoxSession)fileSpace.getSession();
    BLicenseChannel licenseChannel = (BLicenseChannel)foxSession.getConnection().getChannels().get("license", BLicenseChannel.TYPE);
    FoxMessage message = new FoxMessage();
    message.add("dir", false);
    message.add("readonly", false);
    message.add("modified", BAbsTime.now().getMillis());
    message.add("size", String.valueOf(size));
    message.add("permissions", "rw");
    BFoxFileStore fileStore = BFileChannel.msgToStore((BFoxFileSpace)fileSpace, fileInfo.getInstalledFilePath(true), message);
    licenseChannel.delete(fileStore);
  }

  /**
   * Applies license removes, then adds, then updates, followed by certificate adds and updates;
   * certificates are never removed here. Either argument may be null. Each change goes to the host
   * at once, so an exception part-way leaves earlier changes applied and skips the summary dialog
   * and the reload. Only a license add or update sets restart; removals alone and certificate
   * changes do not.
   */
  protected void sync(LicenseSync<LicenseInfo> licenseSync, LicenseSync<CertificateInfo> certSync) throws Exception
  {
    int count;
    boolean anyChanges = false;
    boolean restart = false;
    List<IFileInfo> allAdds = new ArrayList<>();
    List<IFileInfo> allUpdates = new ArrayList<>();
    List<IFileInfo> allRemoves = new ArrayList<>();

    if (licenseSync != null)
    {
      // Do removes first
      count = licenseSync.toRemove.size();
      // Items are recorded for the summary dialog before they are applied.
      allRemoves.addAll(licenseSync.toRemove);
      for(int i=0; i<count; i++)
      {
        LicenseInfo remove = licenseSync.toRemove.get(i);
        removeFromStation(remove);
        anyChanges = true;
      }

      // Now adds
      count = licenseSync.toAdd.size();
      allAdds.addAll(licenseSync.toAdd);
      for(int i=0; i<count; i++)
      {
        LicenseInfo add = licenseSync.toAdd.get(i);
        saveToStation(add);
        restart = true;
        anyChanges = true;
      }

      // Now updates
      count = licenseSync.toUpdate.size();
      allUpdates.addAll(licenseSync.toUpdate);
      for(int i=0; i<count; i++)
      {
        LicenseInfo update = licenseSync.toUpdate.get(i);
        saveToStation(update);
        restart = true;
        anyChanges = true;
      }
    }

    if (certSync != null)
    {
      // No removes for certs

      // Adds
      count = certSync.toAdd.size();
      allAdds.addAll(certSync.toAdd);
      for(int i=0; i<count; i++)
      {
        CertificateInfo add = certSync.toAdd.get(i);
        saveToStation(add);
        anyChanges = true;
      }

      // Now updates
      count = certSync.toUpdate.size();
      allUpdates.addAll(certSync.toUpdate);
      for(int i=0; i<count; i++)
      {
        CertificateInfo update = certSync.toUpdate.get(i);
        saveToStation(update);
        anyChanges = true;
      }
    }

    // When nothing changed, the user is told the host is already current and the view is not
    // reloaded.
    if (anyChanges)
    {
      if (restart)
      {
        BSystemPlatformService sys = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get(getCurrentValue());
        sys.lease();
        // A host that does not allow a station restart needs a reboot instead; the message texts
        // and the permission check both switch on this.
        boolean requireReboot = !sys.getAllowStationRestart();
        // A restart needs local daemon access of at least restricted; in the reboot case the flag
        // is read from getIsServiceReadonly.
        boolean hasPermission = requireReboot ? sys.getIsServiceReadonly() : sys.getLocalDaemonAccess().atLeast(BDaemonAccessLevel.restricted);
        String confirmMessage = requireReboot ? lex.getText("LicensePlatformServicePlugin.sync.rebootMessage") : lex.getText("LicensePlatformServicePlugin.sync.restartMessage");
        String requiredMessage = requireReboot ? lex.getText("LicensePlatformServicePlugin.sync.rebootRequiredMessage") : lex.getText("LicensePlatformServicePlugin.sync.restartRequiredMessage");

        // Only a user with permission is offered the restart. Answering Yes restarts the station
        // and returns without reloading the view.
        if (hasPermission)
        {
          BWidget content = UiUtil.buildUpdateDescription(
            lex.getText("LicensePlatformServicePlugin.sync.successMessage"),
            confirmMessage,
            allAdds,
            allUpdates,
            allRemoves);
          if (BDialog.YES == BDialog.confirm(this,
                                              lex.getText("LicensePlatformServicePlugin.sync.successTitle"),
                                              content,
                                              BDialog.YES_NO))
          {
            sys.restartStation();
            return;
          }
        }
        else
        {
          // Without permission, the summary tells the user that a restart or reboot is still
          // required.
          BWidget content = UiUtil.buildUpdateDescription(
            lex.getText("LicensePlatformServicePlugin.sync.successMessage"),
            requiredMessage,
            allAdds,
            allUpdates,
            allRemoves);
          BDialog.message(this,
                           lex.getText("LicensePlatformServicePlugin.sync.successTitle"),
                           content);
        }
      }
      else
      {
        BWidget content = UiUtil.buildUpdateDescription(
          lex.getText("LicensePlatformServicePlugin.sync.successMessage"),
          null,
          allAdds,
          allUpdates,
          allRemoves);
        BDialog.message(this,
          lex.getText("LicensePlatformServicePlugin.sync.successTitle"),
          content);
      }
      // The reload rereads host state and both lists so they show the new files.
      loadValue(getCurrentValue());
    }
    else
      BDialog.message(this, lex.getText("LicensePlatformServicePlugin.sync.currentTitle"),
                      lex.getText("LicensePlatformServicePlugin.sync.currentMessage"));
  }

////////////////////////////////////////////////////////////////
//   Static attributes
////////////////////////////////////////////////////////////////

  private static IFileFilter licenseFilter = new ExtFileFilter("TODO", "license,lar");
  /**
   * Export may only write .lar archives, while import accepts both .license and .lar through
   * licenseFilter.
   */
  private static IFileFilter larFilter = new ExtFileFilter("TODO", "lar");
  private static IFilePathFilter larPathFilter = new ExtPathFilter("lar");
  private static IFileFilter certFilter = new ExtFileFilter("TODO", "certificate");

////////////////////////////////////////////////////////////////
//   Attributes
////////////////////////////////////////////////////////////////

  private BLabel hostNameLabel;
  private BLabel hostIdLabel;
  private BLabel brandIdLabel;
  private BFileInfoList certs;
  private FileInfoListModel certModel;
  private BFileInfoList licenses;
  private FileInfoListModel licenseModel;
  private CommandBindings.ListSelection licensesSelection;
  private CommandBindings.ListSelection certsSelection;
  /**
   * Host version, read in doLoadValue and used only for the portal lookup in getOnline.
   */
  private Version niagaraVersion;
  private BFileSpace fileSpace;
  /**
   * Brand of the installed licenses or of the host brand properties. It is null when unknown,
   * which makes every brand check accept any license.
   */
  private String brandId;
  /**
   * Set from the system platform service in doLoadValue; the validator, transfers and syncs all
   * compare against it.
   */
  private String hostId;
  /**
   * Read from the host on each load, and combined into the enable state of the modifying commands.
   */
  private boolean isLicenseReadonly;
  private boolean isBrandChangeAllowed;
  private BButtonPane licenseButtons;
  private ImportCommand importLicenseCommand;
  private ExportCommand exportLicenseCommand;
  private Command viewLicenseCommand;
  private Command deleteLicenseCommand;
  private ChangeBrandLicenseCommand changeBrandLicenseCommand;
  /**
   * Created anew each time the change-brand dialog opens, and read after that dialog closes.
   */
  private BTextField brandField;
  private BButtonPane certButtons;
  private AddCertCommand addCertCommand;
  private Command viewCertificateCommand;
  private Command deleteCertificateCommand;

  /**
   * Subfolder of the license database directory that holds per-host copies, at <licenses
   * dir>/db/<hostId>/<name>.license.
   */
  private static final String LICENSE_DB_FOLDER = "db";
  private static final Lexicon lex = Lexicon.make("platform");  

////////////////////////////////////////////////////////////////
//   Commands
////////////////////////////////////////////////////////////////

  private class ExportCommand extends AsyncCommand
  {
    public ExportCommand(BList list)
    {
      super(list, TYPE.getModule(), "LicensePlatformServicePlugin.exportLicense");
    }
    
    /**
     * Writes the selected installed licenses into a .lar archive chosen by the user, defaulting to
     * licenses.lar in the local system home. An existing file is replaced only after confirmation.
     * Any failure is reported through CommandUtil.error.
     */
    public void doInvokeAsync()
    {
      try
      {
        BIFile currentSelection = BFileSystem.INSTANCE.getSysHome();
        FilePath path = BFileChooserDialog.chooseFilePath(
          this.getOwner(),
          BImage.make(lex.getText("LicensePlatformServicePlugin.exportDialog.icon")),
          lex.getText("LicensePlatformServicePlugin.exportDialog.title"),
          lex.getText("LicensePlatformServicePlugin.exportDialog.message"),
          currentSelection,
          larFilter,
          larPathFilter,
          new LicenseListModel(),
          "licenses.lar");
        if (path != null)
        {
          BLicenseArchiveFile dest = (BLicenseArchiveFile)BFileSystem.INSTANCE.findFile(path);

          if (dest == null)
            dest = (BLicenseArchiveFile)BFileSystem.INSTANCE.makeFile(path);
          else if (BDialog.NO == BDialog.confirm(getOwner(), lex.getText("LicensePlatformServicePlugin.replaceFileDialog.title"),
                                                   lex.getText("LicensePlatformServicePlugin.replaceFileDialog.message", new Object[] { path.getName() })))
            return;

          // When the archive goes straight into the licenses directory, the license model is
          // reloaded first, and the selected rows are read after that reload.
          if (path.getParent().getBody().equals(SystemFilePaths.getLicensesDirPath(true).getBody()))
            licenseModel.reload();

          // Each selected index maps to a model row, and each row adds its vendor license in
          // selection order.
          int[] sel = licenseModel.getSelection().getItems();
          VendorLicense[] licenses = new VendorLicense[sel.length];
          for(int i=0; i<sel.length; i++)
            licenses[i] = ((LicenseInfo)licenseModel.getInfo(sel[i])).vendorLicense;
          dest.writeLicenses(licenses);  
          BDialog.message(getOwner(), lex.getText("LicensePlatformServicePlugin.fileWrittenDialog.title"),
                           lex.getText("LicensePlatformServicePlugin.fileWrittenDialog.message", new Object[] { path.getName() }));
        }
      }
      catch (Throwable t) { CommandUtil.error(this, t); }
    }
  }

  private class ImportCommand extends AsyncCommand
  {
    public ImportCommand(BList list)
    {
      super(list, TYPE.getModule(), "LicensePlatformServicePlugin.importLicense");
    }

    /**
     * Lets the user pick .license or .lar files, starting in the licenses directory when it exists
     * and otherwise in the system home. Only files that pass LicenseValidator are kept, and each
     * failure shows its own dialog. The host- and brand-matching licenses of the kept files are
     * then synced against the installed ones. Nothing happens when no file passes.
     */
    private void importFile() throws Exception
    {
      BIFile currentSelection = BFileSystem.INSTANCE.findFile(SystemFilePaths.getLicensesDirPath(true));
      if (currentSelection == null)
        currentSelection = BFileSystem.INSTANCE.getSysHome();

      BIFile[] files = BFileChooserDialog.chooseFiles(
        this.getOwner(),
        BImage.make(lex.getText("LicensePlatformServicePlugin.importFileDialog.icon")),
        lex.getText("LicensePlatformServicePlugin.importFileDialog.title"),
        lex.getText("LicensePlatformServicePlugin.importFileDialog.message", new Object[] { hostNameLabel.getText() }),
        currentSelection,
        licenseFilter,
        licenseFilter,
        new LicenseListModel());

      // The validator reads hostId and brandId from this view at the moment each file is checked.
      List<BIFile> validated = Arrays.asList(files).stream().filter((new LicenseValidator())::accept).collect(Collectors.toList());

      if (validated.size() == 0)
        return;

      LicenseInfo[] toInstall = PortalLicenseUtil.getLicenseInfo(ArrayUtil.arrayFromCollection(validated, BIFile[]::new), hostId, brandId);
      LicenseInfo[] installed = (LicenseInfo[])licenseModel.getInfo();
      LicenseSync<LicenseInfo> sync = PortalLicenseUtil.syncLicenses(hostId, installed, toInstall);
      sync(sync, null);
    }

    public void requestLicense()
    {
      UiUtil.requestLicense(getOwner().getShell(), hostId);
    }

    /**
     * Fetches this host's licenses from the portal, and certificates for every vendor named by
     * installed licenses, installed certificates or portal licenses, then applies both in one
     * sync. Each stage swallows its own exceptions, so a failed license lookup still lets
     * certificates update, and the reverse. If both lookups fail, sync gets two nulls and reports
     * the host as current.
     */
    public void getOnline() throws Exception
    {
      LicenseInfo[] installedLicenses = (LicenseInfo[])licenseModel.getInfo();
      CertificateInfo[] installedCerts = (CertificateInfo[])certModel.getInfo();
      HashSet<String> vendorSet = new HashSet<>();
      for(LicenseInfo installedLicense : installedLicenses)
        vendorSet.add(installedLicense.vendorLicense.getVendor());
      for(CertificateInfo installedCert : installedCerts)
        vendorSet.add(installedCert.vendorCertificate.getVendor());

      boolean mustRequest = true;
      LicenseSync<LicenseInfo> licenseSync = null;
      LicenseSync<CertificateInfo> certSync = null;

      // This try/catch allows the certificates to still be updated if this throws
      try
      {
        List<LicenseModel> existingLicenseModels = PortalLicenseUtil.getExistingLicenses(hostId, brandId, niagaraVersion);
        // Only the first license model the portal returns is used, and an empty result is treated
        // as an empty portal license list.
        List<LicenseInfo> existingLicenseList = (existingLicenseModels.size() == 0)?Collections.emptyList():existingLicenseModels.get(0).getLicenseInfos();
        LicenseInfo[] portalLicenses = existingLicenseList.toArray(new LicenseInfo[existingLicenseList.size()]);
        licenseSync = PortalLicenseUtil.syncLicenses(hostId, installedLicenses, portalLicenses);

        for(LicenseInfo portalLicense : portalLicenses)
          vendorSet.add(portalLicense.vendorLicense.getVendor());

        // The request tool opens afterwards only when the portal offers no change and no installed
        // license is active now. If the portal call throws, mustRequest keeps its initial true.
        mustRequest = licenseSync.unchanged() &&
          (LicenseInfo.countActiveLicenses(installedLicenses, BAbsTime.now()) == 0);
      }
      catch(Exception e)
      {
        // Ignore
      }

      // This try/catch allows the licenses to still be updated if this throws
      try
      {
        String[] vendors = new String[vendorSet.size()];
        vendorSet.toArray(vendors);
        CertificateInfo[] portalCerts = CertificateInfo.make(PortalLicenseUtil.getCertificates(vendors));
        certSync = PortalLicenseUtil.syncCertificates(installedCerts, portalCerts);
      }
      catch(Exception e)
      {
        // Ignore
      }

      try
      {
        sync(licenseSync, certSync);
      }
      catch(Exception e)
      {
        // Ignore
      }

      if (mustRequest)
        BRequestLicenseTool.requestLicense(getWbShell(), hostId);
    }

    /**
     * On a read-only host the command fails with a localized error. A remote boot environment goes
     * straight to file import. Otherwise a dialog offers file and local database, plus either
     * get-online or request-license when the portal API is available, chosen by
     * requestLicensesOnline.
     */
    public void doInvokeAsync()
    {
      try
      {
        if (isLicenseReadonly)
          throw new LocalizableRuntimeException("platform",
            "LicensePlatformServicePlugin.readonlyLicenses");

        if (Nre.bootEnv.isRemote())
        {
          importFile();
          return;
        }

        BGridPane grid = new BGridPane(1);
        ToggleCommandGroup grp = new ToggleCommandGroup();

        BRadioButton useFile = new BRadioButton(grp, lex.getText("LicensePlatformServicePlugin.importType.file"), true);
        grid.add(null, useFile);

        BRadioButton useDb = new BRadioButton(grp, lex.getText("LicensePlatformServicePlugin.importType.localDb"), false);
        grid.add(null, useDb);

        LicenseInfo[] installedLicenses = (LicenseInfo[])licenseModel.getInfo();
        LicenseInfo[] dbLicenses = getDatabaseLicenses();
        // The database option is computed before the dialog and disabled when syncing it would
        // change nothing; if it is chosen, the same dbSync is applied.
        LicenseSync<LicenseInfo> dbSync = PortalLicenseUtil.syncLicenses(hostId, installedLicenses, dbLicenses);
        if (dbSync.unchanged())
          useDb.setEnabled(false);

        // Both online buttons are built but at most one is added to the grid, so a button that is
        // not added can never be selected.
        BRadioButton getOnline = new BRadioButton(grp, lex.getText("LicensePlatformServicePlugin.importType.getOnline"), false);
        BRadioButton requestLicense = new BRadioButton(grp, lex.getText("LicensePlatformServicePlugin.importType.requestLicense"), false);
        if (PortalLicenseUtil.isApiAvailable())
        {
          if (PortalLicenseUtil.requestLicensesOnline())
            grid.add(null, getOnline);
          else
            grid.add(null, requestLicense);
        }

        if (BDialog.OK == BDialog.open(getOwner(), lex.getText("LicensePlatformServicePlugin.importType.dlgTitle"),
                                        new BBorderPane(grid, 10, 10, 10, 10), BDialog.OK_CANCEL))
        {
          if (useFile.isSelected())
            importFile();
          else if (useDb.isSelected())
            sync(dbSync, null);
          else if (getOnline.isSelected())
            getOnline();
          else if (requestLicense.isSelected())
            requestLicense();
        }

      }
      catch(Throwable t) { CommandUtil.error(this, t); }
    }
  }

  private class ChangeBrandLicenseCommand extends AsyncCommand
  {
    public ChangeBrandLicenseCommand(BList list)
    {
      super(list, TYPE.getModule(), "LicensePlatformServicePlugin.changeBrandLicense");
      // Starts disabled until setBoundCommandEnabled evaluates the host flags.
      setEnabled(false);
    }

    /**
     * Replaces the installed licenses with licenses for a new brand typed by the user. This
     * requires a known current brand, a non-empty new brand that differs from it, at least one
     * installed license and an available portal API. Portal licenses for the new brand are looked
     * up first, with the local license database as the fallback. After a final warning, the found
     * licenses are synced against the installed ones using the new brand feature.
     */
    public void doInvokeAsync()
    {
      try
      {
        if (isLicenseReadonly)
          throw new LocalizableRuntimeException("platform", "LicensePlatformServicePlugin.readonlyLicenses");

        if (!isBrandChangeAllowed)
          throw new LocalizableRuntimeException("platform", "LicensePlatformServicePlugin.readonlyBrand");

        BGridPane grid = new BGridPane(1);
        BEdgePane pane = new BEdgePane();
        pane.setTop(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandMessage")));

        BGridPane brandGrid = new BGridPane(1);
        brandField = new BTextField("", 40);
        brandField.setEnabled(true);
        brandGrid.add("brandField", brandField);
        pane.setCenter(brandGrid);
        grid.add(null, pane);

        if (BDialog.CANCEL == BDialog.open(getOwner(),
          lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
          new BBorderPane(grid, 10, 10, 10, 10), BDialog.OK_CANCEL))
          return;

        if(brandId == null)
        {
          BDialog.error(getOwner(),
          lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
          new BBorderPane(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandLicense.noExistingBrand")), 10, 10, 10, 10));
          return;
        }

        String newBrand = brandField.getText();
        // Input equal to the current brand is rejected along with empty input; for example,
        // current brand A and input A shows brandNotUnique.
        if(newBrand.isEmpty() || brandId.equals(newBrand))
        {
          BDialog.error(getOwner(),
          lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
          new BBorderPane(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandLicense.brandNotUnique")), 10, 10, 10, 10));
          return;
        }

        LicenseInfo[] existingLicenses = (LicenseInfo[])licenses.getFileInfoListModel().getInfo();
        if(existingLicenses == null || existingLicenses.length == 0)
        {
          BDialog.error(getOwner(),
          lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
          new BBorderPane(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandLicense.noDeviceLicense")), 10, 10, 10, 10));
          return;
        }

        boolean checkAgainstLocalLicenseDb = true;
        List<VendorLicense> brandedLicenses = new ArrayList<>();
        if (PortalLicenseUtil.isApiAvailable())
        {
          try
          {
            // The version is passed as null here, unlike getOnline, which passes the host version.
            List<LicenseModel> brandedModels = PortalLicenseUtil.getExistingLicenses(hostId, newBrand, null);
            for (LicenseModel brandedModel : brandedModels)
            {
                for(XElem licenseElem: brandedModel.getLicenseElements())
                {
                  // Every portal license element is stored in the local database, including ones
                  // for other brands, until the first one with the new brand ends the inner loop.
                  // The outer loop then goes on to the next model, so each model can add one
                  // branded license.
                  VendorLicense brandedLicense = VendorLicense.make("portal", licenseElem);
                  brandedLicense.load("portal", licenseElem);

                  //update portal brand license in db
                  LicenseDatabase.LOCAL_INSTANCE.add(brandedLicense);

                  String vendorLicenseBrand = brandedLicense.getBrandId();
                  if(vendorLicenseBrand != null && vendorLicenseBrand.equals(newBrand))
                  {
                    brandedLicenses.add(brandedLicense);
                    checkAgainstLocalLicenseDb = false; //found branded license on portal, ignore any existing local db licenses
                    break;
                  }
                }
            }
          }
          catch (Exception e)
          {
            // Portal errors are only logged. The local database check then runs because its flag
            // was never cleared.
            BPlatform.log.log(Level.WARNING,
              lex.getText("LicensePlatformServicePlugin.changeBrandLicense.portalLicensesError"), e);
          }

        }
        else
        {
            // Without the portal API the command stops after an informational dialog, and the
            // local database is not consulted.
            BDialog.open(getOwner(),
            lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandLicense.noPortalApi")), 10, 10, 10, 10),
              BDialog.OK);
            return;
        }

        //Fallback to checking local license db for branded licenses
        if(checkAgainstLocalLicenseDb)
        {
            VendorLicense[] dbLicenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId, newBrand);
            Collections.addAll(brandedLicenses,dbLicenses);
        }

        //we should have at least one branded license at this point
        if(brandedLicenses.isEmpty() || !brandedLicenseExists(brandedLicenses))
        {
          BDialog.error(getOwner(),
          lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
          new BBorderPane(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandLicense.noLicenses", new Object[] {newBrand})), 10, 10, 10, 10));
          return;
        }

        if (BDialog.CANCEL == BDialog.open(getOwner(),
          lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
          new BBorderPane(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandWarning")), 10, 10, 10, 10), BDialog.OK_CANCEL))
          return;

        // brandFeature ends as the brand feature of the last license in the list, and that single
        // value is passed to the sync.
        ArrayList<LicenseInfo> toAdd = new ArrayList<>();
        Feature.Brand brandFeature = null;
        for(VendorLicense license : brandedLicenses)
        {
          brandFeature = license.getBrandFeature();
          // Each license is paired with its copy under <licenses dir>/db/<hostId>/<name>.license;
          // findFile gives null when no such copy exists.
          FilePath brandedLicenseFilePath = LicenseDatabase.LICENSES_DIR_PATH.merge(LICENSE_DB_FOLDER).merge(hostId).merge(license.getLicenseName()+".license");
          BIFile brandedLicenseFile = BFileSystem.INSTANCE.findFile(brandedLicenseFilePath);
          toAdd.add(new LicenseInfo(license, brandedLicenseFile));
        }

        try
        {
          // Sync errors show a brand-specific error dialog instead of the generic command error.
          LicenseSync<LicenseInfo> sync = PortalLicenseUtil.syncLicenses(hostId, brandFeature, existingLicenses, toAdd.toArray(new LicenseInfo[0]));
          sync(sync, null);
        }
        catch(Exception e)
        {
          BDialog.error(getOwner(),
            lex.getText("LicensePlatformServicePlugin.changeBrandLicense.dialogTitle"),
            new BBorderPane(new BLabel(lex.getText("LicensePlatformServicePlugin.changeBrandLicense.licenseChangeFailed")), 10, 10, 10, 10),e);
        }

      }
      catch (Throwable t) { CommandUtil.error(this, t); }
    }
  }

  /**
   * True when any license has a non-null, non-empty brand id; an empty list gives false.
   */
  private boolean brandedLicenseExists(List<VendorLicense> licenses)
  {
      for(VendorLicense license : licenses)
      {
        if(license.getBrandId() != null && !license.getBrandId().isEmpty())
          return true;
      }
      return false;
  }


  private class AddCertCommand extends AsyncCommand
  {
    public AddCertCommand(BList list)
    {
      super(list, TYPE.getModule(), "LicensePlatformServicePlugin.addCert");
    }
    /**
     * After a read-only check, lets the user choose .certificate files, starting in the
     * certificates directory or the system home. The chosen files are synced against the installed
     * certificates, and any failure there is rewrapped as addCertException. The view is reloaded
     * again here even when sync found nothing to change.
     */
    public void doInvokeAsync()
    {
      try
      {
        if (isLicenseReadonly)
          throw new LocalizableRuntimeException("platform", "LicensePlatformServicePlugin.readonlyCertificates");
        BIFile currentSelection = BFileSystem.INSTANCE.findFile(SystemFilePaths.getCertificatesDirPath(true));
        if (currentSelection == null)
          currentSelection = BFileSystem.INSTANCE.getSysHome();

        BIFile[] certfiles = BFileChooserDialog.chooseFiles(
          this.getOwner(),
          BImage.make(lex.getText("LicensePlatformServicePlugin.addCertDialog.icon")),
          lex.getText("LicensePlatformServicePlugin.addCertDialog.title"),
          lex.getText("LicensePlatformServicePlugin.addCertDialog.message", new Object[] { hostNameLabel.getText() }),
          currentSelection,
          certFilter,
          certFilter);

        // Nothing is done when no file is chosen.
        if (certfiles.length > 0)
        {
          try
          {
            CertificateInfo[] toInstall = CertificateInfo.make(certfiles);
            CertificateInfo[] installed = (CertificateInfo[])certModel.getInfo();
            LicenseSync<CertificateInfo> sync = PortalLicenseUtil.syncCertificates(installed, toInstall);
            sync(null, sync);
          }
          catch(Exception e) { throw new LocalizableRuntimeException("platform", "LicensePlatformServicePlugin.addCertException", e); }
          loadValue(getCurrentValue());
        }
      }
      catch(Throwable t) { CommandUtil.error(this, t); }
    }
  }


}
