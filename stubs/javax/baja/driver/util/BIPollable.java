// Stand-in for the driver framework's pollable (javax.baja.driver.util): an object that a poll
// scheduler polls at the rate of its poll frequency.
package javax.baja.driver.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPollable
  extends BInterface
{
  public BPollFrequency getPollFrequency();

  public static final Type TYPE = Sys.loadType(BIPollable.class);
}
