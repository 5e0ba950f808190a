package com.tridium.platDaemon.ui.config;

import com.tridium.install.BRemoteDaemonPlatform;

import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.job.BJobState;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * DaemonBackupJobDialog runs the backup of a platform into a local file (a BDaemonBackupJob) and
 * tells the user how it ended.
 */
public final class DaemonBackupJobDialog
{
  private DaemonBackupJobDialog() {}

  /**
   * Backs up the platform into the file; the job's end state.
   */
  public static BJobState raise(BWidget owner, BRemoteDaemonPlatform platform, BIFile file, Context cx)
    throws Exception
  {
    BDaemonBackupJob job;
    try (OutputStream out = file.getOutputStream())
    {
      job = new BDaemonBackupJob(file, out, platform);
      job.setJobState(BJobState.running);
      job.doRun(cx);
    }
    Lexicon lex = Lexicon.make("platDaemon");
    BJobState state = job.getJobState();
    if (state == BJobState.success)
      BDialog.message(owner, lex.getText("PlatformAdministration.backup.title"), lex.getText("PlatformAdministration.backup.done", new Object[] { file.getFilePath() }));
    else
      BDialog.error(owner, lex.getText("PlatformAdministration.backup.title"), lex.getText("PlatformAdministration.backup.failed", new Object[] { file.getFilePath() }));
    return state;
  }
}
