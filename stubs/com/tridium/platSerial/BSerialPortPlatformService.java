// Stand-in for the serial platform service base (com.tridium.platSerial, the module part not in this
// tree): the station's serial port service. Each OS's subclass finds the host's ports and adds them
// as child slots (COM1, COM2...) when the service's properties load.
package com.tridium.platSerial;

import java.util.logging.Logger;

import javax.baja.serial.BISerialService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.BPlatformService;

public abstract class BSerialPortPlatformService
  extends BPlatformService
  implements BISerialService
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformService.class);

  @Override
  public Type[] getServiceTypes() { return new Type[] { BISerialService.TYPE, TYPE }; }

  /** Finds the host's ports, adds them as child slots and returns their slot names (null: none found). */
  protected abstract String[] loadPortIdentifiers();

  @Override
  public void loadPlatformServiceProperties() { loadPortIdentifiers(); }

  /** The shortest receive timeout of the host's ports: 100 milliseconds. */
  @Override
  public int getMinTimeout() { return 100; }

  /** The slot names of the ports found. */
  public String[] getPortNames()
  {
    return java.util.Arrays.stream(getChildren(BSerialPort.class)).map(BSerialPort::getName).toArray(String[]::new);
  }

  protected static final Logger log = Logger.getLogger("platSerial");
}
