// Stand-in for the framework core (javax.baja.sys): the source end of a link, as seen from the
// component whose slot the link reads.
package javax.baja.sys;

public class Knob
{
  protected Knob(BLink link) { this.link = link; }

  public BLink getLink() { return link; }
  public BComponent getTargetComponent() { return link.getTargetComponent(); }
  public String getSourceSlotName() { return link.getSourceSlotName(); }
  public String getTargetSlotName() { return link.getTargetSlotName(); }

  private final BLink link;
}
