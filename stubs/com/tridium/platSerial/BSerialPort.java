// Stand-in for the serial port base (com.tridium.platSerial, the module part not in this tree): one
// serial port of the host, its index (COMn), its OS device name and the owner that holds its lock.
// A driver opens it for an owner (the lock, then the OS port) and closes it again.
package com.tridium.platSerial;

import java.util.logging.Logger;

import javax.baja.serial.BISerialPort;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSerialPort
  extends BComponent
  implements BISerialPort
{
  public static final Property portIndex = newProperty(3, -1, null);
  public int getPortIndex() { return getInt(portIndex); }
  public void setPortIndex(int v) { setInt(portIndex, v, null); }

  public static final Property osPortName = newProperty(3, "", null);
  public String getOsPortName() { return getString(osPortName); }
  public void setOsPortName(String v) { setString(osPortName, v, null); }

  public static final Property owner = newProperty(3, "none", null);
  public String getOwner() { return getString(owner); }
  public void setOwner(String v) { setString(owner, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPort.class);

  /** Takes the port for the owner; refused when another owner holds it. */
  public abstract void lock(String owner) throws PortNotFoundException, PortDeniedException;
  /** Gives the port back. */
  public abstract void unlock() throws PortDeniedException;
  protected abstract void openPort();
  protected abstract void closePort();

  /** Locks the port for the owner and opens the OS port. */
  public BISerialPort open(String owner)
    throws PortNotFoundException, PortDeniedException
  {
    lock(owner);
    openPort();
    return this;
  }

  /** Closes the OS port and gives the lock back. */
  @Override
  public void close()
  {
    closePort();
    try { unlock(); }
    catch (PortDeniedException e) { log.warning(e.getMessage()); }
  }

  /** Whether this station holds the port's lock. */
  protected boolean locked;

  protected static final Logger log = Logger.getLogger("platSerial");
}
