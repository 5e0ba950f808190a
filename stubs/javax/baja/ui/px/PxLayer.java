// Stand-in for the UI toolkit's px layer (javax.baja.ui.px.PxLayer): a named layer of a px page and
// its status (normal, locked, invisible).
package javax.baja.ui.px;

public class PxLayer
{
  public PxLayer(String name) { this.name = name; }

  public String getName() { return name; }

  public BLayerStatus getStatus() { return status; }
  public void setStatus(BLayerStatus status) { this.status = status; }
  private BLayerStatus status = BLayerStatus.normal;

  private final String name;
}
