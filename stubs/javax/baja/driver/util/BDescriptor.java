// Stand-in for the driver framework's descriptors (javax.baja.driver.util): one import or export
// item of a device extension, which can be switched off.
package javax.baja.driver.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDescriptor extends BAbstractDescriptor
{
  /** When the descriptor executes (manually, by default). */
  public static final javax.baja.sys.Property executionTime = newProperty(0, new javax.baja.control.trigger.BTimeTrigger(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDescriptor.class);
}
