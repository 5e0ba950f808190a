// Stand-in for the framework's tag system (javax.baja.tag.util): a plain entity known by its ord,
// with a set of tags and a list of relations of its own.
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;

public class BasicEntity
  implements Entity
{
  public BasicEntity() { this(null); }
  public BasicEntity(BOrd ord) { this.ord = ord; }

  public Tags tags() { return tags; }
  public Relations relations() { return relations; }
  public Optional<BOrd> getOrdToEntity() { return Optional.ofNullable(ord); }

  public String toString() { return String.valueOf(ord); }

  private final BOrd ord;
  private final TagSet tags = new TagSet();
  private final List<Relation> list = new ArrayList<>();
  private final Relations relations = new Relations()
  {
    public Collection<Relation> getAll() { return new ArrayList<>(list); }
    public void add(Relation r) { list.add(r); }
  };
}
