package javax.baja.tagdictionary;

import com.tridium.tagdictionary.condition.BAlways;
import com.tridium.tagdictionary.util.TagDictionaryUtil;

import java.util.Collection;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.RelationInfo;

/**
 * A relation definition. A plain one implies nothing; smart subclasses compute the relation an
 * entity has.
 */
@NiagaraType
@NiagaraProperty(name = "validity", type = "BTagRuleCondition", defaultValue = "new BAlways()")
public class BRelationInfo
  extends BComponent
  implements RelationInfo
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property validity = newProperty(0, new BAlways(), null);
  public BTagRuleCondition getValidity() { return (BTagRuleCondition)get(validity); }
  public void setValidity(BTagRuleCondition v) { set(validity, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelationInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Id getRelationId()
  {
    return TagDictionaryUtil.generateId(this, () -> BTagDictionary.getParentDictionary(this));
  }

  @Override
  public boolean isValidFor(Entity entity)
  {
    return getValidity().test(entity);
  }

  /**
   * @return the relation this definition implies on the entity, if any.
   */
  public Optional<Relation> getRelation(Entity entity)
  {
    return Optional.empty();
  }

  /**
   * Add the relations this definition implies on the entity.
   */
  public void addRelations(Entity entity, Collection<Relation> relations)
  {
    getRelation(entity).ifPresent(relations::add);
  }
}
