package com.tridium.platform.linux;

import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ntp.BNtpServerVector;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpPlatformServiceLinux is used on all Linux-like platforms to modify the
 * Network Time Protocol (NTP) configuration and backup mechanisms.
 */
public class BNtpPlatformServiceLinux
  extends BNtpPlatformService
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

/**
 * Slot for the timeServers property.
 * The configured NTP servers, each a NtpServerLinux.
 */
public static final Property timeServers = newProperty(3, new BNtpServerVector(),
  BFacets.make("elementType", "platform:NtpServerLinux"));

/**
 * Slot for the statistics property.
 * Get and set the statistics.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#getStatistics NtpPlatformServiceLinux.getStatistics
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#setStatistics NtpPlatformServiceLinux.setStatistics
 */
public static final Property statistics = newProperty(3, true, null);

/**
 * Get the statistics property.
 * Get the statistics.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#statistics
 */
public boolean getStatistics() { return getBoolean(statistics); }

/**
 * Set the statistics property.
 * Set the statistics.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#statistics
 */
public void setStatistics(boolean v) { setBoolean(statistics, v, null); }

/**
 * Slot for the ntp property.
 * Get and set the Enable Network Time Protocol (ntp).
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#getNtp NtpPlatformServiceLinux.getNtp
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#setNtp NtpPlatformServiceLinux.setNtp
 */
public static final Property ntp = newProperty(3, true, null);

/**
 * Get the ntp property.
 * Get the Enable Network Time Protocol (ntp).
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#ntp
 */
public boolean getNtp() { return getBoolean(ntp); }

/**
 * Set the ntp property.
 * Set the Enable Network Time Protocol (ntp).
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#ntp
 */
public void setNtp(boolean v) { setBoolean(ntp, v, null); }

/**
 * Slot for the localBackup property.
 * Get or set the Keep local time as backup.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#getLocalBackup NtpPlatformServiceLinux.getLocalBackup
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#setLocalBackup NtpPlatformServiceLinux.setLocalBackup
 */
public static final Property localBackup = newProperty(3, true, null);

/**
 * Get the localBackup property.
 * Get the Keep local time as backup.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#localBackup
 */
public boolean getLocalBackup() { return getBoolean(localBackup); }

/**
 * Set the localBackup property.
 * Set the Keep local time as backup.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#localBackup
 */
public void setLocalBackup(boolean v) { setBoolean(localBackup, v, null); }

/**
 * Slot for the panic property.
 * How large a correction gets ntpd to panic and exit immediately.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#setPanic NtpPlatformServiceLinux.setPanic
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#getPanic NtpPlatformServiceLinux.getPanic
 */
public static final Property panic = newProperty(7, 1000, null);

/**
 * Get the panic property.
 * How large a correction gets ntpd to panic and exit immediately.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#panic
 */
public int getPanic() { return getInt(panic); }

/**
 * Set the panic property.
 * How large a correction gets ntpd to panic and exit immediately.
 * @see com.tridium.platform.linux.BNtpPlatformServiceLinux#panic
 */
public void setPanic(int v) { setInt(panic, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/**
 * @return the <code>Type</code> for this object.
 */
@Override
public Type getType() { return TYPE; }
/**
 * The type is loaded once per class and returned by getType, so every instance shares it. The
 * timeServers vector holds NtpServerLinux elements, which the facet names through its elementType,
 * and the panic property defaults to 1000.
 */
public static final Type TYPE = Sys.loadType(BNtpPlatformServiceLinux.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

@Override
public boolean isValidPlatform() { return false; }
}
