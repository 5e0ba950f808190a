// Stand-in for the framework's tag system (javax.baja.tag): a relation from one entity to another.
package javax.baja.tag;

public interface Relation
{
  Id getId();
  Entity getEndpoint();
  boolean isInbound();
  default boolean isOutbound() { return !isInbound(); }
}
