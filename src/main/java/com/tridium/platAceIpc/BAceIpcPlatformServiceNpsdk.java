/*
 * Starts, stops and talks to the ace process on Linux through two files under the protected
 * station home: a read pipe opened as an input stream and a write pipe opened as an output stream.
 * verifyEnable creates or deletes the enableAce marker file. It then either reuses a running ace
 * by opening the pipes on a background OpenStream thread, or loads the native library, starts ace
 * through a native call and polls the volatile done flag until the pipes are open. init opens the
 * same pipes directly while done is false, and write, read and close use whichever streams were
 * opened. removeAce deletes the whole ace home directory, and all file and native work runs inside
 * privileged blocks.
 */
package com.tridium.platAceIpc;

import com.tridium.driver.util.DrUtil;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Linux implementation of a platform service that talks to ace through
 * the pipeRead and pipeWrite files.
 */
public class BAceIpcPlatformServiceNpsdk
  extends BAceIpcPlatformService
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAceIpcPlatformServiceNpsdk.class);

  @Override
  public boolean isValidPlatform()
  {
    // Only the operating system is checked; any Linux host is accepted.
    return OperatingSystemEnum.isOS(OperatingSystemEnum.linux);
  }

  /**
   * Loads the ace native library once.
   */
  @Override
  protected synchronized boolean loadLibraries() throws Exception
  {
    // nativesLoaded is static, so after one successful load every later call returns true at once
    // without touching the library again.
    if (nativesLoaded) return true;

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {
        public Void run()
        {
          try
          {
            log.fine("Loading platAceIpc native library");
            // Load failures are caught and only logged inside run, so a missing library leaves
            // nativesLoaded false and the method returns false instead of throwing; callers turn
            // that into their own exception.
            System.loadLibrary("acenpsdk");
            nativesLoaded = true;
          }
          catch (Throwable e1)
          {
            log.log(Level.SEVERE, "Cannot load platAceIpc native library", e1);
          }
          return null;
        }
      });
  }
  catch (PrivilegedActionException e)
  {
    log.log(Level.SEVERE, "loadlibraries() failed");
    throw new BajaException("loadlibraries() failed - ", e);
  }

    return nativesLoaded;
  }

  @Override
  public void init() throws Exception
  {
    // done is true once an OpenStream thread has opened both pipes; in that case init keeps those
    // streams and opens nothing.
    if (!done)
    {
      final File driverRead = new File(DEV_ACE_READ);
      if (driverRead == null) throw new BajaException("Could not access " + DEV_ACE_READ);

      final File driverWrite = new File(DEV_ACE_WRITE);
      if (driverWrite == null) throw new BajaException("Could not access " + DEV_ACE_WRITE);

      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() throws FileNotFoundException
          {
            in = new FileInputStream(driverRead);
            out = new FileOutputStream(driverWrite);
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        log.log(Level.SEVERE, "init() failed");
        throw new BajaException("init() failed - ", e);
      }

    }
  }

  @Override
  public void write(byte[] netBytes, int msgLen) throws Exception
  {
    // Writes exactly msgLen bytes starting at index 0, so msgLen must not exceed netBytes.length
    // or the stream throws IndexOutOfBoundsException.
    out.write(netBytes, 0, msgLen);
  }

  @Override
  public int read(byte[] buf) throws Exception
  {
    // Returns the number of bytes read, which may be fewer than buf.length, or -1 at end of
    // stream.
    return in.read(buf);
  }

  @Override
  public int read(byte[] buf, int msgLen) throws Exception
  {
    // Reads at most msgLen - 1 bytes into buf from index 0; for example, msgLen 256 reads up to
    // 255 bytes.
    return in.read(buf, 0, msgLen - 1);
  }

  @Override
  public void close() throws Exception
  {
    in.close();
    out.close();
  }


  /**
   * Opens the ace pipes in the background and sets done once they are open.
   */
  private class OpenStream
    implements Runnable
  {
    /**
     * Runs on openThread. Any exception is logged and printed, and done stays false, so the
     * polling in verifyEnable runs out and reports a failed start.
     */
    public void run()
    {
      try
      {
        tryFileOpen();
      }
      catch (Exception e)
      {
        log.severe("caught exception in tryFileOpen");
        e.printStackTrace();
      }
    }

    public void tryFileOpen() throws Exception
    {
      final File driverRead = new File(DEV_ACE_READ);
      if (driverRead == null) throw new BajaException("Could not access " + DEV_ACE_READ);

      final File driverWrite = new File(DEV_ACE_WRITE);
      if (driverWrite == null) throw new BajaException("Could not access " + DEV_ACE_WRITE);

      // Waits up to three times 500 ms (about 1.5 s) for the read pipe to appear, then opens
      // anyway; if it is still missing, FileInputStream throws FileNotFoundException, which is
      // wrapped in a BajaException.
      for (int cnt = 3; !driverRead.exists() && cnt > 0; cnt--)
      {
        DrUtil.wait(500);
      }

      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() throws FileNotFoundException
          {
            in = new FileInputStream(driverRead);
            out = new FileOutputStream(driverWrite);
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        log.log(Level.SEVERE, "tryFileOpen() failed");
        throw new BajaException("tryFileOpen() failed - ", e);
      }

      // done is volatile and is set only after in and out are assigned, so a thread that reads
      // done as true also sees both streams.
      done = true;
    }
  }

  @Override
  public void removeAce() throws Exception
  {
    // delete the ace home directory
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {
      public Void run() throws Exception
      {
        File aceHome = new File(ACE_HOME);
        // The ace home holds both pipes and the enableAce marker, so they are removed with it.
        FileUtil.delete(aceHome);
        return null;
      }
    });
  }

  @Override
  public void verifyEnable(final boolean set) throws Exception
  {
    // Callers need the MANAGE_ACE permission when a security manager is installed; the work below
    // then runs privileged.
    NiagaraBasicPermission acePermission = new NiagaraBasicPermission("MANAGE_ACE");

    final SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkPermission(acePermission);

    // Clearing done first means that a later true value can only come from an opener that finishes
    // after this point.
    done = false;
    AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
    {
      public Void run() throws Exception
      {
        final File aceEnable = new File(ACE_ENABLE);
        final File aceDevRead = new File(DEV_ACE_READ);
        final File aceDevWrite = new File(DEV_ACE_WRITE);


        if (!aceEnable.getParentFile().exists())
        {
          if (!aceEnable.getParentFile().mkdirs()) throw new Exception("Failed to create directory " + aceEnable);
        }

        if (set)
        {
          if (!aceEnable.exists()) aceEnable.createNewFile();

          boolean aceIsRunning = false;
          // An existing read pipe suggests ace is already up: an opener gets 500 ms, and if it
          // sets done in that time, ace is not started again.
          if (aceDevRead.exists())
          {
            ostr = new OpenStream();
            openThread = new Thread(ostr);
            openThread.start();
            DrUtil.wait(500);
            if (done) aceIsRunning = true;
          }

          if (!aceIsRunning)
          {
            if (!loadLibraries()) throw new RuntimeException("Cannot load ace natives");

            // startAce0 is given the ace home path; any nonzero return counts as failure.
            int ret = startAce0(ACE_HOME);
            if (ret != 0) throw new Exception("Failed to start ace");


            // An earlier opener that is still running keeps trying and is reused instead of
            // starting a second one.
            if (ostr == null || !openThread.isAlive()) // no opener thread is running
            {
              ostr = new OpenStream();
              openThread = new Thread(ostr);
              openThread.start();
            }


            // Polls five times at 400 ms (about 2 s), while the opener itself may spend up to 1.5
            // s waiting for the pipe before it opens.
            int cnt = 5;
            while (!done && cnt-- > 0)
            {
              DrUtil.wait(400);
            }

            // The opener may still set done after this throws.
            if (!done) throw new Exception("Failed to start ace");
            log.info("start of ace");
          }
        }
        else // stop ace if it is running
        {
          if (aceEnable.exists()) aceEnable.delete();
          // The read pipe's existence is taken as the sign that ace is running; only then are the
          // natives loaded and stopAce0 called.
          if (aceDevRead.exists())
          {
            if (!loadLibraries()) throw new RuntimeException("Cannot load ace natives");

            int ret = stopAce0();
            if (ret != 0) throw new Exception("Failed to kill ace");
            log.info("kill ace");
          }
          // With ostr null, the next start always creates a fresh opener instead of checking the
          // old thread.
          ostr = null;
        }
        return null;
      }
    });
  }

  /**
   * Both native methods come from the acenpsdk library and need loadLibraries to succeed first;
   * verifyEnable treats 0 as success.
   */
  private native int startAce0(String acePath);
  private native int stopAce0();

  // ace project files live under the protected station home
  private static final String DEV_ACE_READ = Sys.getProtectedStationHome() +"/ace/pipeRead";
  private static final String DEV_ACE_WRITE = Sys.getProtectedStationHome() +"/ace/pipeWrite";
  /**
   * Assigned by init or by OpenStream and null before that; write, read and close use them without
   * null checks.
   */
  private FileInputStream in;
  private FileOutputStream out;

  private static final String ACE_HOME     = Sys.getProtectedStationHome() + "/ace";
  private static final String ACE_ENABLE   = Sys.getProtectedStationHome() + "/ace/enableAce";
  private static final String DEV_NULL = "/dev/null";


  /**
   * Volatile because the opener thread sets it while verifyEnable polls it from another thread.
   */
  private volatile boolean done;
  /**
   * The thread running the current or most recent OpenStream; verifyEnable checks isAlive to
   * decide whether to start another.
   */
  private Thread openThread;
  private OpenStream ostr = null;
  /**
   * Static because the native library is loaded once for the whole JVM and is shared by all
   * instances.
   */
  private static boolean nativesLoaded=false;
}
