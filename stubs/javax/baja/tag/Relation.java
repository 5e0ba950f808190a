// Stand-in for the framework's tag system (javax.baja.tag): a relation from one entity to another.
package javax.baja.tag;

public interface Relation
{
  Id getId();
  Entity getEndpoint();
  boolean isInbound();
  default boolean isOutbound() { return !isInbound(); }
  /** The relation's own tags; none by default. */
  default Tags tags() { return new javax.baja.tag.util.TagSet(); }
  /** The ord of the other end. */
  default javax.baja.naming.BOrd getEndpointOrd()
  {
    Entity e = getEndpoint();
    return e == null ? javax.baja.naming.BOrd.NULL : e.getOrdToEntity().orElse(javax.baja.naming.BOrd.NULL);
  }
}
