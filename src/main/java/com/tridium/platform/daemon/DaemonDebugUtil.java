package com.tridium.platform.daemon;

import com.tridium.platform.daemon.message.DaemonDebugMessage;

import java.net.ConnectException;
import java.util.Properties;

import javax.baja.security.AuthenticationException;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Utility functions for managing daemon debug
 * 
 */
public class DaemonDebugUtil
{
  /**
   * {@link NiagaraDaemonTimes} holds the key times in the daemon.
   *
   */
  public static class NiagaraDaemonTimes
  {
    /**
     * Constructor.
     */
    NiagaraDaemonTimes(long timeAtBoot, long timeAtServiceStart, long uptime)
    {
      this.timeAtBoot = timeAtBoot;
      this.timeAtServiceStart = timeAtServiceStart;
      this.uptime = uptime;
    }
    
    /**
     * @return the time in milliseconds at bootstrap.
     */
    public long getTimeAtBoot()
    {
      return timeAtBoot;
    }
    
    /**
     * @return the time in milliseconds at service start.
     */
    public long getTimeAtServiceStart()
    {
      return timeAtServiceStart;
    }
    
    /**
     * @return the daemon uptime.
     */
    public long getUptime()
    {
      return uptime;
    }
    
    void setTimeAtBoot(long timeAtBoot)
    {
      this.timeAtBoot = timeAtBoot;
    }
    
    void setTimeAtServiceStart(long timeAtServiceStart)
    {
      this.timeAtServiceStart = timeAtServiceStart;
    }
    
    void setUptime(long uptime)
    {
      this.uptime = uptime;
    }
    
    private long timeAtBoot = 0;
    private long timeAtServiceStart = 0;
    private long uptime = 0;
  }

//////////////////////////////////////////////////////////////////////////
// Debugging
//////////////////////////////////////////////////////////////////////////

  /**
   * Return whether the {@link BDaemonSession daemon} supports daemon debugging.
   */
  public static boolean isDebuggingSupported(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    // Debugging counts as supported only when the host lists a "debug" servlet.
    return daemonSession.getHostProperties().supportsServlet("debug");
  }
  
  /**
   * Return whether the {@link BDaemonSession daemon} has debugging enabled.
   */
  public static boolean isDebuggingEnabled(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    if (isDebuggingSupported(daemonSession))
    {
      try
      {
        // The parse stream is not closed here.
        XElem debugElem = XParser.make(daemonSession.getInputStream(new DaemonDebugMessage())).parse();
        return debugElem.getb("daemonDebug", false);
      }
      catch (Exception e)
      {
        // Any read or parse failure reports debugging as disabled rather than throwing.
        return false;
      }
    }
    return false;
  }
  
  /**
   * Enable daemon debug for the specified {@link BDaemonSession daemon}.
   */
  public static boolean enableDebugging(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    if (isDebuggingSupported(daemonSession))
    {
      // Returns whatever sendMessage reports; an unsupported daemon yields false without sending.
      return daemonSession.sendMessage(new DaemonDebugMessage(true));
    }
    else
      return false;
  }
  
  /**
   * Disable daemon debug for the specified {@link BDaemonSession daemon}.
   */
  public static boolean disableDebugging(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    if (isDebuggingSupported(daemonSession))
    {
      return daemonSession.sendMessage(new DaemonDebugMessage(false));
    }
    else
      return false;
  }
  
  /**
   * Get a Properties instance containing the system properties
   * for the specified {@link BDaemonSession daemon}.
   * 
   * Note: Won't be populated if daemon debug isn't enabled.
   */
  public static Properties getSystemProperties(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    // An empty Properties is returned when debugging is unsupported or disabled.
    Properties props = new Properties();
    
    if (!isDebuggingSupported(daemonSession))
    {
      return props;
    }
    
    try
    {
      XElem debugElem = XParser.make(daemonSession.getInputStream(new DaemonDebugMessage())).parse();
      // A missing daemonDebug attribute counts as disabled.
      if (!debugElem.getb("daemonDebug", false))
      {
        return props;
      }
      
      XElem daemonPropertiesElem = debugElem.elem("properties");
      if (daemonPropertiesElem != null)
      {
        XElem[] daemonProperties = daemonPropertiesElem.elems("property");
        int loop;
        for (loop = 0; loop < daemonProperties.length; loop++)
        {
          // A later property with the same name replaces an earlier one; a null name or value
          // makes setProperty throw, which the catch turns into a partial result.
          props.setProperty(daemonProperties[loop].get("name"), 
                            daemonProperties[loop].get("value"));
        }
      }
    }
    catch (Exception e)
    {
      // ignore; return whatever was collected
    }
    
    return props;
  }

  /**
   * Get a NiagaraDaemonTimes instance containing the key times
   * for the specified {@link BDaemonSession daemon}.
   * <br>
   * Note: Won't be populated if daemon debug isn't enabled.
   */
  public static NiagaraDaemonTimes getTimes(BDaemonSession daemonSession)
    throws ConnectException, AuthenticationException
  {
    // All times start at zero, so callers cannot tell "unavailable" from a real zero value.
    NiagaraDaemonTimes times = new NiagaraDaemonTimes(0, 0, 0);
    
    if (!isDebuggingSupported(daemonSession))
    {
      return times;
    }

    try
    {
      XElem debugElem = XParser.make(daemonSession.getInputStream(new DaemonDebugMessage())).parse();
      if (!debugElem.getb("daemonDebug", false))
      {
        return times;
      }
      
      XElem daemonTimes = debugElem.elem("times");
      if (daemonTimes != null)
      {        
        // Each missing attribute leaves that time at zero while the others still load.
        times.setTimeAtBoot(daemonTimes.getl("millisAtBootstrap", 0L));
        times.setTimeAtServiceStart(daemonTimes.getl("millisAtServiceStart", 0L));
        times.setUptime(daemonTimes.getl("uptime", 0L));
      }
    }
    catch (Exception e)
    {
      // ignore; return whatever was collected
    }

    return times;
  }
}
