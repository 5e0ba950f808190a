/*
 * Exposes NDIO hardware operations on QNX by forwarding each public call to a matching private
 * native method in the platndio library. The library is loaded lazily under a privileged action,
 * and the nativesLoaded flag records success so later calls skip the load. isValidPlatform loads
 * the natives, then initializes the device, then reports daemon health; natives must be loaded
 * before any other call reaches them. Most wrappers are synchronized on this object, so native
 * device access is serialized; keepAlive and setKeepAliveInterval are not synchronized.
 */
package com.tridium.platNdio;

import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioPlatformServiceQnx is the implementation of QNX ndio
 * platform service.
 *
  */
public class BNdioPlatformServiceQnx
  extends BNdioPlatformService
{

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Sys.loadType registers this class once, and getType returns the same TYPE.
   */
  public static final Type TYPE = Sys.loadType(BNdioPlatformServiceQnx.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BNdioPlatformServiceQnx()
  {
  }

////////////////////////////////////////////////////////////////
// ServiceDaemon
////////////////////////////////////////////////////////////////

  public boolean isValidPlatform()
  {
    // The cheaper platform and OS checks run first, so the native library is only loaded on a
    // matching QNX platform.
    if (!PlatformUtil.isTridiumPlatform()) return false;
    if (!OperatingSystemEnum.isOS(OperatingSystemEnum.qnx)) return false;
    // Loading quietly means a failed load returns false without logging at SEVERE.
    if (!loadLibraries(true)) return false;
    
    // initialize device after loading
    // so we can determine whether driver is running ok
    initialize();
    // Validity depends on the daemon status read after initialize, not on the library load alone.
    return isDaemonOk();
  }

////////////////////////////////////////////////////////////////
// BNdioPlatformService
////////////////////////////////////////////////////////////////
  
  protected boolean loadLibraries(boolean quiet)
  {
    // The flag is set only after a successful load, so a failed attempt is retried on the next
    // call.
    if (nativesLoaded) return true;
    // doPrivileged lets loadLibrary run with this code's own permissions; the Boolean result is
    // unboxed for the boolean return.
    return (Boolean)AccessController.doPrivileged(
      new PrivilegedAction()
      {
        public Object run()
        {
          try
          {
            log.fine("Loading platndio native library");
             // System.loadLibrary maps the name to the platform's library file name and searches
             // the library path.
             System.loadLibrary("platndio");
             nativesLoaded = true;
           }
           catch(Throwable e)
           {
             // Catching Throwable covers UnsatisfiedLinkError and SecurityException; the flag
             // stays false, so false is returned whether or not the error is logged.
             if (!quiet) log.log(Level.SEVERE, "Cannot load platndio native library", e);
           }
           return nativesLoaded;
         }
       });
  }

  @Override
  public void loadPlatformServiceProperties()
  {
    // Loads with logging enabled. A load failure is logged but not thrown, so the superclass still
    // reads its properties.
    loadLibraries(false);
    super.loadPlatformServiceProperties();
  }

  /**
   * Synchronized so initialize and shutdown never overlap a device read or write running in
   * another synchronized wrapper.
   */
  protected synchronized void initialize()  { initialize0(); }
  protected synchronized void shutdown()    { shutdown0(); }
  
  public synchronized boolean isDaemonOk()
  {
    return isDaemonOk0();
  }

  public synchronized long getInitTicks()
    throws NdioPlatformServiceException
  {
    return getInitTicks0();
  }

  public synchronized long getHeartbeatTicks()
    throws NdioPlatformServiceException
  {
    return getHeartbeatTicks0();
  }

  /**
   * Not synchronized, so the interval can be set while another thread holds the monitor for a
   * longer read.
   */
  public void setKeepAliveInterval(long interval)
    throws NdioPlatformServiceException
  {
    setKeepAliveInterval0(interval);
  }
  
  /**
   * Also unsynchronized, so a keep-alive is not delayed by other device calls.
   */
  public void keepAlive()
    throws NdioPlatformServiceException
  {
    keepAlive0();
  }

  public synchronized int readIoType(int addr)
    throws NdioPlatformServiceException
  {
    return readIoType0(addr);
  }
  
  public synchronized int readIoConfigState(int addr)
    throws NdioPlatformServiceException
  {
    return readIoConfigState0(addr);
  }

  /**
   * Unlike the other per-address wrappers, this one declares no checked exception.
   */
  public synchronized boolean isProcessorOk(int addr)   { return isProcessorOk0(addr); }

  public synchronized int readUIType(int addr, int uiIndex)
    throws NdioPlatformServiceException
  {
    return readUIType0(addr, uiIndex);
  }

  public synchronized void writeUIType(int addr, int uiIndex, int subtype)
    throws NdioPlatformServiceException
  {
    writeUIType0(addr, uiIndex, subtype);
  }

  public synchronized int readValue(int addr, int type, int index)
    throws NdioPlatformServiceException
  {
    return readValue0(addr, type, index);
  }
  
  public synchronized int readOutValue(int addr, int type, int index)
    throws NdioPlatformServiceException
  {
    return readOutValue0(addr, type, index);
  }
  
  public synchronized int readScale(int addr, int type, int subtype, int index)
    throws NdioPlatformServiceException
  {
    return readScale0(addr, type, subtype, index);
  }

  public synchronized int readOffset(int addr, int type, int subtype, int index)
    throws NdioPlatformServiceException
  {
    return readOffset0(addr, type, subtype, index);
  }

  public synchronized void writeValue(int addr, int type, int index, int value)
    throws NdioPlatformServiceException
  {
    writeValue0(addr, type, index, value);
  }

  public synchronized long readUICount(int addr, int index)
    throws NdioPlatformServiceException
  {
    return readUICount0(addr, index);
  }

  public synchronized long readUICountDelta(int addr, int index)
    throws NdioPlatformServiceException
  {
    return readUICountDelta0(addr, index);
  }

  public synchronized long getFirstReadTicks(int addr)
    throws NdioPlatformServiceException
  {
    return getFirstReadTicks0(addr);
  }

  public synchronized int getErrorFlags(int addr)
    throws NdioPlatformServiceException
  {
    return getErrorFlags0(addr);
  }

  public synchronized int readConfigCode(int addr)
    throws NdioPlatformServiceException
  {
    // The mask keeps only the low 24 bits, so the result is never negative; for example, a native
    // value of 0x12ABCDEF becomes 0x00ABCDEF.
    return (readConfigCode0(addr) & (0x00FFFFFF));
  }

  public synchronized void writeConfigCode(int addr, int value)
    throws NdioPlatformServiceException
  {
    writeConfigCode0(addr, value);
  }

  public synchronized int getFirmwareIntfNum(int addr)
    throws NdioPlatformServiceException
  {
    return getFirmwareIntfNum0(addr);
  }

  public synchronized int getFirmwareBuildNum(int addr)
    throws NdioPlatformServiceException
  {
    return getFirmwareBuildNum0(addr);
  }

  public synchronized long getSuccessTicks(int addr)
    throws NdioPlatformServiceException
  {
    return getSuccessTicks0(addr);
  }

  public synchronized boolean isProcessorCalibrated(int addr)
    throws NdioPlatformServiceException
  {
    // Starts false and becomes true on any mismatch. There is no early exit, so every read runs: 8
    // inputs times 3 subtypes times 2 reads plus 4 outputs times 2 reads is 56 native calls, all
    // under one monitor hold. The nested synchronized calls re-enter the same lock.
    boolean calibrated = false;
    
    // check universal inputs
    for (int i=0; i<8; ++i)
    {
      // check thermistor
      if( readScale(addr, NDIO_TYPE_UNIVERSAL_INPUT,
        NDIO_SUBTYPE_A_THERMISTOR, i) != 50 )
      {
        // For each universal input and subtype, a scale other than 50 counts as calibrated.
        calibrated = true;
      }
      // An offset other than 440 counts as calibrated on its own, even when the scale matched.
      if( readOffset(addr, NDIO_TYPE_UNIVERSAL_INPUT,
        NDIO_SUBTYPE_A_THERMISTOR, i) != 440 )
      {
        calibrated = true;
      }

      // check pt1000
      if( readScale(addr, NDIO_TYPE_UNIVERSAL_INPUT,
        NDIO_SUBTYPE_A_PLATINUM, i) != 50 )
      {
        calibrated = true;
      }
      if( readOffset(addr, NDIO_TYPE_UNIVERSAL_INPUT,
        NDIO_SUBTYPE_A_PLATINUM, i) != 440 )
      {
        calibrated = true;
      }
      
      // check 0-10 volt
      if( readScale(addr, NDIO_TYPE_UNIVERSAL_INPUT,
        NDIO_SUBTYPE_A_0_TO_10_VOLT, i) != 50 )
      {
        calibrated = true;
      }
      if( readOffset(addr, NDIO_TYPE_UNIVERSAL_INPUT,
        NDIO_SUBTYPE_A_0_TO_10_VOLT, i) != 440 )
      {
        calibrated = true;
      }
    }

    // check analog outputs
    for (int i=0; i<4; ++i)
    {
      // Analog outputs are compared against a scale of 100 instead of 50, with the same 440
      // offset.
      if( readScale(addr, NDIO_TYPE_ANALOG_OUTPUT,
        NDIO_SUBTYPE_A_0_TO_10_VOLT, i) != 100 )
      {
        calibrated = true;
      }
      if( readOffset(addr, NDIO_TYPE_ANALOG_OUTPUT,
        NDIO_SUBTYPE_A_0_TO_10_VOLT, i) != 440 )
      {
        calibrated = true;
      }
    }

    // For example, if all 56 reads match, the result is false; one input offset read as 441 makes
    // it true.
    return calibrated;
  }

////////////////////////////////////////////////////////////////
// Native
////////////////////////////////////////////////////////////////

  private native void initialize0();
  /**
   * Each native method is bound from platndio; calling one before the library loads throws
   * UnsatisfiedLinkError.
   */
  private native void shutdown0();
  private native boolean isDaemonOk0();
  private native long getInitTicks0();
  private native long getHeartbeatTicks0();
  private native void setKeepAliveInterval0(long interval);
  private native void keepAlive0();
  private native boolean isProcessorOk0(int addr);
  private native int readIoType0(int addr);
  private native int readIoConfigState0(int addr);
  private native int readUIType0(int addr, int uiindex);
  private native void writeUIType0(int addr, int uiindex, int subtype);
  private native int readValue0(int addr, int type, int index);
  private native int readOutValue0(int addr, int type, int index);
  private native int readScale0(int addr, int type, int subtype, int index);
  private native int readOffset0(int addr, int type, int subtype, int index);
  private native void writeValue0(int addr, int type, int index, int value);
  private native long readUICount0(int addr, int index);
  private native long readUICountDelta0(int addr, int index);
  private native long getFirstReadTicks0(int addr);
  private native int getErrorFlags0(int addr);
  private native int readConfigCode0(int addr);
  private native void writeConfigCode0(int addr, int value);
  private native int getFirmwareIntfNum0(int addr);
  private native int getFirmwareBuildNum0(int addr);
  private native long getSuccessTicks0(int addr);

////////////////////////////////////////////////////////////////
// Platform Utility
////////////////////////////////////////////////////////////////

  private boolean nativesLoaded = false;

}
