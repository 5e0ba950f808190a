/*
 * Builds and handles a web page for managing the license and certificate files on the local host.
 * `write` renders the message block, the table of installed files with a Delete button, and an
 * upload form with an optional restart or reboot checkbox. `save` checks storage and permissions,
 * picks a handler from the uploaded file's extension, and lets `sync` delete and write files.
 * After a change it reloads licenses and may restart the station or reboot the host. The nested
 * Delete command removes the files selected in the table. The table, the Delete command and the
 * two boolean field editors are created once per instance and shared by rendering and save
 * handling. Every entry point polls the platform services before reading the read-only flags.
 */
package com.tridium.platform.hx;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.daemon.message.ReloadLicenseMessage;
import com.tridium.platform.hx.util.HxBooleanHelper;
import com.tridium.platform.hx.util.HxMessageHelper;
import com.tridium.platform.hx.util.HxViewHelper;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.BLicensePlatformService;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.gx.BColor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

public class BHxLicensePlatformServiceEditor
  extends BHxView
{
  /**
   * Shared instance; the constructor is protected, so other code is expected to use this singleton
   * rather than build its own.
   */
  public static final BHxLicensePlatformServiceEditor INSTANCE = new BHxLicensePlatformServiceEditor();
  
  protected BHxLicensePlatformServiceEditor() 
  {
    // Field initializers run before this body, so `table` is already built here. Registering the
    // command lets its `handle` receive the delete event posted by the button.
    registerEvent(delete = new Delete(table));
    
    // These names match the hidden inputs "systemReboot.value" and "systemRestart.value" written
    // in `write`, so a posted form always carries both values even when only one checkbox is
    // shown.
    rebootFE   = HxBooleanHelper.makeFE("systemReboot", null);
    restartFE  = HxBooleanHelper.makeFE("systemRestart", null);
  }
 
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType()  { return TYPE; }
  public final static Type TYPE = Sys.loadType(BHxLicensePlatformServiceEditor.class);
  
////////////////////////////////////////////////////////////////
// Rendering
////////////////////////////////////////////////////////////////  

  /**
   * Render the view
   */

  public void write(HxOp op) throws Exception
  {
    // Multipart encoding is required because the form carries a file input.
    op.setMultiPartForm();

    BLicensePlatformService service = (BLicensePlatformService) op.get();
    HtmlWriter out = op.getHtmlWriter();

    // write the message block (from last save success or failure)
    HxMessageHelper.writeMessage("LicensePlatformServiceEditor", op);

    // poll licenses
    BSystemPlatformService sysService = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
    // Polling refreshes the platform state, so the read-only and restart flags read below are
    // current for this render.
    sysService.poll();
    BLicensePlatformService licService = (BLicensePlatformService) Sys.getService(BLicensePlatformService.TYPE);
    licService.poll();

    // if storage is readonly don't allow add/delete
    boolean licenseReadonly = sysService.getIsLicenseReadonly();

    // if storage is readonly don't allow station restart
    // also don't allow station restart if configured not to do so
    boolean canRestart = sysService.getAllowStationRestart() && !licenseReadonly;

    // Reboot is offered only when both the service and the license storage are writable and a
    // local daemon session can be obtained.
    boolean canReboot = false;
    if ( !sysService.getIsServiceReadonly() && !licenseReadonly )
    {
      BDaemonSession localSession = LocalSessionUtil.getLocalSession();
      if ( localSession != null )
      {
        canReboot = true;
      }
    }

    // existing files
    out.w("<div class='tableViewHeader';'>");
    out.w("<b>").w(((Lexicon) op.getLexicon("platform")).getHtmlSafeText("HxLicensePlatformServiceEditor.files.header")).w("</b>");
    out.w("</div>");
    try {
      // The table lists files on disk, so it is rendered under this code's own privileges. The
      // wrapper exception is unwrapped below so callers see the original exception.
      AccessController.doPrivileged( (PrivilegedExceptionAction<Void>) () -> {
        table.write(service, op);
        return null;
      });
    }
    catch(PrivilegedActionException pae) {
      throw pae.getException();
    }
    out.w("<div class='tableViewToolbar'; style='border-bottom: 1px solid black;'>");
    delete.writeButton(op);
    out.w("</div>");
    out.w("<br/>");
    out.w("<br/>");
    
    // upload
    out.w("<div class='tableViewHeader'; style='border-top: 1px solid black;'>");
    out.w("<b>").w(((Lexicon) op.getLexicon("platform")).getHtmlSafeText("HxLicensePlatformServiceEditor.upload.header")).w("</b>");
    out.w("</div>");
    
    out.w("<table cellpadding='5'>");      
    out.w("<tr>");
    out.w("<td><b>").w(((Lexicon) op.getLexicon("platform")).getHtmlSafeText("HxLicensePlatformServiceEditor.upload.file")).w("</b></td>");
    out.w("<td><input ");
    out.attr("type", "file");
    out.w(' ');
    out.attr("name", op.scope("file"));
    // The file input is disabled when license storage is read-only or the user lacks admin-invoke
    // on the license service. `save` repeats the same check, so the disabled attribute is not the
    // only guard.
    if ( licenseReadonly || !BUser.getCurrentAuthenticatedUser().getPermissionsFor(licService).hasAdminInvoke() ) out.w(" ").attr("disabled", "disabled");
    out.w("/></td>\n");
    out.w("</tr>");
    
    // Restart takes precedence over reboot: at most one checkbox is rendered, and it starts
    // checked (TRUE).
    if ( canRestart )
    {
      out.w("<tr>");
      out.w("<td><b>").w(((Lexicon) op.getLexicon("platform")).getHtmlSafeText("HxLicensePlatformServiceEditor.restart")).w("</b></td>");
      out.w("<td>");
      restartFE.write(BBoolean.TRUE, op);
      out.w("</td>\n");
      out.w("</tr>");

      // The hidden false value stands in for the unrendered reboot editor, so `save` reads false
      // for it instead of a missing parameter.
      out.w("<input type='hidden' name='" + op.scope("systemReboot.value") + "' value='false' />");
    }
    else if ( canReboot )
    {
      out.w("<tr>");
      out.w("<td><b>").w(((Lexicon) op.getLexicon("platform")).getHtmlSafeText("HxLicensePlatformServiceEditor.reboot")).w("</b></td>");
      out.w("<td>");
      rebootFE.write(BBoolean.TRUE, op);
      out.w("</td>\n");
      out.w("</tr>");

      out.w("<input type='hidden' name='" + op.scope("systemRestart.value") + "' value='false' />");
    }
    else
    {
      // With neither option available, both values post as false. A successful upload then only
      // reloads licenses and shows the need-restart message.
      out.w("<input type='hidden' name='" + op.scope("systemReboot.value") + "' value='false' />");
      out.w("<input type='hidden' name='" + op.scope("systemRestart.value") + "' value='false' />");
    }
    
    out.w("</table>");
    
    out.w("<div class='tableViewToolbar'; style='border-bottom: 1px solid black;'>");
    out.w("<input ").attr("class", "button").w(" ").attr("type", "submit").w(" ");
    out.attr("value", ((Lexicon) op.getLexicon("platform")).getHtmlSafeText("HxLicensePlatformServiceEditor.upload.button"));
    if ( licenseReadonly || !BUser.getCurrentAuthenticatedUser().getPermissionsFor(licService).hasAdminInvoke() ) out.w(" ").attr("disabled", "disabled");
    out.w("/>&nbsp;");
    out.w("</div>");
  }

  /**
   * Handle an HxService save request and store submitted
   * parameters into the specified HxService value.
   */
  public BObject save(HxOp op) throws Exception
  {
    // Get current license state
    BSystemPlatformService sysService = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
    // Re-polls here instead of trusting what `write` saw, since state may change between rendering
    // and submission.
    sysService.poll();
    
    // if storage is write-enabled allow license changes
    boolean licenseReadonly = sysService.getIsLicenseReadonly();
    BLicensePlatformService licService = (BLicensePlatformService) Sys.getService(BLicensePlatformService.TYPE);
    licService.poll();
    // `perms` is used only to build the exception text; the check itself re-reads the permissions.
    BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor(licService);
    if ( licenseReadonly || !BUser.getCurrentAuthenticatedUser().getPermissionsFor(licService).hasAdminInvoke() ) 
    {
      throw new PermissionException("licenses readonly ("+licenseReadonly+") or insufficient permissions "+ perms.toString(null) + " < " + BPermissions.adminInvoke.toString(null));
    }
    
    // Get and process file uploaded by user
    BIFile file = op.getFile("file");
    if ( file != null )
    {
      // The extension comes from the client-supplied file name. Null becomes "" so it falls
      // through to the bad-file-type branch rather than throwing a NullPointerException.
      String extension = BajaFileUtil.getExtension(op.getFormValue("file"));
      if (extension == null) extension = "";

      if ( extension.equalsIgnoreCase("lar") )
      {
        // The archive object wraps the uploaded file's store so its contained licenses can be
        // read.
        BLicenseArchiveFile lar = new BLicenseArchiveFile();
        lar.setStore(file.getStore());
        
        LicenseSync<LicenseInfo> licenseSync;
        try {
          licenseSync = AccessController.doPrivileged((PrivilegedExceptionAction<LicenseSync<LicenseInfo>>) () ->
          {
            // Compares the licenses installed locally for this host against those in the archive.
            // `sync` treats a null result as no change.
            return PortalLicenseUtil.syncLicenses(Nre.getHostId(), LicenseInfo.listLocal(), LicenseInfo.make(lar.getLicenses()));
          });
        }
        catch(PrivilegedActionException pae) {
          throw pae.getException();
        }
        
        // Reboot and restart are applied only when `sync` actually wrote or removed files. An
        // unchanged set returns false and just shows the current-state message.
        if (sync(op, licenseSync, "LicensePlatformServicePlugin.sync.currentMessage", "LicensePlatformServicePlugin.sync.successMessage"))
        {
          // Reads the posted checkbox values, defaulting to FALSE. `write` always posts both
          // names, so a value is present either way.
          BBoolean reboot = (BBoolean) rebootFE.save(BBoolean.FALSE, op);
          BBoolean restart = (BBoolean) restartFE.save(BBoolean.FALSE, op);
          // Reboot wins over restart. When rebooting, no reload message is sent, since the host is
          // going down anyway.
          if ( reboot.getBoolean() )
          {
            sysService.reboot();    
            HxMessageHelper.appendMessage(
              "LicensePlatformServiceEditor",
              LexiconText.make("platform", "HxLicensePlatformServiceEditor.systemReboot.message"), op);
          }
          else
          {
            // Asks the platform daemon to reload licenses. This happens before any station
            // restart, so the restarted station sees the new files.
            LocalSessionUtil.getLocalSession().sendMessage(new ReloadLicenseMessage());
            
            if ( restart.getBoolean() )
            {
              sysService.restartStation();
              HxMessageHelper.appendMessage(
                "LicensePlatformServiceEditor",
                LexiconText.make("platform", "HxLicensePlatformServiceEditor.systemRestart.message"), op);

            }
            else
            {
              HxMessageHelper.appendMessage(
                "LicensePlatformServiceEditor",
                LexiconText.make("platform", "HxLicensePlatformServiceEditor.needRestart.message"), op);
            }
          }
        }
      }
      else if ( extension.equalsIgnoreCase("license") )
      {
        // A single license file is parsed directly from the upload.
        LicenseInfo license = new LicenseInfo(file);
        // Verify proper host
        if ( !license.vendorLicense.getHostId().equals(Nre.getHostId()) )
        {
          // A license issued for a different host id is rejected before any file is touched. The
          // message names the uploaded file.
          throw new LocalizableRuntimeException("platform", "LicensePlatformServicePlugin.badHostId.message", new Object[] { op.getFormValue("file") });
        }
        
        // Wrapped in an array because `syncLicenses` takes an array of licenses to install.
        final LicenseInfo[] toInstall = new LicenseInfo[] { license };
        LicenseSync<LicenseInfo> licenseSync;
        try {
          licenseSync = AccessController.doPrivileged((PrivilegedExceptionAction<LicenseSync<LicenseInfo>>) () ->
          {
            return PortalLicenseUtil.syncLicenses(Nre.getHostId(), LicenseInfo.listLocal(), toInstall);
          });
        }
        catch(PrivilegedActionException pae) {
          throw pae.getException();
        }
        
        if (sync(op, licenseSync, "LicensePlatformServicePlugin.sync.currentMessage", "LicensePlatformServicePlugin.sync.successMessage"))
        {
          BBoolean reboot = (BBoolean) rebootFE.save(BBoolean.FALSE, op);
          BBoolean restart = (BBoolean) restartFE.save(BBoolean.FALSE, op);
          if ( reboot.getBoolean() )
          {
            sysService.reboot();    
            HxMessageHelper.appendMessage(
              "LicensePlatformServiceEditor",
              LexiconText.make("platform", "HxLicensePlatformServiceEditor.systemReboot.message"), op);
          }
          else
          {
            LocalSessionUtil.getLocalSession().sendMessage(new ReloadLicenseMessage());
            
            if ( restart.getBoolean() )
            {
              sysService.restartStation();
              HxMessageHelper.appendMessage(
                "LicensePlatformServiceEditor",
                LexiconText.make("platform", "HxLicensePlatformServiceEditor.systemRestart.message"), op);

            }
            else
            {
              HxMessageHelper.appendMessage(
                "LicensePlatformServiceEditor",
                LexiconText.make("platform", "HxLicensePlatformServiceEditor.needRestart.message"), op);
            }
          }
        }
      }
      else if ( extension.equalsIgnoreCase("certificate") )
      {
        // Certificates get no host-id check and no reboot or restart handling; a successful sync
        // only triggers a license reload.
        final CertificateInfo[] toInstall = new CertificateInfo[] { new CertificateInfo(file) };
        LicenseSync<CertificateInfo> certSync;
        try {
          certSync = AccessController.doPrivileged((PrivilegedExceptionAction<LicenseSync<CertificateInfo>>) () ->
          {
            return PortalLicenseUtil.syncCertificates(CertificateInfo.listLocal(), toInstall);
          });
        }
        catch(PrivilegedActionException pae) {
          throw pae.getException();
        }
        
        if (sync(op, certSync, "LicensePlatformServicePlugin.sync.currentMessage", "LicensePlatformServicePlugin.sync.successMessage"))
        {
          LocalSessionUtil.getLocalSession().sendMessage(new ReloadLicenseMessage());
        }
        
      }
      else
      {
        // Any other extension, including none, is rejected with a localized error naming the
        // uploaded file.
        throw new LocalizableRuntimeException("platform", "HxLicensePlatformServiceEditor.badFileType.message", new Object[] { op.getFormValue("file") });
      }
    }

    // Runs after upload processing so the base view completes the save with the messages queued
    // above.
    return super.save(op);
  }

  /**
   * Evaluate the license sync, apply the file changes and build a change message for the client.
   * @return true if any changes were made, false otherwise
   */
  @SuppressWarnings("unchecked")
  private boolean sync(HxOp op, LicenseSync<?extends IFileInfo> sync, String currentMessage, String successMessage) throws Exception
  {
    // Null means the sync produced nothing to apply. The caller then skips reload, restart and
    // reboot, and no message is added.
    if (sync == null) return false;     // no new information
    
    final StringBuilder m = new StringBuilder();
    final Lexicon lex = (Lexicon) op.getLexicon("platform");

    // Nothing to add, remove or update: a blue informational message is shown and false is
    // returned, so no reload follows.
    if (sync.unchanged())
    {
      HxMessageHelper.addMessage("LicensePlatformServiceEditor", null, lex.getHtmlSafeText(currentMessage), BColor.blue, op);
      return false;
    }

    m.append("<table cellpadding='5'>");
    m.append("<tr><td colspan='2'>");
    m.append(lex.getHtmlSafeText(successMessage));
    m.append("</td></tr>");

    // Removals are applied first, then additions, then updates, each file operation under this
    // code's privileges. A failure throws out of the method, leaving files already handled as they
    // are and queuing no summary.
    int count = sync.toRemove.size();
    if (count > 0)
    {
      m.append("<tr><td colspan='2'>");
      m.append(lex.getHtmlSafeText("UiUtil.removed"));
      m.append("</td></tr>");
      IFileInfo remove = null;
      for (int i = 0; i < count; ++i)
      {
        remove = (IFileInfo) sync.toRemove.get(i);
        IFileInfo theInfo = remove;
        try {
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
            theInfo.getFile().delete();
            return null;
          });
        }
        catch(PrivilegedActionException pae) {
          throw pae.getException();
        }
        m.append("<tr><td>&nbsp;</td><td width='100%'>");
        m.append(remove.toString(op));
        m.append("</td></tr>");
      }
    }

    count = sync.toAdd.size();
    if (count > 0)
    {
      m.append("<tr><td colspan='2'>");
      m.append(lex.getHtmlSafeText("UiUtil.added"));
      m.append("</td></tr>");
      IFileInfo add = null;
      for (int i = 0; i < count; ++i)
      {
        add = (IFileInfo) sync.toAdd.get(i);
        IFileInfo theInfo = add;
        try {
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
            // Additions and updates are written the same way: a file is made at the entry's
            // installed path and its contents are written to it.
            BIFile theFile = BFileSystem.INSTANCE.makeFile(theInfo.getInstalledFilePath(true));
            theInfo.write(theFile.getOutputStream());
            return null;
          });
        }
        catch(PrivilegedActionException pae) {
          throw pae.getException();
        }
        m.append("<tr><td>&nbsp;</td><td width='100%'>");
        m.append(add.toString(op));
        m.append("</td></tr>");
      }
    }

    count = sync.toUpdate.size();
    if (count > 0)
    {
      m.append("<tr><td colspan='2'>");
      m.append(lex.getHtmlSafeText("UiUtil.updated"));
      m.append("</td></tr>");
      IFileInfo update = null;
      for (int i = 0; i < count; ++i)
      {
        update = (IFileInfo) sync.toUpdate.get(i);
        IFileInfo theInfo = update;
        try {
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
            BIFile theFile = BFileSystem.INSTANCE.makeFile(theInfo.getInstalledFilePath(true));
            theInfo.write(theFile.getOutputStream());
            return null;
          });
        }
        catch(PrivilegedActionException pae) {
          throw pae.getException();
        }
        m.append("<tr><td>&nbsp;</td><td width='100%'>");
        m.append(update.toString(op));
        m.append("</td></tr>");
      }
    }
    m.append("</table>");

    // The summary is an HTML table. For example, one removal and two additions give the success
    // row, a "removed" header with one row and an "added" header with two rows; the method then
    // returns true.
    HxMessageHelper.addMessage("LicensePlatformServiceEditor", null, m.toString(), BColor.blue, op);
    return true;
  }


  /**
   * Deletes the files selected in the table.
   */
  private class Delete extends Command
  {
    /**
     * Receives the outer view's table so `handle` can read which rows the user selected.
     */
    public Delete(FileInfoTable table) { super(BHxLicensePlatformServiceEditor.this); this.table = table; }

    public String getInvokeCode(HxOp op)
    {
      // Prefixes the base invoke script with a browser confirm, so the delete event is posted only
      // if the user accepts.
      return "if (confirm(\"" + ((Lexicon) op.getLexicon("platform")).getHtmlSafeText("FileInfoTable.confirmDelete") + "\"))" + super.getInvokeCode(op);
    }

    /**
     * Renders the button with the same read-only and admin-invoke test as the upload controls,
     * disabling it when either fails.
     */
    public void writeButton(HxOp op) throws Exception
    {
      // Get current license state
      BSystemPlatformService sysService = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
      sysService.poll();
      
      // if storage is write-enabled allow license changes
      boolean licenseReadonly = sysService.getIsLicenseReadonly();
      BLicensePlatformService licService = (BLicensePlatformService) Sys.getService(BLicensePlatformService.TYPE);
      licService.poll();
      
      HtmlWriter out = op.getHtmlWriter();
      
      out.w("<input ").attr("class", "button").w(" ").attr("type", "button").w(" ");
      // The onclick value is the confirm-wrapped invoke code from `getInvokeCode`.
      out.w("onclick='").w(getInvokeCode(op)).w("' ");
      out.attr("value", getDisplayName(op));
      if ( licenseReadonly || !BUser.getCurrentAuthenticatedUser().getPermissionsFor(licService).hasAdminInvoke() ) out.w(" ").attr("disabled", "disabled");
      out.w("/>&nbsp;");
    }

    /**
     * Re-checks storage and permission on the server, since a disabled button alone does not stop
     * a posted event.
     */
    public void handle(HxOp op) throws Exception
    {
      // Get current license state
      BSystemPlatformService sysService = (BSystemPlatformService) Sys.getService(BSystemPlatformService.TYPE);
      sysService.poll();
      
      // if storage is write-enabled allow license changes
      boolean licenseReadonly = sysService.getIsLicenseReadonly();
      BLicensePlatformService licService = (BLicensePlatformService) Sys.getService(BLicensePlatformService.TYPE);
      licService.poll();
      BPermissions perms = BUser.getCurrentAuthenticatedUser().getPermissionsFor(licService);
      if ( licenseReadonly || !BUser.getCurrentAuthenticatedUser().getPermissionsFor(licService).hasAdminInvoke() ) 
      {
        throw new PermissionException("licenses readonly ("+licenseReadonly+") or insufficient permissions "+ perms.toString(null) + " < " + BPermissions.adminInvoke.toString(null));
      }

      try {
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
          // Deletion and refresh run inside one privileged block. The view is refreshed only if at
          // least one row was selected; an empty selection does nothing.
          IFileInfo[] fileInformation = table.getSelected(op);
          for (IFileInfo info : fileInformation)
          {
            info.getFile().delete();
          }
          if (fileInformation.length > 0) refresh(op);
          return null;
        });
      }
      catch(PrivilegedActionException pae) {
        throw pae.getException();
      }
    }
    
    public String getDisplayName(HxOp op)
    {
      return label.getHtmlSafeText(op);
    }
    /**
     * The label comes from the bajaui lexicon rather than platform, reusing the generic delete
     * command text.
     */
    private LexiconText label = LexiconText.make("bajaui", "commands.delete.label");
    
    private FileInfoTable table;
  }

  
////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////// 
  
  private FileInfoTable table = new FileInfoTable("table");
  /**
   * Built in the constructor and registered as this view's event handler.
   */
  private Delete delete;
  /**
   * Editor for the reboot checkbox; `save` reads it with a FALSE default.
   */
  private HxViewHelper rebootFE;
  /**
   * Editor for the station-restart checkbox; `save` reads it with a FALSE default.
   */
  private HxViewHelper restartFE;

}
