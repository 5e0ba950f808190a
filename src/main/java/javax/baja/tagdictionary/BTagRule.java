/*
 * Holds one tag rule as a component: a replaceable condition plus three lists of tag, tag group
 * and relation definitions. evaluate delegates to the condition, and a smart dictionary reads the
 * three lists only for entities that pass the rule.
 */
package javax.baja.tagdictionary;

import com.tridium.tagdictionary.condition.BBooleanFilter;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

/**
 * A tag rule: the entities that meet its condition get its tags, tag groups and relations. The
 * condition is a NEQL filter, "false" (no entity) until it is set.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "condition", type = "BTagRuleCondition", defaultValue = "new BBooleanFilter()"),
  @NiagaraProperty(name = "tagList", type = "BTagInfoList", defaultValue = "new BTagInfoList()"),
  @NiagaraProperty(name = "tagGroupList", type = "BTagGroupInfoList", defaultValue = "new BTagGroupInfoList()"),
  @NiagaraProperty(name = "relationList", type = "BRelationInfoList", defaultValue = "new BRelationInfoList()")
})
public class BTagRule
  extends BComponent
  implements TagRule
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property condition = newProperty(0, new BBooleanFilter(), null);
  public BTagRuleCondition getCondition() { return (BTagRuleCondition)get(condition); }
  public void setCondition(BTagRuleCondition v) { set(condition, v, null); }

  public static final Property tagList = newProperty(0, new BTagInfoList(), null);
  // Tags listed here go to passing entities directly, while each tag group also adds its own
  // marker in the smart dictionary's implied tags.
  public BTagInfoList getTagList() { return (BTagInfoList)get(tagList); }
  public void setTagList(BTagInfoList v) { set(tagList, v, null); }

  public static final Property tagGroupList = newProperty(0, new BTagGroupInfoList(), null);
  public BTagGroupInfoList getTagGroupList() { return (BTagGroupInfoList)get(tagGroupList); }
  public void setTagGroupList(BTagGroupInfoList v) { set(tagGroupList, v, null); }

  // Relations listed here contribute only when they are BRelationInfo definitions that produce a
  // relation.
  public static final Property relationList = newProperty(0, new BRelationInfoList(), null);
  public BRelationInfoList getRelationList() { return (BRelationInfoList)get(relationList); }
  public void setRelationList(BRelationInfoList v) { set(relationList, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BTagRule() {}

  // The condition is set through the property setter, so it replaces the default filter the same
  // way an edit would.
  public BTagRule(BTagRuleCondition cond)
  {
    setCondition(cond);
  }

  @Override
  public boolean evaluate(Entity entity)
  {
    // Each call tests the condition held at that moment, so a replaced condition takes effect on
    // the next evaluation.
    return getCondition().test(entity);
  }
}
