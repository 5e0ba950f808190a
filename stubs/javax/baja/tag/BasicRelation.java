// Stand-in for the framework's tag system (javax.baja.tag): a plain relation value.
package javax.baja.tag;

public class BasicRelation implements Relation
{
  public BasicRelation(Id id, Entity endpoint, boolean inbound)
  {
    this.id = id;
    this.endpoint = endpoint;
    this.inbound = inbound;
  }

  public BasicRelation(Id id, Entity endpoint) { this(id, endpoint, false); }

  public Id getId() { return id; }
  public Entity getEndpoint() { return endpoint; }
  public boolean isInbound() { return inbound; }

  @Override
  public String toString() { return id + (inbound ? "<-" : "->") + endpoint; }

  private final Id id;
  private final Entity endpoint;
  private final boolean inbound;
}
