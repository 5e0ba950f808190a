/*
 * Saves a remote platform as a distribution backup. A default file name is built from the host
 * name and the current time when the command is constructed. Each invocation opens a save chooser
 * filtered to .dist files in a remembered directory. It then stores the directory the chooser
 * ended in and, if a file was picked, starts the backup job dialog for it.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.installable.BDistributionFile;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.util.TimeFormat;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.util.Lexicon;

public class BackupDistCommand extends Command
{
  public BackupDistCommand(BWidget owner, BDaemonPlatform platform, Context cx)
  {
    super(owner, Lexicon.make("platDaemon", cx), "BackupDistCommand");
    this.cx = cx;
    this.platform = platform;
    // The timestamp is taken at construction, so repeated invocations of one instance offer the
    // same default name.
    this.fileName = new StringBuffer("backup_");
    fileName.append(platform.getDaemonSession().getHost().getHostname());
    fileName.append("_");
    fileName.append(TimeFormat.format(BAbsTime.now(), "YYMMDD_HHmm"));
    fileName.append(".dist");
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      BFileChooser chooser = BFileChooser.makeSave(getOwner());
      chooser.setCurrentDirectory(loadDirectoryOrd());
      chooser.setDefaultFileName(fileName.toString());
      chooser.addFilter(new ExtFileFilter(BDistributionFile.TYPE.getDisplayName(cx), "dist"));
      BOrd fileOrd = chooser.show();
      // The directory is remembered even when the chooser is cancelled.
      saveDirectoryOrd(chooser.getCurrentDirectory());
      if (fileOrd != null)
      {
        // The cast needs the platform to be a BRemoteDaemonPlatform; any failure, including a
        // failed cast, is reported through CommandUtil.error.
        DaemonBackupJobDialog.raise(getOwner(), (BRemoteDaemonPlatform)platform, (BIFile)fileOrd.get(), cx);
      }
    }
    catch(Exception e)
    {
      CommandUtil.error(this, e);
    }
    return null;
  }
  protected BOrd loadDirectoryOrd()
  {
    // Falls back to the ~backups path when no directory has been stored yet.
    return FavoriteDirectory.loadByOrd("platDaemon", "backupDistDirectory", new FilePath("~backups"));
  }
  protected void saveDirectoryOrd(BOrd value)
  {
    FavoriteDirectory.saveOrd("platDaemon", "backupDistDirectory", value);
  }

  private BDaemonPlatform platform;
  private Context cx;
  private StringBuffer fileName;
}
