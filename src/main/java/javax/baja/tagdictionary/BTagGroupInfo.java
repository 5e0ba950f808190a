/*
 * Defines a named group of tags inside a dictionary. Its id is generated from this component and
 * the dictionary above it, its tags are the tag definitions under its tagList, and its validity
 * condition decides which entities it applies to.
 */
package javax.baja.tagdictionary;

import com.tridium.tagdictionary.condition.BAlways;
import com.tridium.tagdictionary.util.TagDictionaryUtil;

import java.util.Iterator;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.Id;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;

/**
 * A tag group definition: a named set of tags, valid for the entities that meet its validity.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "validity", type = "BTagRuleCondition", defaultValue = "new BAlways()"),
  @NiagaraProperty(name = "tagList", type = "BTagInfoList", defaultValue = "new BTagInfoList()")
})
public class BTagGroupInfo
  extends BComponent
  implements TagGroupInfo
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property validity = newProperty(0, new BAlways(), null);
  public BTagRuleCondition getValidity() { return (BTagRuleCondition)get(validity); }
  public void setValidity(BTagRuleCondition v) { set(validity, v, null); }

  public static final Property tagList = newProperty(0, new BTagInfoList(), null);
  public BTagInfoList getTagList() { return (BTagInfoList)get(tagList); }
  public void setTagList(BTagInfoList v) { set(tagList, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagGroupInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Id getGroupId()
  {
    // The parent dictionary is passed as a supplier, so the lookup happens only if generateId
    // calls it.
    return TagDictionaryUtil.generateId(this, () -> BTagDictionary.getParentDictionary(this));
  }

  @Override
  public Iterator<TagInfo> getTags()
  {
    // The iterator covers the TagInfo children of tagList at the time of the call.
    return getTagList().iterator();
  }

  @Override
  public Optional<TagDictionary> getDictionary()
  {
    // Uses the same parent lookup as the id, so the id and the dictionary come from the same
    // ancestor search.
    return BTagDictionary.getParentDictionary(this);
  }

  @Override
  public boolean isValidFor(Entity entity)
  {
    // Delegates to the validity condition, which starts as a new BAlways and can be replaced to
    // change which entities qualify.
    return getValidity().test(entity);
  }
}
