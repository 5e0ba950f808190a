/*
 * Extends a tag dictionary with a list of tag rules and turns each passing rule into implied tags
 * and relations for an entity. Both lookups return an empty list while the dictionary is not
 * operational. Otherwise they walk the rules in child order and collect the results into a fresh
 * list, keeping duplicates when several rules give the same tag.
 */
package javax.baja.tagdictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BMarker;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.tag.RelationInfo;
import javax.baja.tag.Tag;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;

/**
 * A tag dictionary with tag rules: an entity that passes a rule gets the rule's tags, tag groups
 * (the group's id as a marker plus the group's tags) and relations as implied ones.
 */
@NiagaraType
@NiagaraProperty(name = "tagRules", type = "BTagRuleList", defaultValue = "new BTagRuleList()")
public class BSmartTagDictionary
  extends BTagDictionary
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property tagRules = newProperty(0, new BTagRuleList(), null);
  public BTagRuleList getTagRules() { return (BTagRuleList)get(tagRules); }
  public void setTagRules(BTagRuleList v) { set(tagRules, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTagDictionary.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BSmartTagDictionary() {}

  public BSmartTagDictionary(String namespace)
  {
    super(namespace);
  }

  @Override
  public Collection<Tag> getImpliedTags(Entity entity)
  {
    if (!isOperational()) return Collections.emptyList();

    Collection<Tag> tags = new ArrayList<>();
    for (TagRule rule : getTagRules())
    {
      // The rule is evaluated before the type check, so a rule that is not a BTagRule is still
      // tested but contributes nothing.
      if (!rule.evaluate(entity) || !(rule instanceof BTagRule)) continue;

      BTagRule tagRule = (BTagRule)rule;
      for (TagInfo info : tagRule.getTagList())
      {
        Tag tag = info.getTag(entity);
        // A tag definition can give null for an entity, and such tags are left out.
        if (tag != null) tags.add(tag);
      }
      for (TagGroupInfo group : tagRule.getTagGroupList())
      {
        // The group's marker is added even when none of its tags yields a value for the entity.
        tags.add(new Tag(group.getGroupId(), BMarker.MARKER));
        for (Iterator<TagInfo> i = group.getTags(); i.hasNext(); )
        {
          Tag tag = i.next().getTag(entity);
          if (tag != null) tags.add(tag);
        }
      }
    }
    return tags;
  }

  @Override
  public Collection<Relation> getImpliedRelations(Entity entity)
  {
    if (!isOperational()) return Collections.emptyList();

    Collection<Relation> relations = new ArrayList<>();
    for (TagRule rule : getTagRules())
    {
      if (!rule.evaluate(entity) || !(rule instanceof BTagRule)) continue;

      for (RelationInfo info : ((BTagRule)rule).getRelationList())
      {
        // Only BRelationInfo definitions can add relations, and a plain BRelationInfo adds none
        // because its getRelation is empty; subclasses supply them.
        if (info instanceof BRelationInfo) ((BRelationInfo)info).addRelations(entity, relations);
      }
    }
    return relations;
  }
}
