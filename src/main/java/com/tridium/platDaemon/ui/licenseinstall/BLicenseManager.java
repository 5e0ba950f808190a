package com.tridium.platDaemon.ui.licenseinstall;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.ReloadLicenseMessage;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;

import java.util.List;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.BTitlePane;

/**
 * BLicenseManager is the view of the licenses and certificates installed on the host of a daemon
 * session: a BLicenseList and a BCertList, which install, replace and delete files through the
 * manager's sync.
 */
public class BLicenseManager
  extends BDaemonSessionView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseManager.class);

  public BLicenseManager()
  {
    BGridPane grid = new BGridPane(1);
    grid.add("licenses", BTitlePane.makePane(getLexicon().getText("LicenseManager.licenses"), licenses));
    grid.add("certificates", BTitlePane.makePane(getLexicon().getText("LicenseManager.certificates"), certificates));
    setContent(grid);
  }

  protected void doLoadSession(BDaemonSession session, Context cx)
    throws AuthenticationException
  {
    licenses.loadValue(session, this);
    certificates.loadValue(session, this);
  }

  /**
   * Applies the changes of the license sync and the certificate sync (either may be null) to the
   * host in one file transfer: files to add or update are written to their installed paths, files
   * to remove are deleted. The daemon then reloads its licenses and the lists load again.
   */
  public void sync(LicenseSync<LicenseInfo> licenseSync, LicenseSync<CertificateInfo> certificateSync)
    throws Exception
  {
    BDaemonSession session = getDaemonSession();
    boolean n4 = session.getHostProperties().isNiagara4();
    FileTransferMessage message = new FileTransferMessage(session.getFileSpace());
    boolean changed = add(message, licenseSync, n4) | add(message, certificateSync, n4);
    if (!changed) return;
    DaemonFileUtil.transfer(session, message, this, this);
    session.sendMessage(new ReloadLicenseMessage());
    doLoadSession(session, null);
  }

  private static <T extends IFileInfo> boolean add(FileTransferMessage message, LicenseSync<T> sync, boolean n4)
    throws Exception
  {
    if (sync == null || sync.unchanged()) return false;
    for (List<T> files : List.of(sync.toAdd, sync.toUpdate))
      for (T info : files) message.addFile(info.getFile(), info.getInstalledFilePath(n4));
    for (T info : sync.toRemove) message.addDelete(info.getInstalledFilePath(n4));
    return true;
  }

  private final BLicenseList licenses = new BLicenseList();
  private final BCertList certificates = new BCertList();
}
