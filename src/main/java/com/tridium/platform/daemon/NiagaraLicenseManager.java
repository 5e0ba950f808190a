/*
 * Manages the license files of a host through a daemon session. It reports the host id and the
 * read-only flag from the host properties, lists the license files in the licenses directory, and
 * installs new licenses. installLicenses builds LicenseInfo models for the installed and the new
 * licenses and reconciles them with PortalLicenseUtil.syncLicenses. It then sends every add,
 * update and delete in one FileTransferMessage.
 */
package com.tridium.platform.daemon;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.nre.util.Array;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.PlatformLicenseManager;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * NiagaraLicenseManager
 *
 */
public class NiagaraLicenseManager
  implements PlatformLicenseManager
{

  /**
   * Instances are created only through make, and every query goes through the stored session.
   */
  private NiagaraLicenseManager(BDaemonSession session)
  {
    this.session = session;
  }

  public static NiagaraLicenseManager make(BDaemonSession session)
  {
    return new NiagaraLicenseManager(session);
  }
  
  @Override
  public String getHostId()
    throws Exception 
  {
    return session.getHostProperties().getHostId();
  }

  /**
   * Return the licenses installed on this computer.
   */
  @Override
  public BIFile[] getLicenses()
    throws Exception
  {
    // The directory path depends on whether the host reports Niagara 4. A missing directory gives
    // an empty array, not an error.
    BDirectory licenseDir = (BDirectory)session.getFileSpace().findFile(SystemFilePaths.getLicensesDirPath(session.getHostProperties().isNiagara4()));
    if (licenseDir == null) return new BIFile[0];
    Array<BIFile> result = new Array<>(licenseDir.listFiles());
    // Only BLicenseFile entries are kept; any other file in the directory is dropped.
    result = result.filter(obj -> obj instanceof BLicenseFile);
    return (BIFile[])result.trim();
  }
  
  @Override
  public boolean getIsLicenseReadonly()
    throws Exception
  {
    return session.getHostProperties().getIsLicenseReadonly();
  }

  @Override
  public void installLicenses(BIFile[] newLicenses, IPlatformOperationListener listener)
    throws Exception
  {
    // A read-only host is refused before any file is read or changed.
    if (session.getHostProperties().getIsLicenseReadonly())
    {
      throw new LocalizableRuntimeException("platform", "PlatformLicenseManager.licensesReadonly");
    }
    // This single message collects the deletions of unparsable files and all of the sync results,
    // so they are sent in one transfer.
    FileTransferMessage message = new FileTransferMessage(session.getFileSpace());

    // build LicenseInfo model
    LicenseInfo[] toInstall = LicenseInfo.make(newLicenses);
    LicenseInfo[] current;

    // read the installed licenses, deleting those that can't be parsed
    BDirectory licenseDir = (BDirectory)session.getFileSpace().findFile(SystemFilePaths.getLicensesDirPath(session.getHostProperties().isNiagara4()));
    if (licenseDir == null) current = new LicenseInfo[0];
    else
    {
      BIFile[] kids = licenseDir.listFiles();
      Array<LicenseInfo> currentArray = new Array<>(LicenseInfo.class);
      for(BIFile kid: kids)
      {
        if (kid instanceof BLicenseFile)
        {
          try
          {
            currentArray.add(new LicenseInfo(kid));
          }
          catch(Exception e)
          {
            // A license file that LicenseInfo cannot parse is queued for deletion and left out of
            // current, so it takes no part in the sync.
            message.addDelete(kid.getFilePath());
          }
        }
      }
      current = (LicenseInfo[]) currentArray.trim();
    }

    // sync
    LicenseSync<LicenseInfo> sync = PortalLicenseUtil.syncLicenses(getHostId(), null, current, toInstall);

    // build license file message
    for(int i=0; i<sync.toAdd.size(); ++i)
    {
      LicenseInfo info = sync.toAdd.get(i);
      // Added and updated licenses are both written to the install path that LicenseInfo gives for
      // this host's version.
      message.addFile(info.file, info.getInstalledFilePath(session.getHostProperties().isNiagara4()));
    }
    for(int i=0; i<sync.toUpdate.size(); ++i)
    {
      LicenseInfo info = sync.toUpdate.get(i);
      message.addFile(info.file, info.getInstalledFilePath(session.getHostProperties().isNiagara4()));
    }
    for(int i=0; i<sync.toRemove.size(); ++i)
    {
      LicenseInfo info = sync.toRemove.get(i);
      // Removed licenses are deleted at the path their file currently has.
      message.addDelete(info.file.getFilePath());
    }

    // do it
    PlatformOperationListener opListener = new PlatformOperationListener(listener);
    // The same wrapper is passed as both listener arguments of the transfer.
    DaemonFileUtil.transfer(session, message, opListener, opListener);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BDaemonSession session;

}
