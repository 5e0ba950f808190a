// Stand-in for the UI toolkit's px property (javax.baja.ui.px.PxProperty): a named value of a px
// page that bindings may refer to.
package javax.baja.ui.px;

import javax.baja.sys.BValue;

public class PxProperty
{
  public PxProperty(String name, BValue value) { this.name = name; this.value = value; }

  public String getName() { return name; }
  public BValue getValue() { return value; }

  private final String name;
  private final BValue value;
}
