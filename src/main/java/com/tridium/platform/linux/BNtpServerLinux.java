package com.tridium.platform.linux;

import com.tridium.platform.ntp.BNtpPlatformService;
import com.tridium.platform.ntp.BNtpServer;
import com.tridium.platform.posix.BNtpModePosix;

import java.util.StringTokenizer;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpServerLinux represents a NTP Server
 *
 * Format of Server String:
 * server address autokey burst key prefer minpoll maxpoll
 *  - peer
 *  - broadcast
 *  - manycastclient
 *  - address a hostname or IP address
 *  - key a key id
 *  - minpoll and maxpoll is an integer power of 2 in seconds from 4 (2^4=16 seconds)
 *    to 17 (2^17=36 hours)
 */

public class BNtpServerLinux
  extends BNtpServer
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

/**
 * Slot for the useBurst property.
 * Get or set whether burst mode is used for this server.
 * @see com.tridium.platform.linux.BNtpServerLinux#getUseBurst NtpServerLinux.getUseBurst
 * @see com.tridium.platform.linux.BNtpServerLinux#setUseBurst NtpServerLinux.setUseBurst
 */
public static final Property useBurst = newProperty(3, false, null);

/**
 * Get the useBurst property.
 * Get or set whether burst mode is used for this server.
 * @see com.tridium.platform.linux.BNtpServerLinux#useBurst
 */
public boolean getUseBurst() { return getBoolean(useBurst); }

/**
 * Set the useBurst property.
 * Get or set whether burst mode is used for this server.
 * @see com.tridium.platform.linux.BNtpServerLinux#useBurst
 */
public void setUseBurst(boolean v) { setBoolean(useBurst, v, null); }

/**
 * Slot for the prefer property.
 * Get and set whether this server is preferred.
 * @see com.tridium.platform.linux.BNtpServerLinux#getServerPreferred NtpServerLinux.getServerPreferred
 * @see com.tridium.platform.linux.BNtpServerLinux#setServerPreferred NtpServerLinux.setServerPreferred
 */
public static final Property serverPreferred = newProperty(3, false, null);

/**
 * Get the prefer property.
 * Get and set whether this server is preferred.
 * @see com.tridium.platform.linux.BNtpServerLinux#serverPreferred
 */
public boolean getServerPreferred() { return getBoolean(serverPreferred); }

/**
 * Set the prefer property.
 * Get and set whether this server is preferred.
 * @see com.tridium.platform.linux.BNtpServerLinux#serverPreferred
 */
public void setServerPreferred(boolean v) { setBoolean(serverPreferred, v, null); }

/**
 * Slot for the minPollInterval property.
 * Get and set the minimal interval to poll in seconds is an integer power of 2
 * from 4 (2^4=16 seconds) to 16.
 * @see com.tridium.platform.linux.BNtpServerLinux#getMinPollInterval NtpServerLinux.getMinPollInterval
 * @see com.tridium.platform.linux.BNtpServerLinux#setMinPollInterval NtpServerLinux.setMinPollInterval
 */
public static final Property minPollInterval =
  newProperty(3, 6, BFacets.make(
    new String[] {BFacets.MIN, BFacets.MAX, BFacets.FIELD_WIDTH, BFacets.UNITS},
    new BIDataValue[] {BInteger.make(4), BInteger.make(16), BInteger.make(3),
      BNtpPlatformService.LOG_2_SEC_UNIT}));


/**
 * Get the minPollInterval property.
 * Get and set the minimal interval to poll in seconds is an integer power of 2
 * from 4 (2^4=16 seconds) to 16.
 * @see com.tridium.platform.linux.BNtpServerLinux#minPollInterval
 */
public int getMinPollInterval() { return getInt(minPollInterval); }

/**
 * Set the minPollInterval property.
 * Get and set the minimal interval to poll in seconds is an integer power of 2
 * from 4 (2^4=16 seconds) to 16.
 * @see com.tridium.platform.linux.BNtpServerLinux#minPollInterval
 */
public void setMinPollInterval(int v) { setInt(minPollInterval, v, null); }

/**
 * Slot for the maxPollInterval property.
 * Get and set the maximum interval to poll in seconds is an integer power of 2
 * from 5 (2^5=32 seconds) to 17 (2^17=36 hours).
 * @see com.tridium.platform.linux.BNtpServerLinux#getMaxPollInterval NtpServerLinux.getMaxPollInterval
 * @see com.tridium.platform.linux.BNtpServerLinux#setMaxPollInterval NtpServerLinux.setMaxPollInterval
 */
public static final Property maxPollInterval =
  newProperty(3, 10, BFacets.make(
    new String[] {BFacets.MIN, BFacets.MAX, BFacets.FIELD_WIDTH, BFacets.UNITS},
    new BIDataValue[] {BInteger.make(5), BInteger.make(17), BInteger.make(3),
      BNtpPlatformService.LOG_2_SEC_UNIT}));


/**
 * Get the maxPollInterval property.
 * Get and set the maximum interval to poll in seconds is an integer power of 2
 * from 5 (2^5=32 seconds) to 17 (2^17=36 hours).
 * @see com.tridium.platform.linux.BNtpServerLinux#maxPollInterval
 */
public int getMaxPollInterval() { return getInt(maxPollInterval); }

/**
 * Set the maxPollInterval property.
 * Get and set the maximum interval to poll in seconds is an integer power of 2
 * from 5 (2^5=32 seconds) to 17 (2^17=36 hours).
 * @see com.tridium.platform.linux.BNtpServerLinux#maxPollInterval
 */
public void setMaxPollInterval(int v) { setInt(maxPollInterval, v, null); }

/**
 * Slot for the useAutokey property.
 * Get or set whether autokey authentication is used for this server.
 * @see com.tridium.platform.linux.BNtpServerLinux#getUseAutokey NtpServerLinux.getUseAutokey
 * @see com.tridium.platform.linux.BNtpServerLinux#setUseAutokey NtpServerLinux.setUseAutokey
 */
public static final Property useAutokey = newProperty(3, false, null);

/**
 * Get the useAutokey property.
 * Get or set whether autokey authentication is used for this server.
 * @see com.tridium.platform.linux.BNtpServerLinux#useAutokey
 */
public boolean getUseAutokey() { return getBoolean(useAutokey); }

/**
 * Set the useAutokey property.
 * Get or set whether autokey authentication is used for this server.
 * @see com.tridium.platform.linux.BNtpServerLinux#useAutokey
 */
public void setUseAutokey(boolean v) { setBoolean(useAutokey, v, null); }

/**
 * Slot for the useKey property.
 * Get or set the key id used for this server (0 for none).
 * @see com.tridium.platform.linux.BNtpServerLinux#getUseKey NtpServerLinux.getUseKey
 * @see com.tridium.platform.linux.BNtpServerLinux#setUseKey NtpServerLinux.setUseKey
 */
public static final Property useKey = newProperty(3, 0, BFacets.make(
  new String[] {BFacets.MIN, BFacets.MAX, BFacets.FIELD_WIDTH},
  new BIDataValue[] {BInteger.make(0), BInteger.make(65536), BInteger.make(6)}));

/**
 * Get the useKey property.
 * Get or set the key id used for this server (0 for none).
 * @see com.tridium.platform.linux.BNtpServerLinux#useKey
 */
public int getUseKey() { return getInt(useKey); }

/**
 * Set the useKey property.
 * Get or set the key id used for this server (0 for none).
 * @see com.tridium.platform.linux.BNtpServerLinux#useKey
 */
public void setUseKey(int v) { setInt(useKey, v, null); }

/**
 * Slot for the mode property.
 * Get or set the mode for this Ntp Server.
 * @see com.tridium.platform.linux.BNtpServerLinux#getPeerMode NtpServerLinux.getPeerMode
 * @see com.tridium.platform.linux.BNtpServerLinux#setPeerMode NtpServerLinux.setPeerMode
 */
public static final Property peerMode =
  newProperty(3, BNtpModePosix.server,
    BFacets.make(BFacets.RANGE,
                 BEnumRange.make(null, new int[] {2, 1, 3, 4},
                   new String[] {BNtpModePosix.server.getTag(),
                                 BNtpModePosix.peer.getTag(), BNtpModePosix.broadcast.getTag(),
                                 BNtpModePosix.manycastclient.getTag(),})
    ));

/**
 * Get the mode property.
 * Get or set the mode for this Ntp Server.
 * @see com.tridium.platform.linux.BNtpServerLinux#peerMode
 */
public BNtpModePosix getPeerMode() { return (BNtpModePosix)get(peerMode); }

/**
 * Set the mode property.
 * Get or set the mode for this Ntp Server.
 * @see com.tridium.platform.linux.BNtpServerLinux#peerMode
 */
public void setPeerMode(BNtpModePosix v) { set(peerMode, v, null); }

/**
 * Slot for the additionalArgs property.
 * Any additional arguments used in the ntp configuration file to be stored on the
 * system.
 * @see com.tridium.platform.linux.BNtpServerLinux#getAdditionalArgs NtpServerLinux.getAdditionalArgs
 * @see com.tridium.platform.linux.BNtpServerLinux#setAdditionalArgs NtpServerLinux.setAdditionalArgs
 */
public static final Property additionalArgs = newProperty(3, "", null);

/**
 * Gets the additionalArgs property.
 * Any additional arguments used in the ntp configuration file to be stored on the
 * system.
 * @see com.tridium.platform.linux.BNtpServerLinux#additionalArgs
 */
public String getAdditionalArgs() { return getString(additionalArgs); }

/**
 * Sets the additionalArgs property.
 * Any additional arguments used in the ntp configuration file to be stored on the
 * system.
 * @see com.tridium.platform.linux.BNtpServerLinux#additionalArgs
 */
public void setAdditionalArgs(String v) { setString(additionalArgs, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/**
 * @return the <code>Type</code> for this object.
 */
@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNtpServerLinux.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

public BNtpServerLinux()
{
}

/**
 * Parses the given server line into properties, so a new instance reflects the line rather than
 * the slot defaults. A null or empty string fails in the tokenizer before any property is set.
 */
public BNtpServerLinux(String serverString)
{
  updateServerString(serverString);
}

@Override
public BNtpServer makeServer(String serverString)
{
  // Factory used by the base service to build a Linux server entry from a configuration line.
  return new BNtpServerLinux(serverString);
}

/**
 * Parsing runs in a fixed order. The first token selects the mode and the second is always the
 * address. Every other option is then reset to its default before the remaining tokens are read,
 * so options absent from the line do not keep stale values.
 */
@Override
public void updateServerString(String serverString)
{
  // The raw line is cached as given. The setters below fire changed, which clears this cache; the
  // cache is only rebuilt on demand in getServerString.
  this.serverString = serverString;
  StringTokenizer t = new StringTokenizer(serverString);
  // If the first token is not one of the four known modes, the mode keeps its current value and no
  // error is raised.
  String buf = t.nextToken();
  if (buf.equals("server"))
    setPeerMode(BNtpModePosix.server);
  else if (buf.equals("peer"))
    setPeerMode(BNtpModePosix.peer);
  else if (buf.equals("broadcast"))
    setPeerMode(BNtpModePosix.broadcast);
  else if (buf.equals("manycastclient"))
    setPeerMode(BNtpModePosix.manycastclient);
  // A line holding only a mode word and no address throws from nextToken here.
  setAddress(t.nextToken());
  setUseAutokey(false);
  setUseBurst(false);
  setUseKey(0);
  setMaxPollInterval(10);
  setMinPollInterval(6);
  setServerPreferred(false);
  setAdditionalArgs("");
  buf = null;
  while (t.hasMoreTokens())
  {
    buf = t.nextToken();
    // Tokens are dispatched on their first letter and then matched exactly. A token such as
    // "maxdist" starts with 'm' but matches neither poll keyword, so it is kept in additionalArgs
    // just like tokens whose first letter has no case and reach the default branch.
    switch (buf.charAt(0))
    {
      case 'a':
        if (buf.equals("autokey"))
        {
          setUseAutokey(true);
        }
        else
          setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
        break;
      case 'b':
        if (buf.equals("burst"))
          setUseBurst(true);
        else
          setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
        break;
      case 'k':
        if (buf.equals("key"))
        {
          // The value token is consumed here. A missing value throws NoSuchElementException, and a
          // non-numeric value throws NumberFormatException.
          setUseKey(Integer.valueOf(t.nextToken()));
        }
        else
          setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
        break;
      case 'm':
        if (buf.equals("minpoll"))
          setMinPollInterval(Integer.valueOf(t.nextToken()));
        else if (buf.equals("maxpoll"))
          setMaxPollInterval(Integer.valueOf(t.nextToken()));
        else
          setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
        break;
      case 'p':
        if (buf.equals("prefer"))
          setServerPreferred(true);
        else
          setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
        break;
      default:
        // Unrecognised tokens are appended with a leading space; for example "iburst" becomes "
        // iburst". The builder trims this space when it rebuilds the line.
        setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
    }
  }
}

/**
 * Builds the line lazily from the properties and caches it until changed clears the cache. An
 * unsupported mode yields null, which the builder returns for any mode other than the four known
 * ones.
 */
@Override
public String getServerString()
{
  if (serverString == null)
    serverString = getServerString(
      getPeerMode(), getAddress(), getUseAutokey(), getUseKey(),
      getUseBurst(), getServerPreferred(), getMinPollInterval(),
      getMaxPollInterval(), getAdditionalArgs());
  return serverString;
}

public String getServerString(BNtpModePosix peerMode, String address, boolean useAutoKey,
                              int useKey, boolean useBurst,
                              boolean serverPreferred, int minPollInterval, int maxPollInterval,
                              String additionalArgs)
{
  StringBuffer result = null;
  if (peerMode == BNtpModePosix.server)
  {
    result = new StringBuffer("server");
  }
  else if (peerMode == BNtpModePosix.peer)
  {
    result = new StringBuffer("peer");
  }
  else if (peerMode == BNtpModePosix.manycastclient)
  {
    result = new StringBuffer("manycastclient");
  }
  else if (peerMode == BNtpModePosix.broadcast)
  {
    result = new StringBuffer("broadcast");
  }
  else
  {
    return null;  // unsupported mode
  }
  result.append(" ").append(address);
  if (useAutoKey)
    result.append(" autokey");
  // When autokey is on, a non-zero key is silently omitted.
  if (useKey != 0 && !useAutoKey) // Both key and autokey not allowed in same command.
  {
    result.append(" key ").append(useKey);
  }
  if (useBurst)
    result.append(" burst");
  // The prefer flag is written only for server and peer lines.
  if (serverPreferred
    && peerMode != BNtpModePosix.manycastclient
    && peerMode != BNtpModePosix.broadcast)
    result.append(" prefer");
  // The default of 6 is left implicit. Out-of-range values, or a value not below maxpoll, are
  // skipped, so ntpd falls back to its own default.
  if (minPollInterval != 6 && minPollInterval >= 4 && minPollInterval < 17
    && minPollInterval < maxPollInterval)
  {
    result.append(" minpoll ").append(minPollInterval);
  }
  // The default of 10 is left implicit. A value is written only in the range 5..17 and only above
  // minpoll; for example maxpoll 8 with minpoll 8 is dropped.
  if (maxPollInterval != 10 && maxPollInterval <= 17 && maxPollInterval > 4
    && maxPollInterval > minPollInterval)
  {
    result.append(" maxpoll ").append(maxPollInterval);
  }
  if (additionalArgs != null && additionalArgs.length() > 0)
    //Append extra parameters without any additional processing.
  {
    result.append(" ").append(additionalArgs.trim());
  }

  return result.toString().trim();
}

/**
 * The whole server line is escaped into a slot name, so the property name changes whenever the
 * line changes.
 */
@Override
public String getPropertyName(String serverString)
{
  return SlotPath.escape(serverString);
}

/**
 * Two entries are equivalent when their generated lines match exactly, so option order and spacing
 * matter. A String argument is compared against that line directly.
 */
@Override
public synchronized boolean equivalent(Object o)
{
  if (o instanceof String)
    return getServerString().equals(o);
  else if (o instanceof BNtpServerLinux)
    return ((BNtpServerLinux)o).getServerString().equals(getServerString());
  else
    return false;
}

/**
 * Any property that feeds the line clears the cache, so the next getServerString rebuilds it.
 */
@Override
public void changed(Property prop, Context cx)
{
  super.changed(prop, cx);
  if (prop == address
    || prop == useBurst
    || prop == useAutokey
    || prop == useKey
    || prop == maxPollInterval
    || prop == minPollInterval
    || prop == additionalArgs
    || prop == serverPreferred
    || prop == peerMode)
    serverString = null;
}

protected String serverString = null;

}
