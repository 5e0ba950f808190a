/*
 * Opens, reads, writes and closes a LON interface, choosing per init between plain file streams on
 * a device file and native ldv calls from the lonnpsdk library. driverInit loads the natives
 * first, then asks native code for a device directory. If there is none, native I/O is used;
 * otherwise one slot of a four-entry table of names and streams is claimed. write, read and close
 * then branch on the shared usesFileIo flag, which each driverInit call sets for the whole
 * instance.
 */
package com.tridium.platLon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The LonPlatformServiceNpsdk is the class
 * that acts as the middle ware between
 * the NPlatformNode JNI code on the defined
 * platform.
 */
public class BLonPlatformServiceNpsdk
  extends BLonPlatformService
{
  /*-
  class BLonPlatformServiceNpsdk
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
  /*@ $com.tridium.platLon.BLonPlatformServiceNpsdk(2979906276)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type
    TYPE = Sys.loadType(BLonPlatformServiceNpsdk.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////

  public
  BLonPlatformServiceNpsdk()
  {
  }

  /**
   * Reports the platform as usable only when liblonnpsdk.so exists in the bin folder under the
   * Niagara home; the check runs privileged so it uses this code's file permissions.
   */
  public boolean isValidPlatform()
  {
    final String lonlibPath = Sys.getNiagaraHome() + File.separator + "bin" + File.separator + "liblonnpsdk.so";

    return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      public Boolean run()
      {
        return new File(lonlibPath).exists();

      }
    });
  }

  /**
   * Success is cached in nativesLoaded; a failed load is logged and returns false without caching,
   * so a later call tries again.
   */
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
          log.fine("Loading lonnpsdk native library");
          System.loadLibrary("lonnpsdk");
          nativesLoaded = true;
        }
        catch (Throwable e)
        {
          log.log(Level.SEVERE, "Cannot load lonnpsdk native library", e);
        }
        return nativesLoaded;
      }
    });
  }


  /////////////////////////////////////////////////////////////////
  // LON Data Transport and Mgmt
  /////////////////////////////////////////////////////////////////

  /**
   * Open a network channel for communication
   * with the device connected to LON
   * interface.
   */
  @Override
  public int
  driverInit(String deviceName)
    throws Exception
  {
    // Natives must be loaded first, since getDeviceFilePath0 is itself native.
    if (!loadLibraries())
    {
      log.severe("Could not load lonnpsdk natives");
      throw new Exception("Could not load lonnpsdk natives");
    }

    String filePath = getDeviceFilePath0();
    // A null directory selects native I/O; any non-null value selects file I/O and requires the
    // named device file to exist there.
    if (filePath == null)
    {
// use native I/O
      log.fine("Lon device file path not defined for file I/O, using native I/O");
      usesFileIo = false;
      return driverInitForNativeIO(deviceName);
    }
    else
    {
// use File I/O
      log.fine("Lon device file path: " + filePath);
      usesFileIo = true;
      File driver = new File(filePath + File.separator + deviceName);
      if (driver.exists() == true)
      {
// found the driver file
        log.fine("Found Lon device file: " + filePath + File.separator + deviceName);
        return driverInitForFileIO(deviceName);
      }
      else
      {
// didn't find the driver file
        log.severe("Could not find Lon device file: " + filePath + File.separator + deviceName);
        throw new Exception("Could not open Lon device file: " + filePath + File.separator + deviceName);
      }
    }
  }


  /**
   * Scans the slots in order: a slot already holding this name returns its index so its streams
   * are reused, and the first empty slot is claimed and ends the scan. For example, with devNames
   * {"a", null, null, null} and name "b", handle 1 is returned.
   */
  protected int
  driverInitForFileIO(String deviceName)
    throws Exception
  {
    int handle = -1;
    for (int i = 0; i < devNames.length; i++)
    {
      if (devNames[i] == null || devNames[i].length() == 0)
      {
        handle = i;
        devNames[i] = deviceName;
        break;
      }
      if (devNames[i].equals(deviceName) == true)
      {
        return i;
      }
    }

    // Reached only when all four slots hold other names.
    if (handle == -1)
    {
      throw new BajaException("All available Lon ports in use");
    }
    String prefix = getDeviceFilePath0();
    final File driver = new File(prefix + File.separator + deviceName);
    try
    {
      // Both streams open the same device file; if the output stream fails, close releases the
      // input stream and frees the slot before rethrowing.
      in[handle] = new FileInputStream(driver);
      out[handle] = new FileOutputStream(driver);
    }
    catch (Exception e)
    {
      close(handle);
      throw e;
    }

    return handle;
  }


  protected int
  driverInitForNativeIO(String deviceName)
    throws Exception
  {
    if (!loadLibraries())
    {
      log.severe("Could not load lonnpsdk natives");
      throw new Exception("Could not load lonnpsdk natives");
    }
    log.fine("Initializing native I/O for Lon device " + deviceName);
    // A result of -1 means the open failed; any other value goes straight back as the handle, with
    // no slot in the stream table.
    int ldvHandle = ldvOpen0(deviceName);
    if (ldvHandle == -1)
    {
// didn't find the driver
      log.severe("Could not open Lon device " + deviceName + " for native I/O");
      throw new Exception("Unable to open Lon device " + deviceName);
    }
    log.fine("Native I/O Lon device " + deviceName + " handle = " + ldvHandle);
    return ldvHandle;
  }


  /**
   * Write to the lon interface
   */
  @Override
  public void write(int handle, byte[] netBytes, int msgLen)
    throws Exception
  {
    // The message is copied and hex-formatted only when FINE logging is on; msgLen must not exceed
    // netBytes.length or the copy throws.
    if (log.isLoggable(Level.FINE))
    {
      byte[] msg = new byte[msgLen];
      System.arraycopy(netBytes, 0, msg, 0, msgLen);
      StringBuilder sb = new StringBuilder();
      sb.append("BLonPlatformServiceNpsdk.write:");
      sb.append(" handle=").append(handle);
      sb.append(" usesFileIo=").append(usesFileIo);
      sb.append(" msgLen=").append(msgLen);
      sb.append("\n").append(TextUtil.bytesToHexString(msg));
      log.fine(sb.toString());
    }

    if (usesFileIo)
    {
      // The handle must come from driverInitForFileIO, since only those slots hold streams.
      out[handle].write(netBytes, 0, msgLen);
    }
    else
    {
      ldvWrite0(handle, netBytes, msgLen);
    }
  }

  /**
   * Read from the lon interface
   */
  @Override
  public boolean read(int handle, byte[] buf)
    throws Exception
  {
    if (usesFileIo)
    {
      // Any non-negative count, even a partial fill, counts as success; bytes past the read stay
      // as they were in buf.
      int bytesRead = in[handle].read(buf);
      if (bytesRead == -1)
      {
        return false;
      }
    }
    else
    {
      int rc = ldvRead0(handle, buf);
      // The native call returns -1 or 0 when there is no message, and both are reported as false.
      if (rc == -1 || rc == 0)
      {
        return false;
      }
    }

    if (log.isLoggable(Level.FINE))
    {
      // The logged length is taken from byte 1 plus 2 header bytes. For example, buf[1]=5 logs 7
      // bytes. The byte is read as unsigned and the logged length is capped at buf.length.
      int len = Math.min((buf[1] & 0xFF) + 2, buf.length);
      byte[] msg = new byte[len];
      System.arraycopy(buf, 0, msg, 0, len);
      StringBuilder sb = new StringBuilder();
      sb.append("BLonPlatformServiceNpsdk.read:");
      sb.append(" handle=").append(handle);
      sb.append(" usesFileIo=").append(usesFileIo);
      sb.append(" msgLen=").append(len);
      sb.append("\n").append(TextUtil.bytesToHexString(msg));
      log.fine(sb.toString());
    }
    return true;
  }

  /**
   * Close the network connection
   */
  @Override
  public void
  close(int ldvHandle)
  {
    try
    {
      // Negative handles such as -1 are ignored.
      if (ldvHandle >= 0)
      {
        if (usesFileIo)
        {
          FileInputStream fin = in[ldvHandle];
          FileOutputStream fout = out[ldvHandle];
          // The slot is emptied before the streams close, so it is free again even if a close
          // throws.
          in[ldvHandle] = null;
          out[ldvHandle] = null;
          devNames[ldvHandle] = null;
          try
          {
            if (fin != null)
            {
              fin.close();
            }
          }
          finally
          {
            // The finally block closes the output stream even when closing the input throws; any
            // exception then falls to the empty catch.
            if (fout != null)
            {
              fout.close();
            }
          }
        }
        else
        {
          ldvClose0(ldvHandle);
        }
      }
    }
    catch (Exception ignore)
    {
    }
  }


  /////////////////////////////////////////////////////////////////
  // Native Methods
  /////////////////////////////////////////////////////////////////

  private native String getDeviceFilePath0();

  /**
   * Returns -1 on failure, as driverInitForNativeIO checks.
   */
  private native int ldvOpen0(String deviceName);

  /**
   * The return value is a status: -1 or 0 means no data was read.
   */
  private native int ldvRead0(int handle, byte[] buf) throws Exception;

  private native void ldvWrite0(int handle, byte[] netBytes, int msgLen) throws Exception;

  private native void ldvClose0(int ldvHandle) throws Exception;


  /////////////////////////////////////////////////////////////////
  // Constants and Fields
  /////////////////////////////////////////////////////////////////

  private FileInputStream[] in = new FileInputStream[MAX_HANDLE + 1]; // input stream
  /**
   * in, out and devNames are parallel arrays indexed by file handle, each with MAX_HANDLE + 1 = 4
   * slots.
   */
  private FileOutputStream[] out = new FileOutputStream[MAX_HANDLE + 1]; // output stream
  private String[] devNames = new String[MAX_HANDLE + 1]; // device names
  /**
   * Starts true, but each driverInit call overwrites it, so every handle on this instance follows
   * the latest mode.
   */
  private boolean usesFileIo = true;                         // Lon device uses file I/O
  private boolean nativesLoaded = false;

  /**
   * As a compile-time constant it can size the arrays declared above it.
   */
  private static final int MAX_HANDLE = 3;


}
