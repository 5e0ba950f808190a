package com.tridium.platform.npsdk;

import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ntp.BNtpServerVector;
import com.tridium.platform.posix.BNtpHostMode;
import com.tridium.platform.posix.NtpConfUtil;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpPlatformServiceNpsdk is the implementation of the
 * NTP platform-level service on the NPSDK platform.
 */
public class BNtpPlatformServiceNpsdk
    extends BNtpPlatformService
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "timeServers"
////////////////////////////////////////////////////////////////
  
/**
 * This is the list of time servers that
 * this platform obtains its time from.
 *
 * @see com.tridium.platform.npsdk.BNtpServerNpsdk
 */
public static final Property timeServers = newProperty(Flags.READONLY | Flags.TRANSIENT, new BNtpServerVector(), BFacets.make("elementType","platform:NtpServerNpsdk"));

////////////////////////////////////////////////////////////////
// Property "statistics"
////////////////////////////////////////////////////////////////
  
/**
 * Enables writing statistics of the NTP service.
 */
public static final Property statistics = newProperty(Flags.READONLY | Flags.TRANSIENT, true, null);

/**
 * Get the <code>statistics</code> property.
 */
public boolean getStatistics() { return getBoolean(statistics); }

/**
 * Set the <code>statistics</code> property.
 */
public void setStatistics(boolean v) { setBoolean(statistics,v,null); }

////////////////////////////////////////////////////////////////
// Property "ntp"
////////////////////////////////////////////////////////////////
  
/**
 * Whether the NTP service is running on this system
 */
public static final Property ntp = newProperty(Flags.READONLY | Flags.TRANSIENT, true, null);

/**
 * Get the <code>ntp</code> property.
 */
public boolean getNtp() { return getBoolean(ntp); }

/**
 * Set the <code>ntp</code> property.
 */
public void setNtp(boolean v) { setBoolean(ntp,v,null); }

////////////////////////////////////////////////////////////////
// Property "localBackup"
////////////////////////////////////////////////////////////////
  
/**
 * When true, this host server offers a time-of-day service
 * based on its own local clock.
 */
public static final Property localBackup = newProperty(Flags.READONLY | Flags.TRANSIENT, true, null);

/**
 * Get the <code>localBackup</code> property.
 */
public boolean getLocalBackup() { return getBoolean(localBackup); }

/**
 * Set the <code>localBackup</code> property.
 */
public void setLocalBackup(boolean v) { setBoolean(localBackup,v,null); }

////////////////////////////////////////////////////////////////
// Property "panic"
////////////////////////////////////////////////////////////////
  
/**
 * The panic threshold of the NTP service.
 */
public static final Property panic = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, 1000, null);

/**
 * Get the <code>panic</code> property.
 */
public int getPanic() { return getInt(panic); }

/**
 * Set the <code>panic</code> property.
 */
public void setPanic(int v) { setInt(panic,v,null); }

////////////////////////////////////////////////////////////////
// Property "hostMode"
////////////////////////////////////////////////////////////////
  
/**
 * The NTP host mode of this platform.
 * @see com.tridium.platform.posix.BNtpHostMode
 */
public static final Property hostMode = newProperty(Flags.READONLY | Flags.TRANSIENT, BNtpHostMode.server, null);

/**
 * Get the <code>hostMode</code> property.
 */
public BNtpHostMode getHostMode() { return (BNtpHostMode)get(hostMode); }

/**
 * Set the <code>hostMode</code> property.
 */
public void setHostMode(BNtpHostMode v) { set(hostMode,v,null); }

//region Type

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNtpPlatformServiceNpsdk.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isValidPlatform() { return false; }

  /**
   * Reports no slot flags for this service.
   */
  public int getSlotFlags()
  {
    return 0;
  }
  
  ///////////////////////////////////////////////////////////////////////
  // BNtpPlatformServiceNpsdk lifecycle 
  ///////////////////////////////////////////////////////////////////////
  public void loadPlatformServiceProperties()
  {
    // The superclass loads first, then values read from ntp.conf are applied over it, so the file
    // takes precedence.
    super.loadPlatformServiceProperties();
    refreshProperties();
  }
  
  ///////////////////////////////////////////////////////////////////////
  // BNtpPlatformService Lifecycle routines
  ///////////////////////////////////////////////////////////////////////
    
  public void doPoll(Context context)
  {
    super.doPoll(context);
    // The superclass poll always runs; the property check is skipped while the service is not
    // running.
    if(!isRunning())
      return;

    checkPropertiesLoaded(); 
  }
  
  ///////////////////////////////////////////////////////////////////////
  // Local helpers 
  ///////////////////////////////////////////////////////////////////////
  private synchronized void refreshProperties()
  {
    // Synchronized on this service so that two reloads from ntp.conf cannot interleave.
    NtpConfUtil.loadFromFile(this, _NTP_CONF_PATH);
  }

  public void doSavePlatformServiceProperties() throws Exception
  {
    // When not running, nothing is saved: neither the superclass save nor the ntp.conf write
    // happens.
    if(!isRunning())
      return;

    super.doSavePlatformServiceProperties();
    // Written after the superclass save, from the current property values.
    NtpConfUtil.saveToFile(this, _NTP_CONF_PATH);
  }

  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    // NTP configuration details are appended after the superclass output.
    NtpConfUtil.spyHelper(this, out);
  }
  
  ///////////////////////////////////////////////////////////////////////
  // path constants
  ///////////////////////////////////////////////////////////////////////

  public static final String _NTP_CONF_PATH = Sys.getNiagaraUserHome() + "/etc/ntp.conf";
  /**
   * These are absolute paths, unlike the conf path, which is built under the Niagara user home.
   */
  public static final String _NTP_DRIFT_PATH = "/var/lib/ntp/drift";
  public static final String _NTP_STATS_PATH = "/var/log/ntpstats";
}
