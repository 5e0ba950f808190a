// Stand-in for the framework's tag system (com.tridium.sys.tag): the direct tags of a component,
// that is its dynamic properties named by an escaped tag id ("hs$3apoint") holding a data value.
// all(component) adds the tags the station's tag dictionary service implies on it; setting or
// removing a tag through either changes the component's tag slots.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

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

import com.tridium.util.CompUtil;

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
    TagSet set = new TagSet()
    {
      // the tags are the component's: a tag set or removed is its slot's
      @Override public Tag set(Id id, BIDataValue value) { Tag t = ComponentTags.set(component, id, value); set(t); return t; }
      @Override public boolean remove(Tag tag) { boolean r = ComponentTags.remove(component, tag); if (r) super.remove(tag); return r; }
    };
    for (Tag t : implied(component, component.getTagDictionaryService())) set.set(t);
    for (Tag t : new ComponentTags(component).getAll()) set.set(t);
    return set;
  }

  /**
   * The tags the service implies on the component (none while they are already being worked
   * out for it, as its tags are read by the service's rules), worked out once for one outer evaluation.
   */
  public static Collection<Tag> implied(BComponent component, TagDictionaryService service)
  {
    if (service == null) return Collections.emptyList();
    return ImpliedEvaluation.of("tags", component, () -> service.getImpliedTags(component));
  }

  /**
   * The value of the tag of the id. The optional is given raw: callers take it as an optional of
   * the value or of the tag, and test whether it is present.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Optional get(Id id) { return Tags.super.get(id); }

  /** Adds or replaces the tag's slot. */
  @Override
  public Tag set(Id id, BIDataValue value) { return set(component, id, value); }

  /** Removes the tag's slot. */
  @Override
  public boolean remove(Tag tag) { return remove(component, tag); }

  static Tag set(BComponent component, Id id, BIDataValue value)
  {
    CompUtil.setOrAdd(component, SlotPath.escape(id.getQName()), (BValue)value, null);
    return new Tag(id, value);
  }

  static boolean remove(BComponent component, Tag tag)
  {
    Property p = component.getProperty(SlotPath.escape(tag.getId().getQName()));
    if (p == null || !p.isDynamic()) return false;
    component.remove(p);
    return true;
  }

  @Override
  public String toString()
  {
    return getAll().toString();
  }

  private final BComponent component;
}
