package com.tridium.platDaemon.ui.config;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;

import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.baja.file.BIFile;
import javax.baja.job.BJob;
import javax.baja.job.BSimpleJob;
import javax.baja.platform.PlatformDaemon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This job is responsible for backing up the specified platform daemon.
 */
public class BDaemonBackupJob
   extends BSimpleJob
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platDaemon.ui.config.BDaemonBackupJob(1346583471)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /** Type for this class */
  public static final Type TYPE = Sys.loadType(BDaemonBackupJob.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Default constructor is not supported.
   */
  public BDaemonBackupJob()
  {
    throw new UnsupportedOperationException();
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /** 
   * Construct a BDaemonBackupJob writing to the given output stream.
   */
  public BDaemonBackupJob(BIFile backupFile, 
                          OutputStream outputStream,
                          BRemoteDaemonPlatform remotePlatform)
  {
    // The backupFile argument is not kept; only the stream and daemon are used.
    this.out = outputStream;
    // The daemon is made once here, so every run of the job targets the same remote platform.
    this.daemon = NiagaraPlatformDaemon.make(remotePlatform);
  }

  /** 
   * Perform the backup.
   */
  public void run(Context cx) throws Exception
  {
    // Call BBackupService through reflection.

    Class bbsClass = Sys.loadClass("backup", "javax.baja.backup.BBackupService");
    // The service is looked up and called by reflection, so this module builds without a
    // compile-time dependency on the backup module.
    Object bbs = bbsClass.newInstance();
    // The parameter types must match the zip signature exactly; getDeclaredMethod finds no other
    // overload.
    Method zip = bbsClass.getDeclaredMethod("zip", new Class[] {BJob.class, PlatformDaemon.class, OutputStream.class, boolean.class});
    // Passes this job so the backup can report progress against it, writing the zip to the stream
    // given at construction.
    zip.invoke(bbs, new Object[] {this, daemon, out, Boolean.TRUE});
  }

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private OutputStream out;
  private PlatformDaemon daemon;
}
