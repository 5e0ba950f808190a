package com.tridium.platform.qnx;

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
 * Qnx NTP Server implementation.
 */
public class BNtpServerQnx
  extends BNtpServer
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "useBurst"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code useBurst} property.
   * @see #getUseBurst
   * @see #setUseBurst
   */
  public static final Property useBurst = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code useBurst} property.
   * @see #useBurst
   */
  public boolean getUseBurst() { return getBoolean(useBurst); }
  
  /**
   * Set the {@code useBurst} property.
   * @see #useBurst
   */
  public void setUseBurst(boolean v) { setBoolean(useBurst, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "serverPreferred"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code serverPreferred} property.
   * @see #getServerPreferred
   * @see #setServerPreferred
   */
  public static final Property serverPreferred = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code serverPreferred} property.
   * @see #serverPreferred
   */
  public boolean getServerPreferred() { return getBoolean(serverPreferred); }
  
  /**
   * Set the {@code serverPreferred} property.
   * @see #serverPreferred
   */
  public void setServerPreferred(boolean v) { setBoolean(serverPreferred, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "minPollInterval"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code minPollInterval} property.
   * @see #getMinPollInterval
   * @see #setMinPollInterval
   */
  public static final Property minPollInterval = newProperty(Flags.READONLY | Flags.TRANSIENT, 6, BFacets.make(new String[] { BFacets.MIN, BFacets.MAX, BFacets.FIELD_WIDTH, BFacets.UNITS }, new BIDataValue[] { BInteger.make(4), BInteger.make(16), BInteger.make(3), BNtpPlatformService.LOG_2_SEC_UNIT }));
  
  /**
   * Get the {@code minPollInterval} property.
   * @see #minPollInterval
   */
  public int getMinPollInterval() { return getInt(minPollInterval); }
  
  /**
   * Set the {@code minPollInterval} property.
   * @see #minPollInterval
   */
  public void setMinPollInterval(int v) { setInt(minPollInterval, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "maxPollInterval"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maxPollInterval} property.
   * @see #getMaxPollInterval
   * @see #setMaxPollInterval
   */
  public static final Property maxPollInterval = newProperty(Flags.READONLY | Flags.TRANSIENT, 10, BFacets.make(new String[] { BFacets.MIN, BFacets.MAX, BFacets.FIELD_WIDTH, BFacets.UNITS }, new BIDataValue[] { BInteger.make(5), BInteger.make(17), BInteger.make(3), BNtpPlatformService.LOG_2_SEC_UNIT }));
  
  /**
   * Get the {@code maxPollInterval} property.
   * @see #maxPollInterval
   */
  public int getMaxPollInterval() { return getInt(maxPollInterval); }
  
  /**
   * Set the {@code maxPollInterval} property.
   * @see #maxPollInterval
   */
  public void setMaxPollInterval(int v) { setInt(maxPollInterval, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "useAutokey"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code useAutokey} property.
   * @see #getUseAutokey
   * @see #setUseAutokey
   */
  public static final Property useAutokey = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  
  /**
   * Get the {@code useAutokey} property.
   * @see #useAutokey
   */
  public boolean getUseAutokey() { return getBoolean(useAutokey); }
  
  /**
   * Set the {@code useAutokey} property.
   * @see #useAutokey
   */
  public void setUseAutokey(boolean v) { setBoolean(useAutokey, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "useKey"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code useKey} property.
   * @see #getUseKey
   * @see #setUseKey
   */
  public static final Property useKey = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, BFacets.make(new String[] { BFacets.MIN, BFacets.MAX, BFacets.FIELD_WIDTH }, new BIDataValue[] { BInteger.make(0), BInteger.make(65536), BInteger.make(7) }));
  
  /**
   * Get the {@code useKey} property.
   * @see #useKey
   */
  public int getUseKey() { return getInt(useKey); }
  
  /**
   * Set the {@code useKey} property.
   * @see #useKey
   */
  public void setUseKey(int v) { setInt(useKey, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "peerMode"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code peerMode} property.
   * @see #getPeerMode
   * @see #setPeerMode
   */
  public static final Property peerMode = newProperty(Flags.READONLY | Flags.TRANSIENT, BNtpModePosix.server, BFacets.make(BFacets.RANGE, BEnumRange.make(null, new int[] { 2,1,3,4 }, new String[] { BNtpModePosix.server.getTag(),BNtpModePosix.peer.getTag(),BNtpModePosix.broadcast.getTag(),BNtpModePosix.manycastclient.getTag()})));
  
  /**
   * Get the {@code peerMode} property.
   * @see #peerMode
   */
  public BNtpModePosix getPeerMode() { return (BNtpModePosix)get(peerMode); }
  
  /**
   * Set the {@code peerMode} property.
   * @see #peerMode
   */
  public void setPeerMode(BNtpModePosix v) { set(peerMode, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "additionalArgs"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code additionalArgs} property.
   * @see #getAdditionalArgs
   * @see #setAdditionalArgs
   */
  public static final Property additionalArgs = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  
  /**
   * Get the {@code additionalArgs} property.
   * @see #additionalArgs
   */
  public String getAdditionalArgs() { return getString(additionalArgs); }
  
  /**
   * Set the {@code additionalArgs} property.
   * @see #additionalArgs
   */
  public void setAdditionalArgs(String v) { setString(additionalArgs, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * All properties are read-only and transient; updateServerString fills them from a configuration
   * line.
   */
  public static final Type TYPE = Sys.loadType(BNtpServerQnx.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BNtpServerQnx()
  {
    
  }
  
  /**
   * Populate this server object with information from the given string
   * 
   * @param serverString the server info in posix configuration file format
   */
  public BNtpServerQnx(String serverString)
  {
    // A blank or null string fails here; see updateServerString.
    updateServerString(serverString);
  }

  @Override
  public BNtpServer makeServer(String serverString)
  {
    return new BNtpServerQnx(serverString);
  }

  @Override
  public void updateServerString(String serverString)
  {
    StringTokenizer tokenizer = new StringTokenizer(serverString);
    // The first token is the mode; an unknown word leaves peerMode as it was. A blank line throws
    // NoSuchElementException.
    String buf = tokenizer.nextToken();
    
    if (buf.equals("server"))
      setPeerMode(BNtpModePosix.server);
    else if (buf.equals("peer"))
      setPeerMode(BNtpModePosix.peer);
    else if (buf.equals("broadcast"))
      setPeerMode(BNtpModePosix.broadcast);
    else if (buf.equals("manycastclient"))
      setPeerMode(BNtpModePosix.manycastclient);
    
    // The second token is always taken as the address; a line with only a mode word throws here.
    setAddress(tokenizer.nextToken());
    
    // defaults
    setUseAutokey(false);
    // Every option is reset before parsing, so an option missing from the line returns to its
    // default rather than keeping its old value.
    setUseBurst(false);
    setUseKey(0);
    setMaxPollInterval(10);
    setMinPollInterval(6);
    setServerPreferred(false);
    setAdditionalArgs("");

    buf = null;
    while(tokenizer.hasMoreTokens())
    {
      buf = tokenizer.nextToken(); 
      
      // Only the first character is switched on; tokens like "bad" or "mode" that match no known
      // option are added to additionalArgs.
      switch (buf.charAt(0))
      {
        case 'b': // burst
          if (buf.equals("burst"))
            setUseBurst(true);
          else
            setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
          break;
        case 'm': // minpoll, maxpoll
          // The next token must be an integer; "minpoll x" throws NumberFormatException and a
          // trailing "minpoll" throws NoSuchElementException. The value is not range checked here.
          if (buf.equals("minpoll"))
            setMinPollInterval(Integer.valueOf(tokenizer.nextToken()).intValue());
          else if (buf.equals("maxpoll"))
            setMaxPollInterval(Integer.valueOf(tokenizer.nextToken()).intValue());
          else
            setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
          break;
        case 'p': // prefer
          if (buf.equals("prefer"))
            setServerPreferred(true);
          else
            setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
          break;
        default:
          // Each unknown token is added with a leading space, e.g. "iburst" then "true" gives "
          // iburst true"; getServerString trims it.
          setAdditionalArgs(getAdditionalArgs().concat(" " + buf));
      }
      
    }
    // The line is cached as given, not rebuilt, so getServerString returns it exactly until a
    // property changes.
    this.serverString = serverString;
  }
  
  @Override
  public String getServerString()
  {
    // Rebuilt only when changed() has cleared the cache; a line set by updateServerString is kept
    // as is, including its order and spacing.
    if (serverString == null)
      serverString = getServerString(getPeerMode(), getAddress(), getUseBurst(), getServerPreferred(), getMinPollInterval(), getMaxPollInterval(), getAdditionalArgs());
    return serverString;
  }
  
  /**
   * generate and return the server string for the posix configuration file.
   * 
   * @param peerMode the mode for this server; an unknown mode returns null
   * @param addr the address of the server
   * @param useBurst use burst
   * @param serverPreferred a preferred server?
   * @param minPollInterval the min power of two polling interval 
   *        (the actual value is computed by 2^minPollInterval)
   * @param maxPollInterval the max power of two polling interval 
   *        (the actual value is computed by 2^maxPollInterval)
   * @param additionalArgs extra arguments appended to the line
   * 
   * @return the server string
   */
  public String getServerString(BNtpModePosix peerMode, 
                                String addr, 
                                boolean useBurst, 
                                boolean serverPreferred, 
                                int minPollInterval, 
                                int maxPollInterval,
                                String additionalArgs)
  {
    StringBuffer result = null;

    if (peerMode == BNtpModePosix.server)
      result = new StringBuffer("server");
    else if (peerMode == BNtpModePosix.peer)
      result = new StringBuffer("peer");
    else if (peerMode == BNtpModePosix.manycastclient)
      result = new StringBuffer("manycastclient");
    else if (peerMode == BNtpModePosix.broadcast)
      result = new StringBuffer("broadcast");
    else
      return null;

    result.append(" ").append(addr);
    
    if (useBurst) 
      result.append(" burst");
    
    // prefer is written only for server and peer modes; for broadcast and manycastclient the flag
    // is dropped.
    if (serverPreferred && (peerMode != BNtpModePosix.manycastclient && peerMode != BNtpModePosix.broadcast) ) 
      result.append(" prefer");
    
    // The default 6 is left out, as are values outside 4..16 or not below maxPoll; e.g. min 8, max
    // 10 writes "minpoll 8".
    if (minPollInterval != 6 && (minPollInterval >= 4 && minPollInterval < 17) &&  minPollInterval < maxPollInterval )
      result.append(" minpoll ").append(minPollInterval);
    
    // The default 10 is left out, as are values outside 5..17 or not above minPoll; e.g. min 6,
    // max 12 writes "maxpoll 12".
    if (maxPollInterval != 10 &&  (maxPollInterval <= 17) && maxPollInterval > 4  && maxPollInterval > minPollInterval )
      result.append(" maxpoll ").append(maxPollInterval);
    
    if (additionalArgs != null && additionalArgs.length() > 0)
      result.append(" ").append(additionalArgs.trim());

    return result.toString().trim();
  }
  
  @Override
  public String getPropertyName(String serverString)
  {
    // replace illegal characters
    return SlotPath.escape(serverString);
  }

  /**
   * Compares generated or cached config lines, so two entries that mean the same thing but differ
   * in spacing or order are not equivalent.
   */
  public synchronized boolean equivalent(Object server)
  {
    if (null == server)
      return false;
    
    if (server instanceof String)
    {
      String otherServerString = (String)server;
      String myServerString = getServerString();
      // Throws NullPointerException if this server's mode is unknown, since getServerString then
      // returns null.
      return myServerString.equals(otherServerString);
    } 
    else if (server instanceof BNtpServerQnx)
    {
      BNtpServerQnx otherServer = (BNtpServerQnx)server;
      String otherServerString = otherServer.getServerString();
      return otherServerString.equals(getServerString());
    } 
    else
      return false;
  }
  
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    
    if (property == address    ||
        property == useBurst   || 
        property == useAutokey || 
        property == useKey     || 
        property == maxPollInterval ||
        property == minPollInterval ||
        property == additionalArgs ||
        property == serverPreferred ||
        property == peerMode)
    {
      // Clearing the cache makes the next getServerString rebuild the line from the current
      // properties.
      serverString = null;
    }
  }
  
  protected String serverString = null;

}
