package com.tridium.platform.ntp;

import com.tridium.platform.BPlatformService;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * BNtpPlatformService provides the configuration for an NtpPlatform Service
 */
public abstract class BNtpPlatformService
        extends BPlatformService {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   */
  public static final Property enabled = newProperty(3, false, null);

  /**
   * Get the {@code enabled} property.
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //endregion Property "enabled"

  //region Property "timeServers"

  /**
   * Slot for the {@code timeServers} property.
   */
  public static final Property timeServers = newProperty(3, new BNtpServerVector(), BFacets.make("elementType", "platform:NtpServer"));

  /**
   * Get the {@code timeServers} property.
   */
  public BNtpServerVector getTimeServers() { return (BNtpServerVector)get(timeServers); }

  /**
   * Set the {@code timeServers} property.
   */
  public void setTimeServers(BNtpServerVector v) { set(timeServers, v, null); }

  //endregion Property "timeServers"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNtpPlatformService.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BNtpPlatformService() {
    // The description comes from the lexicon, so it follows the active locale rather than a fixed
    // string.
    setPlatformServiceDescription(getLexicon().getText("NtpPlatformService.description"));
  }

  @Override
  public Type[] getServiceTypes() {
    // Only this abstract type is registered, so every concrete subclass is found under the same
    // service type.
    return new Type[] { TYPE };
  }

  @Override
  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std(
          "navOnly/NtpPlatformServiceWin32.png");

  /**
   * Dimensionless unit with scale 1.0 and offset 0, for values stored as powers of two; a value of
   * 6 means 2^6 = 64 seconds.
   */
  public static final BUnit LOG_2_SEC_UNIT = BUnit.make("log2 seconds", "log2 s", BDimension.NULL, 1.0, 0);

}
