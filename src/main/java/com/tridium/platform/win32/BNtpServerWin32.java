package com.tridium.platform.win32;

import com.tridium.platform.ntp.BNtpMode;
import com.tridium.platform.ntp.BNtpServer;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BNtpServerWin32 defines the properties of a time (NTP) server
 * on Windows platforms.
 */
public class BNtpServerWin32 extends BNtpServer
{

//-------------------------------------------------------------------------
// useSpecialPollInterval
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>useSpecialPollInterval</i> property.
   * @see #getUseSpecialPollInterval
   * @see #setUseSpecialPollInterval
   */
  public static final Property useSpecialPollInterval = newProperty(3, false, null);
  
  /**
   * Get the <i>useSpecialPollInterval</i> property.
   * @see #useSpecialPollInterval
   */
  public boolean getUseSpecialPollInterval() { return getBoolean(useSpecialPollInterval); }
  
  /**
   * Set the <i>useSpecialPollInterval</i> property.
   * @see #useSpecialPollInterval
   */
  public void setUseSpecialPollInterval(boolean v) { setBoolean(useSpecialPollInterval, v, null); }

//-------------------------------------------------------------------------
// fallbackOnly
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>fallbackOnly</i> property.
   * @see #getFallbackOnly
   * @see #setFallbackOnly
   */
  public static final Property fallbackOnly = newProperty(3, false, null);
  
  /**
   * Get the <i>fallbackOnly</i> property.
   * @see #fallbackOnly
   */
  public boolean getFallbackOnly() { return getBoolean(fallbackOnly); }
  
  /**
   * Set the <i>fallbackOnly</i> property.
   * @see #fallbackOnly
   */
  public void setFallbackOnly(boolean v) { setBoolean(fallbackOnly, v, null); }

//-------------------------------------------------------------------------
// peerMode
//-------------------------------------------------------------------------
  
  /**
   * Slot for the <i>peerMode</i> property.
   * @see #getPeerMode
   * @see #setPeerMode
   */
  public static final Property peerMode = newProperty(3, BNtpMode.unspecified, null);
  
  /**
   * Get the <i>peerMode</i> property.
   * @see #peerMode
   */
  public BNtpMode getPeerMode() { return (BNtpMode)get(peerMode); }
  
  /**
   * Set the <i>peerMode</i> property.
   * @see #peerMode
   */
  public void setPeerMode(BNtpMode v) { set(peerMode, v, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpServerWin32.class);

  /**
   * Constructor.
   */
  public BNtpServerWin32() {}

  /**
   * Constructor with server string as an argument.
   */
  public BNtpServerWin32(String serverString)
  {
    // The string is parsed at once, so address and flags are set as soon as the server is built.
    this.updateServerString(serverString);
  }

  /**
   * Make an NTP server from a server string.
   */
  @Override
  public BNtpServer makeServer(String serverString)
  {
    return new BNtpServerWin32(serverString);
  }
  
  /**
   * Update server properties from the given server string.
   */
  @Override
  public void updateServerString(String serverString)
  {
    // The given string is cached as is; changed() drops it when the setters below fire, and
    // getServerString() then rebuilds it.
    this.serverString = serverString;
    int ixComma = serverString.indexOf(',');
    
    // Without a comma the whole string is the address and the flag properties keep their current
    // values.
    if (ixComma < 0)
    {
      //
      // If there's no comma, then we'll assume that it's just the
      // address and none of the flags have been set...
      //
      this.setAddress(serverString);
      return;
    }

    //
    // There is a comma, so go ahead and parse the string.
    // 
    this.setAddress(serverString.substring(0, ixComma));
    
    // get the flags that indicate how this server should be used.
    // indicated from the hex value after the ','
    int flags = TextUtil.hexCharToInt(serverString.charAt(serverString.length()-1));
    
    this.setUseSpecialPollInterval((flags & FLAG_USE_SPECIAL_POLL_INTERVAL) > 0);
    this.setFallbackOnly((flags & FLAG_FALLBACK_ONLY) > 0);
    
    // Symmetric active wins when both mode bits are set.
    if ((flags & FLAG_SYMMETRIC_ACTIVE_MODE) > 0)
    {
      this.setPeerMode(BNtpMode.symmetricActive);
    }
    else if ((flags & FLAG_CLIENT_MODE) > 0)
    {
      this.setPeerMode(BNtpMode.client);
    }
    else
    {
      this.setPeerMode(BNtpMode.unspecified);
    }
  }

  /**
   * Get the server string.
   */
  @Override
  public String getServerString()
  {
    if (serverString == null)
    {
      // Rebuilt from properties only when the cache was cleared; example: address "a" with
      // fallback only and client mode gives "a,0x" plus the hex digit of 10.
      serverString = getServerString(getAddress(),getUseSpecialPollInterval(),getFallbackOnly(),getPeerMode());
    }
    return serverString;
  }

  /**
   * Build the server string using the given information.
   */
  public String getServerString(String address, boolean useSpecialPollInterval, boolean fallbackOnly, BNtpMode peerMode)
  {
    StringBuilder result = new StringBuilder(address);

    int flags = 0;
    if (useSpecialPollInterval)
    {
      flags |= FLAG_USE_SPECIAL_POLL_INTERVAL;
    }
    
    if (fallbackOnly)
    {
      flags |= FLAG_FALLBACK_ONLY;
    }
    
    if (peerMode == BNtpMode.symmetricActive)
    {
      flags |= FLAG_SYMMETRIC_ACTIVE_MODE;
    }
    else if (peerMode == BNtpMode.client)
    {
      flags |= FLAG_CLIENT_MODE;
    }
    
    // With no flags the suffix is left out entirely, matching the no-comma parse above.
    if (flags != 0)
    {
      result.append(",0x");
      // The second character of the two-digit hex string is the low nibble; all flags fit in it,
      // as their sum is at most 0xF.
      result.append(TextUtil.byteToHexString(flags).charAt(1));
    }
    
    return result.toString().trim();
  }

  /**
   * Return the property name representation of the server string.
   */
  @Override
  public String getPropertyName(String serverString)
  {
    // The name is the escaped address alone, so strings that differ only in flags give the same
    // name.
    int ixComma = serverString.indexOf(',');
    if (ixComma < 0)
      return SlotPath.escape(serverString);
    else
      return SlotPath.escape(serverString.substring(0, ixComma));
  }

  /**
   * Two servers are equivalent if they have the same server name
   * and the same property settings.  
   */
  public synchronized boolean equivalent(Object o)
  {
    // Comparison is by exact server string, so "a" and "a,0x0" are not equivalent.
    if (o instanceof String)
    {
      return this.getServerString().equals(o);
    }
    else if (o instanceof BNtpServerWin32)
    {
      return ((BNtpServerWin32)o).getServerString().equals(this.getServerString());
    }
    else return false;
  }
  
  /** Clears the cached server string when a property it is built from changes. */
  @Override
  public void changed(Property prop, Context cx)
  {
    // Any change to a property the string is built from clears the cache so the next read rebuilds
    // it.
    super.changed(prop, cx);
    if ((prop == address) ||
        (prop == useSpecialPollInterval) ||
        (prop == fallbackOnly) ||
        (prop == peerMode))
    {
      serverString = null;
    }
  }

  /**
   * Either the string last parsed or the one last built; null means rebuild on the next read.
   */
  protected String serverString = null;

  // NTP server address format flags
  protected static final int FLAG_USE_SPECIAL_POLL_INTERVAL = 0x1;
  /**
   * Each flag is one bit of a single hex digit.
   */
  protected static final int FLAG_FALLBACK_ONLY             = 0x2;
  protected static final int FLAG_SYMMETRIC_ACTIVE_MODE     = 0x4;
  protected static final int FLAG_CLIENT_MODE               = 0x8;
}
