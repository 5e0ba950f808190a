// Stand-in for the driver framework's descriptors (javax.baja.driver.util): a device extension
// whose children include descriptors.
package javax.baja.driver.util;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDescriptorDeviceExt extends BDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDescriptorDeviceExt.class);

  /** The descriptors directly under the extension. */
  public BDescriptor[] getDescriptors() { return getChildren(BDescriptor.class); }
}
