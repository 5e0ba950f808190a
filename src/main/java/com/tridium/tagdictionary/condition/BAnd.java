package com.tridium.tagdictionary.condition;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;

/**
 * True when every child condition is true (and when there is none).
 */
@NiagaraType
public class BAnd
  extends BTagRuleCondition
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAnd.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public boolean test(Entity entity)
  {
    for (BTagRuleCondition condition : getChildren(BTagRuleCondition.class))
    {
      if (!condition.test(entity)) return false;
    }
    return true;
  }

  @Override
  public boolean testIdealMatch(Type baseType)
  {
    BTagRuleCondition[] conditions = getChildren(BTagRuleCondition.class);
    for (BTagRuleCondition condition : conditions)
    {
      if (!condition.testIdealMatch(baseType)) return false;
    }
    return conditions.length > 0;
  }
}
