package com.tridium.platLon;

import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.platform.BPlatform;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The LonPlatformServiceWin32 is the class
 * that acts as the middle ware between
 * the NPlatformNode JNI code on the defined
 * platform.
 */
public class BLonPlatformServiceWin32
  extends BLonPlatformService
{
  /*-
  class BLonPlatformServiceWin32
  {
    properties
    {
    }
    actions
    {
    }
    topics
    {
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  /*@ $com.tridium.platLon.BLonPlatformServiceWin32(2979906276)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type
    TYPE = Sys.loadType(BLonPlatformServiceWin32.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////

  public
  BLonPlatformServiceWin32()
  {
  }

  public boolean isValidPlatform()
  {
    boolean validOS = OperatingSystemEnum.isOS(OperatingSystemEnum.windows);
    // Only 64-bit Windows on amd64 is accepted, since the native library is loaded by this JVM.
    boolean validArch = "amd64".equalsIgnoreCase(System.getProperty("os.arch"));

    return (validOS && validArch);
  }


  /////////////////////////////////////////////////////////////////
  // LON Data Transport and Mgmt
  /////////////////////////////////////////////////////////////////

  /**
   * Open a network channel for communication
   * with the device connected to LON
   * interface.
   */
  public int
  driverInit(String deviceName)
    throws Exception
  {
    if (!loadLibraries())
    {
      throw new Exception("Could not load lonworks dlls");
    }
    int ldvHandle = ldvOpen(deviceName);
    if (ldvHandle == -1)
    {
      // didn't find the driver
      throw new Exception("Unable to open lonworks device " + deviceName);
    }

    // The interface is reset before the handle is returned, so a card that never answers makes
    // driverInit fail.
    try
    {
      init(ldvHandle);
    }
    catch (Exception e)
    {
      close(ldvHandle);
      throw e;
    }

    return ldvHandle;
  }

  protected boolean loadLibraries()
  {
    if (nativesLoaded)
    {
      return true;
    }

    return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      public Boolean run()
      {
        try
        {
          BPlatform.log.fine("Loading lon native library");
          // The library name "lon" is resolved by the JVM from java.library.path, so on Windows it
          // maps to lon.dll.
          System.loadLibrary("lon");
          nativesLoaded = true;
        }
        catch (Throwable e)
        {
          BPlatform.log.log(Level.SEVERE, "Cannot load lon native library", e);
        }
        return nativesLoaded;
      }
    });
  }


  private void
  init(int ldvHandle)
    throws Exception
  {
    final byte[] msg = new byte[2];
    byte[] resp = new byte[128];
    boolean failedOnce = false;

    // Stale frames are drained first so the loop below does not take an old frame as the answer to
    // the reset.
    emptyReceive(ldvHandle, resp);

    // reset the card until it answers with the reset
    // command byte as the response

    msg[0] = (byte) 0x50;
    msg[1] = (byte) 0x00;

    int cnt = 0;

    // The loop makes at most 10 attempts 3 seconds apart, so about 30 seconds pass before giving
    // up.
    while (cnt++ < 10)
    {
      ldvWrite(ldvHandle, msg, msg.length);

      try
      {
        // The wait gives the card time to reset before its answer is read.
        Thread.sleep(3000);
      }
      catch (InterruptedException ignore)
      {
      }

      // now get the response from the card
      resp[0] = 0;
      // resp[0] is cleared first so a read that returns nothing cannot leave an old 0x50 that
      // looks like success.
      ldvRead(ldvHandle, resp);

      // Success is a first response byte equal to the command byte that was sent.
      if (resp[0] == 0x50)
      { // great
        if (failedOnce)
        {
          debug("LON Card reset complete!!");
        }
        return;
      }
      else
      { // try again
        debug("LON Card Resetting!!");
        failedOnce = true;
        // Leftover frames are cleared before the next reset attempt.
        emptyReceive(ldvHandle, resp);
        continue;
      }
    }
    throw new Exception("Unable to successfully reset lonworks interface.");
  }


  private void emptyReceive(int ldvHandle, byte[] buf)
    throws Exception
  {
    try
    { // empty out the receive buffer
      Thread.sleep(100);

      // Reads continue until the native layer reports -1, which means the buffer is empty.
      while (read(ldvHandle, buf))
      {
      }
    }
    catch (InterruptedException ignore)
    {
    }
  }


  /**
   * Write to the lon interface
   */
  public void write(int ldvHandle, byte[] netBytes, int msgLen)
    throws Exception
  {
    ldvWrite(ldvHandle, netBytes, msgLen);
  }

  /**
   * Read from the lon interface
   */
  public boolean read(int ldvHandle, byte[] buf)
    throws Exception
  {
    int rc = ldvRead(ldvHandle, buf);
    // Only -1 means no message here. Unlike Npsdk, 0 counts as a successful read.
    if (rc == -1)
    {
      return false;
    }
    return true;
  }

  /**
   * Close the network connection
   */
  public void
  close(int ldvHandle)
  {
    try
    {
      // A negative handle is skipped, and close errors are ignored so shutdown always goes on.
      if (ldvHandle >= 0)
      {
        ldvClose(ldvHandle);
      }
    }
    catch (Exception ignore)
    {
    }
  }


  /////////////////////////////////////////////////////////////////
  // Native Methods
  /////////////////////////////////////////////////////////////////

  private native int ldvOpen(String deviceName);

  private native int ldvRead(int ldvHandle, byte[] buf) throws Exception;

  private native void ldvWrite(int ldvHandle, byte[] netBytes, int msgLen) throws Exception;

  private native void ldvClose(int ldvHandle) throws Exception;

  private static void debug(String s)
  {
    System.out.println(s);
  }

  private boolean nativesLoaded = false;
}
