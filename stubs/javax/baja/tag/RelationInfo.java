// Stand-in for the framework's tag system (javax.baja.tag): a relation definition in a dictionary.
package javax.baja.tag;

public interface RelationInfo
{
  String getName();
  Id getRelationId();
  boolean isValidFor(Entity entity);
}
