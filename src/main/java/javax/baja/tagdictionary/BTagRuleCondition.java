package javax.baja.tagdictionary;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

/**
 * The condition of a tag rule, or the validity of a tag, tag group or relation definition.
 */
@NiagaraType
public abstract class BTagRuleCondition
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRuleCondition.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * @return true if the entity meets the condition.
   */
  public abstract boolean test(Entity entity);

  /**
   * @return true if the condition is an ideal match for entities of the given type.
   */
  public boolean testIdealMatch(Type baseType)
  {
    return false;
  }
}
