package com.tridium.platform.tcpip;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPingArgs adds the arguments for pinging another device.
 */
@NiagaraType
@NiagaraProperties({
  // These annotations describe the same destHost and timeout properties as the generated slots
  // below, with the same defaults, so a change to one must be matched in the other.
  @NiagaraProperty(
    name = "destHost",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name         = "timeout",
    type         = "int",
    defaultValue = "5"
  )
})
public class BPingArgs extends BComponent
{
  /**
   * Flag for an IPv6 address; not read within this class.
   */
  @SuppressWarnings("unused")
  boolean isIpv6 = false;

  /**
   * Default Ping Args. This constructor configures the ping args for IPv4.
   */
  public BPingArgs()
  {
    // The no-argument constructor targets the IPv4 loopback address, replacing the empty default
    // of destHost.
    this(false);
  }

  /**
   * Constructor used to configure the ping args for IPv4 or IPv6.
   *
   * @param isIpv6 A boolean indicating if the address being pinged is IPv6 or not.
   */
  public BPingArgs(boolean isIpv6)
  {
    // The flag only picks the default loopback host, ::1 or 127.0.0.1. The isIpv6 field stays
    // false, since the parameter shadows it and is never stored.
    if(isIpv6)
    {
      setDestHost("::1");
    }
    else
    {
      setDestHost("127.0.0.1");
    }
  }

  /**
   * Creates a ping args with the specified destination host.
   *
   * @param destHost The destination host
   */
  public BPingArgs(String destHost)
  {
    // The host is stored as given, with no check, so it may be empty. The timeout keeps its
    // default of 5 seconds.
    setDestHost(destHost);
  }

  /**
   * Creates a ping args with the specified destination host
   * and specified timeout in seconds.
   *
   * @param destHost The destination host
   * @param timeout  The timeout.
   */
  public BPingArgs(String destHost, int timeout)
  {
    setDestHost(destHost);
    // The timeout is in seconds and is not range checked, so zero or negative values are stored
    // unchanged.
    setTimeout(timeout);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "destHost"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>destHost</code> property.
   * The Destination Host being pinged.
   * @see #getDestHost
   * @see #setDestHost
   */
  public static final Property destHost = newProperty(0, "",null);
  
  /**
   * Get the <code>destHost</code> property.
   * The Destination Host being pinged.
   * @see #destHost
   */
  public String getDestHost() { return getString(destHost); }
  
  /**
   * Set the <code>destHost</code> property.
   * The Destination Host being pinged.
   * @see #destHost
   */
  public void setDestHost(String v) { setString(destHost,v,null); }

////////////////////////////////////////////////////////////////
// Property "timeout"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>timeout</code> property.
   * The Timeout in seconds.
   * @see #getTimeout
   * @see #setTimeout
   */
  public static final Property timeout = newProperty(0, 5,null);
  
  /**
   * Get the <code>timeout</code> property.
   * The Timeout in seconds.
   * @see #timeout
   */
  public int getTimeout() { return getInt(timeout); }
  
  /**
   * Set the <code>timeout</code> property.
   * The Timeout in seconds.
   * @see #timeout
   */
  public void setTimeout(int v) { setInt(timeout,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /**
   * This is the fully qualified Type name.
   */
  public static final Type TYPE = Sys.loadType(BPingArgs.class);
  
  
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
}
