// Stand-in for the framework's tag system (javax.baja.tag): the tags of an entity.
package javax.baja.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.data.BIDataValue;

public interface Tags
  extends Iterable<Tag>
{
  Collection<Tag> getAll();

  default java.util.Iterator<Tag> iterator() { return getAll().iterator(); }

  default Optional<BIDataValue> get(Id id)
  {
    for (Tag t : getAll())
      if (t.getId().equals(id)) return Optional.of(t.getValue());
    return Optional.empty();
  }

  default boolean contains(Id id) { return get(id).isPresent(); }

  /** Add or replace the tag of the id; tags that cannot change throw. */
  default Tag set(Id id, BIDataValue value) { throw new UnsupportedOperationException("read-only tags"); }

  /** Remove the tag; tags that cannot change throw. */
  default boolean remove(Tag tag) { throw new UnsupportedOperationException("read-only tags"); }

  /** Whether the id may carry several values (the stand-in's tags have one value an id). */
  default boolean isMulti(Id id) { return false; }
  /** Add one more value to a multi-valued id; the stand-in has none of those. */
  default Tag addMulti(Id id, BIDataValue value) { throw new UnsupportedOperationException("no multi-valued tag " + id); }

  default boolean isEmpty() { return getAll().isEmpty(); }

  default Collection<Tag> filter(Predicate<Tag> predicate)
  {
    Collection<Tag> result = new ArrayList<>();
    for (Tag t : getAll())
      if (predicate.test(t)) result.add(t);
    return result;
  }
}
