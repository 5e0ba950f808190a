// Stand-in for the framework's tag system (com.tridium.sys.tag): the direct tags of a component,
// that is its dynamic properties named by an escaped tag id ("hs$3apoint") holding a data value.
// all(component) adds the tags the station's tag dictionary service implies on it.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.Tags;
import javax.baja.tag.util.TagSet;

public class ComponentTags
  implements Tags, Iterable<javax.baja.tag.Tag>
{
  public ComponentTags(BComponent component)
  {
    this.component = component;
  }

  @Override
  public java.util.Iterator<Tag> iterator() { return getAll().iterator(); }

  public Collection<Tag> getAll()
  {
    Collection<Tag> tags = new ArrayList<>();
    for (Property p : component.getDynamicPropertiesArray())
    {
      BValue value = component.get(p);
      if (!(value instanceof BIDataValue)) continue;
      String name = SlotPath.unescape(p.getName());
      if (name.indexOf(':') <= 0) continue;
      try
      {
        tags.add(new Tag(Id.newId(name), (BIDataValue)value));
      }
      catch (IllegalArgumentException e)
      {
        // not a tag name
      }
    }
    return tags;
  }

  /**
   * The direct tags of the component plus those its station's tag dictionary service implies; a
   * direct tag wins over an implied one with the same id. While the implied tags of a component
   * are worked out, its tags are its direct tags only.
   */
  public static Tags all(BComponent component)
  {
    TagSet set = new TagSet();
    TagDictionaryService service = component.getTagDictionaryService();
    Map<BComponent, Boolean> busy = IN_PROGRESS.get();
    if (service != null && !busy.containsKey(component))
    {
      busy.put(component, Boolean.TRUE);
      try
      {
        for (Tag t : service.getImpliedTags(component)) set.set(t);
      }
      finally
      {
        busy.remove(component);
      }
    }
    for (Tag t : new ComponentTags(component).getAll()) set.set(t);
    return set;
  }

  @Override
  public String toString()
  {
    return getAll().toString();
  }

  static final ThreadLocal<Map<BComponent, Boolean>> IN_PROGRESS =
    ThreadLocal.withInitial(() -> new IdentityHashMap<>());

  private final BComponent component;
}
