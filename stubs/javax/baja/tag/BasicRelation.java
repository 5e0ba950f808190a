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

  /** A relation to the entity of the ord, with tags of its own. */
  public BasicRelation(Id id, javax.baja.naming.BOrd endpointOrd, javax.baja.tag.util.TagSet tags, boolean inbound)
  {
    this(id, new javax.baja.tag.util.BasicEntity(endpointOrd), inbound);
    this.relationTags = tags;
  }

  public Tags tags() { return relationTags != null ? relationTags : new javax.baja.tag.util.TagSet(); }
  private javax.baja.tag.util.TagSet relationTags;

  public Id getId() { return id; }
  public Entity getEndpoint() { return endpoint; }
  public boolean isInbound() { return inbound; }

  @Override
  public String toString() { return id + (inbound ? "<-" : "->") + endpoint; }

  private final Id id;
  private final Entity endpoint;
  private final boolean inbound;
}
