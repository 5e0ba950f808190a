package com.tridium.platform.win32;

import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ntp.BNtpServerVector;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * A BNtpPlatformServiceWin32 handles the Network Time Protocol configuration for 
 * Windows platforms.
 */
public class BNtpPlatformServiceWin32 extends BNtpPlatformService
{

//-------------------------------------------------------------------------
// timeServers
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>timeServers</i> property.
   */
  public static final Property timeServers = newProperty(3, new BNtpServerVector(), BFacets.make("elementType", "platform:NtpServerWin32"));

//-------------------------------------------------------------------------
// syncPolicy
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>syncPolicy</i> property.
   * @see #getSyncPolicy
   * @see #setSyncPolicy
   */
  public static final Property syncPolicy = newProperty(3, BNtpSyncPolicyWin32.ntp, null);
  
  /**
   * Get the <i>syncPolicy</i> property.
   * @see #syncPolicy
   */
  public BNtpSyncPolicyWin32 getSyncPolicy() { return (BNtpSyncPolicyWin32)get(syncPolicy); }
  
  /**
   * Set the <i>syncPolicy</i> property.
   * @see #syncPolicy
   */
  public void setSyncPolicy(BNtpSyncPolicyWin32 v) { set(syncPolicy, v, null); }

//-------------------------------------------------------------------------
// maxPosPhaseCorrection
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>maxPosPhaseCorrection</i> property.
   * @see #getMaxPosPhaseCorrection
   * @see #setMaxPosPhaseCorrection
   */
  public static final Property maxPosPhaseCorrection = newProperty(3, 54000, BFacets.make(new String[] { "min", "fieldWidth", "units" }, new BIDataValue[] { BInteger.make(0), BInteger.make(8), BUnit.getUnit("second") }));
  
  /**
   * Get the <i>maxPosPhaseCorrection</i> property.
   * @see #maxPosPhaseCorrection
   */
  public int getMaxPosPhaseCorrection() { return getInt(maxPosPhaseCorrection); }
  
  /**
   * Set the <i>maxPosPhaseCorrection</i> property.
   * @see #maxPosPhaseCorrection
   */
  public void setMaxPosPhaseCorrection(int v) { setInt(maxPosPhaseCorrection, v, null); }

//-------------------------------------------------------------------------
// maxNegPhaseCorrection
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>maxNegPhaseCorrection</i> property.
   * @see #getMaxNegPhaseCorrection
   * @see #setMaxNegPhaseCorrection
   */
  public static final Property maxNegPhaseCorrection = newProperty(3, 54000, BFacets.make(new String[] { "min", "fieldWidth", "units" }, new BIDataValue[] { BInteger.make(0), BInteger.make(8), BUnit.getUnit("second") }));
  
  /**
   * Get the <i>maxNegPhaseCorrection</i> property.
   * @see #maxNegPhaseCorrection
   */
  public int getMaxNegPhaseCorrection() { return getInt(maxNegPhaseCorrection); }
  
  /**
   * Set the <i>maxNegPhaseCorrection</i> property.
   * @see #maxNegPhaseCorrection
   */
  public void setMaxNegPhaseCorrection(int v) { setInt(maxNegPhaseCorrection, v, null); }

//-------------------------------------------------------------------------
// minPollInterval
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>minPollInterval</i> property.
   * @see #getMinPollInterval
   * @see #setMinPollInterval
   */
  public static final Property minPollInterval = newProperty(3, 10, BFacets.make(new String[] { "min", "fieldWidth", "units" }, new BIDataValue[] { BInteger.make(1), BInteger.make(8), LOG_2_SEC_UNIT }));
  
  /**
   * Get the <i>minPollInterval</i> property.
   * @see #minPollInterval
   */
  public int getMinPollInterval() { return getInt(minPollInterval); }
  
  /**
   * Set the <i>minPollInterval</i> property.
   * @see #minPollInterval
   */
  public void setMinPollInterval(int v) { setInt(minPollInterval, v, null); }

//-------------------------------------------------------------------------
// maxPollInterval
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>maxPollInterval</i> property.
   * @see #getMaxPollInterval
   * @see #setMaxPollInterval
   */
  public static final Property maxPollInterval = newProperty(3, 15, BFacets.make(new String[] { "min", "fieldWidth", "units" }, new BIDataValue[] { BInteger.make(1), BInteger.make(8), LOG_2_SEC_UNIT }));
  
  /**
   * Get the <i>maxPollInterval</i> property.
   * @see #maxPollInterval
   */
  public int getMaxPollInterval() { return getInt(maxPollInterval); }
  
  /**
   * Set the <i>maxPollInterval</i> property.
   * @see #maxPollInterval
   */
  public void setMaxPollInterval(int v) { setInt(maxPollInterval, v, null); }

//-------------------------------------------------------------------------
// specialPollInterval
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>specialPollInterval</i> property.
   * @see #getSpecialPollInterval
   * @see #setSpecialPollInterval
   */
  public static final Property specialPollInterval = newProperty(3, 604800, BFacets.make(new String[] { "min", "fieldWidth", "units" }, new BIDataValue[] { BInteger.make(30), BInteger.make(8), BUnit.getUnit("second") }));
  
  /**
   * Get the <i>specialPollInterval</i> property.
   * @see #specialPollInterval
   */
  public int getSpecialPollInterval() { return getInt(specialPollInterval); }
  
  /**
   * Set the <i>specialPollInterval</i> property.
   * @see #specialPollInterval
   */
  public void setSpecialPollInterval(int v) { setInt(specialPollInterval, v, null); }

//-------------------------------------------------------------------------
// domainMember
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>domainMember</i> property.
   * @see #getDomainMember
   * @see #setDomainMember
   */
  public static final Property domainMember = newProperty(7, false, null);
  
  /**
   * Get the <i>domainMember</i> property.
   * @see #domainMember
   */
  public boolean getDomainMember() { return getBoolean(domainMember); }
  
  /**
   * Set the <i>domainMember</i> property.
   * @see #domainMember
   */
  public void setDomainMember(boolean v) { setBoolean(domainMember, v, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Each of the properties above is fixed to its Windows meaning through its facets: phase
   * corrections in seconds from 0, and poll intervals in log2 seconds from 1, so the defaults 10
   * and 15 mean 1024 and 32768 seconds.
   */
  public static final Type TYPE = Sys.loadType(BNtpPlatformServiceWin32.class);

  /**
   * This service always reports itself as not valid for the running platform.
   */
  @Override
  public boolean isValidPlatform()
  {
    return false;
  }
}
