// Stand-in for the framework's tag system (javax.baja.tag.util): a plain set of relations.
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.baja.tag.Relation;
import javax.baja.tag.Relations;

public class RelationSet implements Relations
{
  public RelationSet() {}

  public void add(Relation relation) { if (!list.contains(relation)) list.add(relation); }

  public Collection<Relation> getAll() { return new ArrayList<>(list); }

  @Override
  public String toString() { return list.toString(); }

  private final List<Relation> list = new ArrayList<>();
}
