// Stand-in for the framework's tag system (javax.baja.tag.util): a plain set of tags.
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

public class TagSet implements Tags
{
  public TagSet() {}

  public TagSet(Collection<Tag> tags) { tags.forEach(this::set); }

  /** Add or replace the tag with the same id. */
  public void set(Tag tag) { map.put(tag.getId(), tag); }

  public Tag set(Id id, javax.baja.data.BIDataValue value) { Tag t = new Tag(id, value); set(t); return t; }

  public Collection<Tag> getAll() { return new ArrayList<>(map.values()); }

  /** Remove the tag (of its id). */
  public boolean remove(Tag tag) { return map.remove(tag.getId()) != null; }

  @Override
  public String toString() { return map.values().toString(); }

  private final Map<Id, Tag> map = new LinkedHashMap<>();
}
