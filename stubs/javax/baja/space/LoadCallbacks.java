// Stand-in for the framework's spaces (javax.baja.space.LoadCallbacks): how a component space loads
// the slots of its components on demand (a proxy space of another station loads them from there).
package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;

public class LoadCallbacks
{
  /** Loads all the slots of the component; nothing to load by default. */
  public void loadSlots(BComponent c) {}

  /** Loads the slot of the name on the component (by loading its slots); null when it has none. */
  public Slot loadSlot(BComponent c, String name)
  {
    loadSlots(c);
    return c.getSlot(name);
  }
}
