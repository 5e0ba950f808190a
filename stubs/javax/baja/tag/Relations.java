// Stand-in for the framework's tag system (javax.baja.tag): the relations of an entity.
package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

public interface Relations extends Iterable<Relation>
{
  /** Direction flags for get(Id, int). */
  int INBOUND = 1;
  int OUTBOUND = 2;

  Collection<Relation> getAll();

  default java.util.Iterator<Relation> iterator() { return getAll().iterator(); }

  /** Add the relation; relations that cannot change throw. */
  default void add(Relation relation) { throw new UnsupportedOperationException("read-only relations"); }

  default Optional<Relation> get(Id id) { return get(id, INBOUND | OUTBOUND); }

  /** The relations of the id, both ways. */
  default Collection<Relation> getAll(Id id) { return getAll(id, INBOUND | OUTBOUND); }

  default Collection<Relation> getAll(Id id, int direction)
  {
    Collection<Relation> result = new java.util.ArrayList<>();
    for (Relation r : getAll())
      if (r.getId().equals(id) && (direction & (r.isInbound() ? INBOUND : OUTBOUND)) != 0) result.add(r);
    return result;
  }

  default Optional<Relation> get(Id id, int direction)
  {
    for (Relation r : getAll())
    {
      if (!r.getId().equals(id)) continue;
      if ((direction & (r.isInbound() ? INBOUND : OUTBOUND)) != 0) return Optional.of(r);
    }
    return Optional.empty();
  }
}
