/*
 * Starts, stops and talks to ace on QNX Edge hosts through a single device file, /dev/ace, which
 * is opened for both reading and writing. verifyEnable creates or deletes the enableAce marker and
 * takes the existence of /dev/ace to mean that ace is running. To start ace, it kills edgeGpiod
 * when /dev/edgeIo exists, launches start-ace.sh through sushi with its output discarded, and
 * polls for the device. To stop ace, it kills the process with slay. init opens the streams used
 * by write, read and close, and removeAce deletes the ace home directory.
 */
package com.tridium.platAceIpc;

import com.tridium.driver.util.DrUtil;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;
import java.util.logging.Level;

import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * QNX implementation of a platform service that talks to ace through /dev/ace.
 */
public class BAceIpcPlatformServiceQnx
  extends BAceIpcPlatformService
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceIpcPlatformServiceQnx.class);

  @Override
  public boolean isValidPlatform()
  {
    // All three must hold; Locale.US keeps the lowercase conversion independent of the default
    // locale, so a model such as "EDGE..." matches "edge".
    return PlatformUtil.isTridiumPlatform() &&
      OperatingSystemEnum.isOS(OperatingSystemEnum.qnx) &&
      Nre.getHostModel().toLowerCase(Locale.US).startsWith("edge");
  }

  @Override
  public void init() throws Exception
  {
    final File driver = new File(DEV_ACE);
    if (driver == null) throw new BajaException("Could not access " + DEV_ACE);

    try
    {
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {
      public Void run() throws FileNotFoundException
      {
        in = new FileInputStream(driver);
        // The same device is opened twice, as input for replies and output for requests; if
        // /dev/ace is absent this throws FileNotFoundException, wrapped in a BajaException.
        out = new FileOutputStream(driver);
        return null;
      }
    });
    }
    catch (PrivilegedActionException e)
    {
      log.log(Level.SEVERE, "dinit() failed");
      throw new BajaException("init() failed - ", e);
    }
  }

  @Override
  public void write(byte[] netBytes, int msgLen) throws Exception
  {
    out.write(netBytes, 0, msgLen);
  }

  @Override
  public int read(byte[] buf) throws Exception
  {
    return in.read(buf);
  }

  @Override
  public int read(byte[] buf, int msgLen) throws Exception
  {
    // Reads up to msgLen bytes into buf from index 0 and returns the count, or -1 at end of
    // stream.
    return in.read(buf, 0, msgLen);
  }

  @Override
  public void close() throws Exception
  {
    try
    {
      // The null checks allow close before init, and the finally block still closes out when
      // in.close throws.
      if (in != null) in.close();
    }
    finally
    {
      if (out != null) out.close();
    }
  }

  @Override
  public void removeAce() throws Exception
  {
    log.fine("BAceIpcPlatformServiceQnx.removeAce");

    // delete the ace home directory
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {
      public Void run() throws Exception
      {
        File aceHome = new File(ACE_HOME);
        FileUtil.delete(aceHome);
        return null;
      }
    });
  }

  @Override
  public void verifyEnable(final boolean set) throws Exception
  {
    NiagaraBasicPermission acePermission = new NiagaraBasicPermission("MANAGE_ACE");

    final SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkPermission(acePermission);

log.fine("verifyEnable set = " + set);
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {
        public Void run() throws Exception
        {
          final File aceEnable = new File(ACE_ENABLE);
          final File aceDev = new File(DEV_ACE);

          if (!aceEnable.getParentFile().exists())
          {
            if (!aceEnable.getParentFile().mkdirs()) throw new Exception("Failed to create directory " + aceEnable);
          }

          if (set)
          {
            // stop the edge GPIO daemon before starting ace
            File edgeIo = new File(DEV_EDGE_IO);
            // edgeGpiod is killed only when its device file exists.
            if (edgeIo.exists())
            {
              slayProcess(edgeIo, "edgeGpiod");
            }

            if (!aceEnable.exists())
            {
              // Unlike the stop path, a marker that cannot be created aborts the start.
              if (!aceEnable.createNewFile()) throw new Exception("Failed to create " + aceEnable);
            }

            // An existing /dev/ace is taken to mean ace is already running, so no second process
            // is launched.
            if (!aceDev.exists())
            {
              log.info("ready to start ace process");
              String[] args = new String[]{"/proc/boot/sushi", "start-ace.sh", ACE_HOME};
              ProcessBuilder builder = new ProcessBuilder(args);
              builder.directory(new File(ACE_HOME));

              File nullFile = new File(DEV_NULL);
              // stderr is merged into stdout, and both go to /dev/null, so the child never blocks
              // on an output pipe that nobody reads.
              if (!nullFile.exists()) throw new Exception("Failed to redirect ace output as DEV_NULL does not exist");

              builder.redirectErrorStream(true);
              builder.redirectOutput(nullFile);
              // The process is not waited on; the only measure of success is /dev/ace appearing.
              builder.start();

              // Polls five times at 400 ms, about 2 s, before giving up.
              int cnt = 5;
              while (!aceDev.exists() && cnt-- > 0)
              {
                DrUtil.wait(400);
              }

              if (!aceDev.exists()) throw new Exception("Failed to start ace");
              log.info("started ace process");
            }
          }
          else
          {
            if (aceEnable.exists())
            {
              // A failed delete is only logged, and stopping continues.
              if (!aceEnable.delete()) log.severe("Failed to delete " + aceEnable);
            }

            if (aceDev.exists())
            {
              slayProcess(aceDev, "ace");
              log.info("slayed ace process");
            }
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      // Unwraps the privileged wrapper, so callers get the original exception, for example "Failed
      // to start ace".
      throw e.getException();
    }
  }
  
  private void slayProcess(File devFile, String processName) throws Exception
  {
    // Kills every process with this name with SIGKILL and waits for slay to finish; the exit status is not checked.
    String[] args = new String[]{"/proc/boot/slay", "-f", "-s", "SIGKILL", processName};
    ProcessBuilder builder = new ProcessBuilder(args);
    builder.start().waitFor();
  }

  // ace project files live under the protected station home
  private static final String ACE_HOME = Sys.getProtectedStationHome() +"/ace";
  /**
   * The marker that records whether ace should be enabled; it is created on start and deleted on
   * stop.
   */
  private static final String ACE_ENABLE = ACE_HOME + "/enableAce";

  /**
   * The single device used both as the IPC channel and as the sign that ace is running.
   */
  private static final String DEV_ACE = "/dev/ace";
  private static final String DEV_EDGE_IO = "/dev/edgeIo";
  private static final String DEV_NULL = "/dev/null";

  private FileInputStream in;
  private FileOutputStream out;
}
