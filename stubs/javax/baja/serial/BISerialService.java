// Stand-in for the framework's serial API (javax.baja.serial): the station's serial port service,
// whose child slots are its ports (each with its owner and OS port name); they are read from the host
// once the service's properties are loaded.
package javax.baja.serial;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISerialService
  extends BInterface
{
  Type TYPE = Sys.loadType(BISerialService.class);

  /** Reads the ports from the host the first time. */
  void checkPropertiesLoaded();

  /** The shortest receive timeout (milliseconds) the host's ports support. */
  int getMinTimeout();
}
