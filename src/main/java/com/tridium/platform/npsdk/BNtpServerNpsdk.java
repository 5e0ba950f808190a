/*
 * Turns an NTP server configuration line of the form "mode address [burst] [prefer] [minpoll n]
 * [maxpoll n]" into read-only transient properties, and turns those properties back into a line.
 * updateServerString tokenizes a line and assigns every property. getServerString returns the
 * cached line in serverString and rebuilds it from the properties when that cache is null. changed
 * clears the cache whenever one of the six line-related properties changes, so the next read
 * reflects the current values. equivalent compares entries by that line text.
 */
package com.tridium.platform.npsdk;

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
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpServerNpsdk is an implementation of BNtpServer for the
 * NPSDK platform.
 *
 * NTP server entries have the following format:
 *
 * mode address [burst] [prefer] [minpoll value] [maxpoll value]
 *
 * where mode is one of server, peer, broadcast or manycastclient.
 * The minpoll and maxpoll arguments set the minimum and maximum
 * values of the poll interval exponent.
 */
public class BNtpServerNpsdk
  extends BNtpServer
{

  ///////////////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "useBurst"
  ////////////////////////////////////////////////////////////////
    
  public static final Property useBurst = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  public boolean getUseBurst() { return getBoolean(useBurst); }
  public void setUseBurst(boolean v) { setBoolean(useBurst,v,null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "serverPreferred"
  ////////////////////////////////////////////////////////////////
    
  public static final Property serverPreferred = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  public boolean getServerPreferred() { return getBoolean(serverPreferred); }
  public void setServerPreferred(boolean v) { setBoolean(serverPreferred,v,null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "minPollInterval"
  ////////////////////////////////////////////////////////////////
    
  public static final Property minPollInterval = newProperty(Flags.READONLY | Flags.TRANSIENT, 6, 
    BFacets.make(new String[] { "min", "max", "fieldWidth", "units" }, 
    new BIDataValue[] { BInteger.make(4), BInteger.make(16), BInteger.make(3), 
    BNtpPlatformService.LOG_2_SEC_UNIT }));
  
  public int getMinPollInterval() { return getInt(minPollInterval); }
  public void setMinPollInterval(int v) { setInt(minPollInterval,v,null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "maxPollInterval"
  ////////////////////////////////////////////////////////////////
    
  public static final Property maxPollInterval = newProperty(Flags.READONLY | Flags.TRANSIENT, 10, 
    BFacets.make(new String[] { "min", "max", "fieldWidth", "units" }, 
    new BIDataValue[] { BInteger.make(5), BInteger.make(17), BInteger.make(3), 
    BNtpPlatformService.LOG_2_SEC_UNIT }));
  
  public int getMaxPollInterval() { return getInt(maxPollInterval); }
  public void setMaxPollInterval(int v) { setInt(maxPollInterval,v,null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "peerMode"
  ////////////////////////////////////////////////////////////////
    
  public static final Property peerMode = newProperty(Flags.READONLY | Flags.TRANSIENT, BNtpModePosix.server, 
    BFacets.make("range", 
      BEnumRange.make(null, new int[] { 2, 1, 3, 4 }, new String[] 
        { BNtpModePosix.server.getTag(), BNtpModePosix.peer.getTag(), 
        BNtpModePosix.broadcast.getTag(), BNtpModePosix.manycastclient.getTag() })));
  
  public BNtpModePosix getPeerMode() { return (BNtpModePosix)get(peerMode); }
  public void setPeerMode(BNtpModePosix v) { set(peerMode,v,null); }
  
  //endregion Properties
  
  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpServerNpsdk.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////////////
// BNtpServer 
///////////////////////////////////////////////////////////////////////


  public BNtpServerNpsdk()
  {
  }

  /**
   * Parses the line at once. A null line makes StringTokenizer throw NullPointerException, and
   * fewer than two tokens make nextToken throw NoSuchElementException.
   */
  public BNtpServerNpsdk(String serverString)
  {
    updateServerString(serverString);
  }
  
  /**
   * Builds a separate, already-parsed entry and leaves this instance untouched.
   */
  public BNtpServer makeServer(String serverString)
  {
    return new BNtpServerNpsdk(serverString);
  }
    
  public void updateServerString(String serverString)
  {
    // The raw line is stored before the setters below run. Any changed callback they trigger for
    // the six line properties resets it to null, and getServerString then rebuilds the line from
    // the properties.
    this.serverString = serverString;
    
    StringTokenizer st = new StringTokenizer(serverString);
    // The first token is the mode. A word other than the four known modes leaves peerMode at its
    // previous value, which is server on a fresh instance.
    String buf = st.nextToken();
    if (buf.equals("server"))
        setPeerMode(BNtpModePosix.server);
    else if (buf.equals("peer"))
        setPeerMode(BNtpModePosix.peer);
    else if (buf.equals("broadcast"))
        setPeerMode(BNtpModePosix.broadcast);
    else if (buf.equals("manycastclient"))
        setPeerMode(BNtpModePosix.manycastclient);
   
    // The second token is the address. The options are then reset to their defaults (no burst, max
    // 10, min 6, not preferred), so options absent from this line do not keep values from an
    // earlier parse. Example: "server host burst minpoll 4" gives mode server, burst true, min 4,
    // max 10, prefer false.
    setAddress(st.nextToken());
    setUseBurst(false);
    setMaxPollInterval(10);
    setMinPollInterval(6);
    setServerPreferred(false);
    
    buf = null;
    while (st.hasMoreTokens())
    {
      buf = st.nextToken();
      // StringTokenizer never returns empty tokens, so charAt(0) always has a character. Tokens
      // that are not exactly one of the four keywords, such as "iburst", fall through and are
      // ignored.
      switch (buf.charAt(0))
      {
        case 'm':
        {
           // the poll keywords are followed by a number
           if (buf.equals("minpoll"))
           {
              // The next token must be an integer. Otherwise Integer.valueOf throws
              // NumberFormatException, and a keyword with no following token throws
              // NoSuchElementException. The value is stored without a range check.
              int minPoll = Integer.valueOf(st.nextToken()).intValue();
              setMinPollInterval(minPoll);
           }
           else if (buf.equals("maxpoll"))
           {
              int maxPoll = Integer.valueOf(st.nextToken()).intValue();
              setMaxPollInterval(maxPoll);
           }
           break;
        }
        case 'p':
        {
          if (buf.equals("prefer"))
          {
            setServerPreferred(true);
          }
          break;
        }
        case 'b':
        {
          if (buf.equals("burst"))
          {
            setUseBurst(true);
          }
          break;
        }
      }
    }
  }
  
  public String getServerString()
  {
    // The line is built lazily and reused until changed or updateServerString resets the cache.
    if (serverString == null)
    {
      serverString = getServerString(getPeerMode(), getAddress(), getUseBurst(), getServerPreferred(),
                                     getMinPollInterval(), getMaxPollInterval());
    }
    return serverString;
  }
  
  /**
   * Builds the line from the given values. It returns null for any mode other than the four known
   * ones, and optional parts are added only when they differ from the defaults.
   */
  public String getServerString(BNtpModePosix peerMode, String address, boolean useBurst, boolean serverPreferred,
                                 int minPollInterval, int maxPollInterval)
  {
    StringBuffer newServerString = null;
    if (peerMode == BNtpModePosix.server)
      newServerString = new StringBuffer("server");
    else if (peerMode == BNtpModePosix.peer)
      newServerString = new StringBuffer("peer");
    else if (peerMode == BNtpModePosix.manycastclient)
      newServerString = new StringBuffer("manycastclient");
    else if (peerMode == BNtpModePosix.broadcast)
      newServerString = new StringBuffer("broadcast");
    else
      return null;
  
    newServerString.append(" ").append(address);
    if (useBurst == true)
      newServerString.append(" burst");
    // "prefer" is never written for manycastclient or broadcast, even when serverPreferred is
    // true.
    if (serverPreferred == true && peerMode != BNtpModePosix.manycastclient && peerMode != BNtpModePosix.broadcast)
      newServerString.append(" prefer");
    // minpoll is written only when it is not the default 6, lies in 4..16 and is below maxpoll.
    // Example: min 4 with max 10 writes " minpoll 4", while min 12 with max 10 writes nothing.
    if (minPollInterval !=6 && minPollInterval >= 4 && minPollInterval < 17 && minPollInterval < maxPollInterval)
      newServerString.append(" minpoll ").append(minPollInterval);
    // maxpoll is written only when it is not the default 10, lies in 5..17 and is above minpoll.
    // Example: max 12 with min 6 writes " maxpoll 12".
    if (maxPollInterval != 10 && maxPollInterval <= 17 && maxPollInterval > 4 && maxPollInterval > minPollInterval)
      newServerString.append(" maxpoll ").append(maxPollInterval);
      
    // trim removes the trailing blank left when the address is empty.
    return newServerString.toString().trim();
  }

  /**
   * Get the property name for this server.
   */
  public String getPropertyName(String serverString)
  {
    // The line contains spaces, which are not valid in a slot name, so it is escaped into a
    // property name.
    return SlotPath.escape(serverString);
  }
  
  /**
   * Synchronized because getServerString may fill the cache. The comparison is exact text, against
   * either a raw line or another entry's line, and any other object type gives false.
   */
  public synchronized boolean equivalent(Object obj)
  {
    if (obj instanceof String)
    {
      return getServerString().equals(obj);
    } else if (obj instanceof BNtpServerNpsdk) {
      return ((BNtpServerNpsdk)obj).getServerString().equals(getServerString());
    }
   
    return false;
  }
  
  ///////////////////////////////////////////////////////////////////////
  // BNtpServerNpsdk 
  ///////////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    
    // Only these six properties feed the line, so a change to any of them drops the cached text.
    if (property == address ||
        property == useBurst ||
        property == maxPollInterval ||
        property == minPollInterval ||
        property == serverPreferred ||
        property == peerMode )
      serverString = null;
  }
  
  ///////////////////////////////////////////////////////////////////////
  // member variables 
  ///////////////////////////////////////////////////////////////////////
  protected String serverString = null;
}
