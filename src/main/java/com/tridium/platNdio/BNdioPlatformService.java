package com.tridium.platNdio;

import com.tridium.platform.BPlatformService;

import java.util.logging.Logger;

import javax.baja.spy.Spy;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNdioPlatformService is the class that implements the platndio
 * platform service interface.
 *
  */
public abstract class BNdioPlatformService
  extends BPlatformService
  implements NdioPlatformServiceConstants
{

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioPlatformService.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BNdioPlatformService()
  {
    // The description is read from the lexicon once at construction, so a lexicon change shows
    // only after the service object is recreated.
    setPlatformServiceDescription(
      getLexicon().getText("NdioPlatformService.description"));
  }

////////////////////////////////////////////////////////////////
// BPlatformService
////////////////////////////////////////////////////////////////

  /**
   * This is called when the service has been started.
   */
  @Override
  public void loadPlatformServiceProperties()
  {
    // initialize ndio engine
    initialize(); // (called by reset too)

    // on first startup, add native spy page
    if (firstPass)
    {
      // The spy page is keyed "ndioNetwork" under the spy root; adding it on every start would
      // register it again, so firstPass limits this to the first call.
      Spy.ROOT.add("ndioNetwork", new NdioNetworkStatusPage(this));
      // Cleared only here and never set back, so later restarts and reset() calls reuse the page
      // built on the first pass.
      firstPass = false;
    }
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("connections.png");

////////////////////////////////////////////////////////////////
// PlatformService
////////////////////////////////////////////////////////////////
  
  public static Logger log = Logger.getLogger("ndiosvc");
  
  /**
   * This is the list of service TYPEs which this daemon
   * is responsible for providing.
   */
  public Type[] getServiceTypes()
  {
    // Only this abstract TYPE is listed, not the platform subclass type, so lookups by service
    // type find the base class.
    return new Type[] { TYPE };
  }
    
  /**
   * Feature name checked against the license; changing it changes which license enables the
   * service.
   */
  public String getLicenseFeature() { return "ndio"; }
  
////////////////////////////////////////////////////////////////
// NdioPlatformService
////////////////////////////////////////////////////////////////

  public synchronized void reset()
  {
    // Shutdown must run before initialize so the engine is never initialized twice over live
    // state; synchronized so a concurrent reset cannot interleave the two steps.
    shutdown();
    initialize();
  }

  /** 
   * Initialize the ndio engine for the entire network.
   */
  protected abstract void initialize();

  /** 
   * Shutdown the ndio engine for the entire network.
   */
  protected abstract void shutdown();

  /**
   * Return true if the ndio driver is OK.
   */
  public abstract boolean isDaemonOk();
  
  /**
   * Get the number of ticks when the ndio driver
   * was initialized.
   */
  public abstract long getInitTicks()
    throws NdioPlatformServiceException;
  
  /**
   * Get the number of ticks since the first heartbeat.
   */
  public abstract long getHeartbeatTicks()
    throws NdioPlatformServiceException;
  
  /**
   * Set the keep alive interval.
   */
  public abstract void setKeepAliveInterval(long interval)
    throws NdioPlatformServiceException;

  /**
   * Send a keep alive.
   */
  public abstract void keepAlive()
    throws NdioPlatformServiceException;

  /**
   * Return true if the ndio processor is OK.
   */
  public abstract boolean isProcessorOk(int addr);
  
  /**
   * Return one of NDIO_TYPE_XXX ioboard type IDs.
   */
  public abstract int readIoType(int addr)
    throws NdioPlatformServiceException;
  
  /**
   * Return one of NDIO_XXX_STATE config state IDs.
   */
  public abstract int readIoConfigState(int addr)
    throws NdioPlatformServiceException;

  /**
   * Read the UI command definition type for the ndio
   * processor UI index and return one of NDIO_SUBTYPE_XXX IDs.
   */
  public abstract int readUIType(int addr, int uiIndex)
    throws NdioPlatformServiceException;

  /**
   * Write the UI command definition type for the ndio
   * processor UI index using a NDIO_SUBTYPE_XXX ID.
   */
  public abstract void writeUIType(int addr, int uiIndex, int subtype)
    throws NdioPlatformServiceException;

  /**
   * Read a command value for the ndio processor, command type
   * and command index.
   */
  public abstract int readValue(int addr, int type, int index)
    throws NdioPlatformServiceException;
  
  /**
   * Read an output value for the ndio processor, command type
   * and command index.
   */
  public abstract int readOutValue(int addr, int type, int index)
    throws NdioPlatformServiceException;
  
  /**
   * Write a command value for the ndio processor, command type
   * and command index.
   */
  public abstract void writeValue(int addr, int type, int index, int value)
    throws NdioPlatformServiceException;

  /**
   * Read a UI counts value for the ndio processor and
   * command index.
   */
  public abstract long readUICount(int addr, int index)
    throws NdioPlatformServiceException;

  /**
   * Read a UI counts delta value for the ndio processor and
   * command index.
   */
  public abstract long readUICountDelta(int addr, int index)
    throws NdioPlatformServiceException;


  /**
   * Return the number of ticks since the first read
   * from the processor.
   */
  public abstract long getFirstReadTicks(int addr)
    throws NdioPlatformServiceException;
  
  /**
   * Return the error flags for a processor.
   */
  public abstract int getErrorFlags(int addr)
    throws NdioPlatformServiceException;

  /**
   * Return the config code (processor read code).
   */
  public abstract int readConfigCode(int addr)
    throws NdioPlatformServiceException;

  /**
   * Write the processor write code.
   */
  public abstract void writeConfigCode(int addr, int value)
    throws NdioPlatformServiceException;

  /**
   * Return the firmware interface number from the processor.
   */
  public abstract int getFirmwareIntfNum(int addr)
    throws NdioPlatformServiceException;

  /**
   * Return the firmware build number from the processor.
   */
  public abstract int getFirmwareBuildNum(int addr)
    throws NdioPlatformServiceException;

  /**
   * Return the success ticks for the processor.
   */
  public abstract long getSuccessTicks(int addr)
    throws NdioPlatformServiceException;

  /**
   * This function returns true if the processor is calibrated,
   * (non default values used), false if it is uncalibrated
   * (default values used).
   */
  public abstract boolean isProcessorCalibrated(int addr)
    throws NdioPlatformServiceException;

  /**
   * True until the first loadPlatformServiceProperties call adds the spy page.
   */
  private boolean firstPass = true;

}
