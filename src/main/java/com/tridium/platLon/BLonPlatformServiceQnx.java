package com.tridium.platLon;

import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The LonPlatformServiceQnx is the class
 * that acts as the middle ware between
 * the NPlatformNode JNI code on the defined
 * platform.
 */
public class BLonPlatformServiceQnx
  extends BLonPlatformService
{
  /*-
  class BLonPlatformServiceQnx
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
  /*@ $com.tridium.platLon.BLonPlatformServiceQnx(2979906276)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type
    TYPE = Sys.loadType(BLonPlatformServiceQnx.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////

  public
  BLonPlatformServiceQnx()
  {
  }

  public boolean isValidPlatform()
  {
    // The service is valid only on a Tridium platform running QNX.
    return (PlatformUtil.isTridiumPlatform() && OperatingSystemEnum.isOS(OperatingSystemEnum.qnx));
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
    // Slots are reused by device name: a known name returns its existing slot, and the first empty
    // slot takes a new one.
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

    if (handle == -1)
    {
      throw new BajaException("All available LON ports in use.");
    }

    // The device node is /dev/ plus the lower-cased name, so "LON1" opens /dev/lon1.
    final File driver = new File("/dev/" + TextUtil.toLowerCase(deviceName));
    final int driverHandler = handle;
    // The privileged action lets the device opens succeed whatever the caller's permissions. A
    // FileNotFoundException comes out wrapped in PrivilegedActionException.
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {
        public Void run()
          throws Exception
        {
          in[driverHandler] = new FileInputStream(driver);
          // Input and output streams on the same device share one slot index, which is the handle
          // returned to callers.
          out[driverHandler] = new FileOutputStream(driver);
          return null;
        }
      });
    }
    catch (Exception e)
    {
      close(driverHandler);
      throw e;
    }
    return driverHandler;
  }


  /**
   * Write to the lon interface
   */
  public void write(int handle, byte[] netBytes, int msgLen)
    throws Exception
  {
    out[handle].write(netBytes, 0, msgLen);
  }

  /**
   * Read from the lon interface
   */
  public boolean read(int handle, byte[] buf)
    throws Exception
  {
    // Any read that is not end of stream, even zero bytes, counts as a message.
    int bytesRead = in[handle].read(buf);
    if (bytesRead == -1)
    {
      return false;
    }
    return true;
  }

  /**
   * Close the network connection and free its slot
   */
  public void
  close(int handle)
  {
    try
    {
      devNames[handle] = null;
      in[handle].close();
      out[handle].close();
    }
    catch (Exception ignore)
    {
    }
  }


  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private final static int MAX_HANDLE = 3;
  private static int nextHandle = 0;

  private FileInputStream[] in = new FileInputStream[MAX_HANDLE + 1];          // input stream
  private FileOutputStream[] out = new FileOutputStream[MAX_HANDLE + 1];        // output stream
  private String[] devNames = new String[MAX_HANDLE + 1];   // device names

}
