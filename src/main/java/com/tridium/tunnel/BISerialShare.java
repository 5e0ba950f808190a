package com.tridium.tunnel;

import javax.baja.serial.BISerialPort;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * BISerialShare provides the interface necessary for a device
 * to provide comm port sharing between the platform and tunnels.
 *
 */
public interface BISerialShare extends BInterface
{

/// \cond
// ----------------------------------------------------------------------------------------
// ISerialShare members
// ----------------------------------------------------------------------------------------

  /**
   * The slot for the serial port that will be accessed when the tunnel is
   * started.
   * @returns the slot name
   */
  public String getTunnelIdentifier() throws Exception;

  /**
   * Access the serial port.  This should return the serial port configured
   * in the <code>tunnelIdentifier</code>.
   */
  public BISerialPort accessPort(BSerialTunnelShare share);

  /**
   * Release the serial port.
   */
  public void releaseAccess(BSerialTunnelShare share);


  /**
   * Implementers hand out the port through accessPort and take it back through releaseAccess;
   * BSerialTunnelShare calls them in that order, once per start and once per stop.
   */
  public static final Type TYPE = Sys.loadType(BISerialShare.class);

/// \endcond
}
