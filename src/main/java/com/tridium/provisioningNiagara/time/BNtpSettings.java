package com.tridium.provisioningNiagara.time;

import com.tridium.platform.posix.BNtpHostMode;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpSettings struct used for SetTimeJobStep's use with
 * timeSetMethod=ntp
 */
@NiagaraType
@NiagaraProperties({
    // Each property maps to one setter on the NTP platform service in BSetTimeJobStep; syncAtBoot
    // is applied only on QNX.
    @NiagaraProperty(
        name = "ntpEnabled",
        type = "boolean",
        defaultValue = "false"
    ),
    @NiagaraProperty(
        name = "syncLocal",
        type = "boolean",
        defaultValue = "false"
    ),
    @NiagaraProperty(
        name = "localAsBackup",
        type = "boolean",
        defaultValue = "false"
    ),
    @NiagaraProperty(
        name = "ntpStats",
        type = "boolean",
        defaultValue = "false"
    ),
    @NiagaraProperty(
        name = "syncAtBoot",
        type = "boolean",
        defaultValue = "false"
    ),
    @NiagaraProperty(
        name = "hostMode",
        type = "BNtpHostMode",
        defaultValue = "BNtpHostMode.server"
    ),
    @NiagaraProperty(
        name = "servers",
        type = "String",
        defaultValue = "BString.DEFAULT"
    )
})
public class BNtpSettings
    extends BStruct
{

  //region Property "ntpEnabled"

  /**
   * Slot for the {@code ntpEnabled} property.
   * @see #getNtpEnabled
   * @see #setNtpEnabled
   */
  public static final Property ntpEnabled = newProperty(0, false, null);

  /**
   * Get the {@code ntpEnabled} property.
   * @see #ntpEnabled
   */
  public boolean getNtpEnabled() { return getBoolean(ntpEnabled); }

  /**
   * Set the {@code ntpEnabled} property.
   * @see #ntpEnabled
   */
  public void setNtpEnabled(boolean v) { setBoolean(ntpEnabled, v, null); }

  //endregion Property "ntpEnabled"

  //region Property "syncLocal"

  /**
   * Slot for the {@code syncLocal} property.
   * @see #getSyncLocal
   * @see #setSyncLocal
   */
  public static final Property syncLocal = newProperty(0, false, null);

  /**
   * Get the {@code syncLocal} property.
   * @see #syncLocal
   */
  public boolean getSyncLocal() { return getBoolean(syncLocal); }

  /**
   * Set the {@code syncLocal} property.
   * @see #syncLocal
   */
  public void setSyncLocal(boolean v) { setBoolean(syncLocal, v, null); }

  //endregion Property "syncLocal"

  //region Property "localAsBackup"

  /**
   * Slot for the {@code localAsBackup} property.
   * @see #getLocalAsBackup
   * @see #setLocalAsBackup
   */
  public static final Property localAsBackup = newProperty(0, false, null);

  /**
   * Get the {@code localAsBackup} property.
   * @see #localAsBackup
   */
  public boolean getLocalAsBackup() { return getBoolean(localAsBackup); }

  /**
   * Set the {@code localAsBackup} property.
   * @see #localAsBackup
   */
  public void setLocalAsBackup(boolean v) { setBoolean(localAsBackup, v, null); }

  //endregion Property "localAsBackup"

  //region Property "ntpStats"

  /**
   * Slot for the {@code ntpStats} property.
   * @see #getNtpStats
   * @see #setNtpStats
   */
  public static final Property ntpStats = newProperty(0, false, null);

  /**
   * Get the {@code ntpStats} property.
   * @see #ntpStats
   */
  public boolean getNtpStats() { return getBoolean(ntpStats); }

  /**
   * Set the {@code ntpStats} property.
   * @see #ntpStats
   */
  public void setNtpStats(boolean v) { setBoolean(ntpStats, v, null); }

  //endregion Property "ntpStats"

  //region Property "syncAtBoot"

  /**
   * Slot for the {@code syncAtBoot} property.
   * @see #getSyncAtBoot
   * @see #setSyncAtBoot
   */
  public static final Property syncAtBoot = newProperty(0, false, null);

  /**
   * Get the {@code syncAtBoot} property.
   * @see #syncAtBoot
   */
  public boolean getSyncAtBoot() { return getBoolean(syncAtBoot); }

  /**
   * Set the {@code syncAtBoot} property.
   * @see #syncAtBoot
   */
  public void setSyncAtBoot(boolean v) { setBoolean(syncAtBoot, v, null); }

  //endregion Property "syncAtBoot"

  //region Property "hostMode"

  /**
   * Slot for the {@code hostMode} property.
   * @see #getHostMode
   * @see #setHostMode
   */
  public static final Property hostMode = newProperty(0, BNtpHostMode.server, null);

  /**
   * Get the {@code hostMode} property.
   * @see #hostMode
   */
  public BNtpHostMode getHostMode() { return (BNtpHostMode)get(hostMode); }

  /**
   * Set the {@code hostMode} property.
   * @see #hostMode
   */
  public void setHostMode(BNtpHostMode v) { set(hostMode, v, null); }

  //endregion Property "hostMode"

  //region Property "servers"

  /**
   * Slot for the {@code servers} property.
   * @see #getServers
   * @see #setServers
   */
  public static final Property servers = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code servers} property.
   * @see #servers
   */
  public String getServers() { return getString(servers); }

  /**
   * Set the {@code servers} property.
   * @see #servers
   */
  public void setServers(String v) { setString(servers, v, null); }

  //endregion Property "servers"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpSettings.class);

  //endregion Type

  public BNtpSettings()
  {
  }

  // Argument order differs from the property order: hostMode comes second here.
  public BNtpSettings(boolean ntpEnabled,
                      BNtpHostMode hostMode, boolean syncLocal,
                      boolean localAsBackup, boolean ntpStats,
                      boolean syncAtBoot, String servers)
  {
    setNtpEnabled(ntpEnabled);
    setHostMode(hostMode);
    setSyncLocal(syncLocal);
    setLocalAsBackup(localAsBackup);
    setNtpStats(ntpStats);
    setSyncAtBoot(syncAtBoot);
    // an empty server list is stored as ";"
    if (servers != null && !servers.isEmpty()) {
      setServers(servers);
    } else {
      setServers(";");
    }
  }

  // Shared default instance used as the ntpSettings property default.
  static final public BNtpSettings NULL = new BNtpSettings();
}
