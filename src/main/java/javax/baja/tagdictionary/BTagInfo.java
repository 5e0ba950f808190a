package javax.baja.tagdictionary;

import com.tridium.tagdictionary.condition.BAlways;
import com.tridium.tagdictionary.util.TagDictionaryUtil;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.Id;
import javax.baja.tag.TagInfo;

/**
 * A tag definition: its id is its slot name in the namespace of the dictionary above it, and it is
 * valid for the entities that meet its validity condition. Subclasses compute the tag's value.
 */
@NiagaraType
@NiagaraProperty(name = "validity", type = "BTagRuleCondition", defaultValue = "new BAlways()")
public abstract class BTagInfo
  extends BComponent
  implements TagInfo
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property validity = newProperty(0, new BAlways(), null);
  public BTagRuleCondition getValidity() { return (BTagRuleCondition)get(validity); }
  public void setValidity(BTagRuleCondition v) { set(validity, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Id getTagId()
  {
    return TagDictionaryUtil.generateId(this, () -> BTagDictionary.getParentDictionary(this));
  }

  @Override
  public Optional<TagDictionary> getDictionary()
  {
    return BTagDictionary.getParentDictionary(this);
  }

  @Override
  public boolean isValidFor(Entity entity)
  {
    return getValidity().test(entity);
  }

  @Override
  public String toString(Context cx)
  {
    return getName() == null ? super.toString(cx) : getTagId().getQName();
  }
}
