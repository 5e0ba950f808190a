// Stand-in for the UI toolkit's px layer (javax.baja.ui.px.PxLayer): a named layer of a px page.
package javax.baja.ui.px;

public class PxLayer
{
  public PxLayer(String name) { this.name = name; }

  public String getName() { return name; }

  private final String name;
}
