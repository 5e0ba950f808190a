package com.tridium.tagdictionary.condition;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;

/**
 * True when any child condition is true (false when there is none).
 */
@NiagaraType
public class BOr
  extends BTagRuleCondition
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOr.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public boolean test(Entity entity)
  {
    for (BTagRuleCondition condition : getChildren(BTagRuleCondition.class))
    {
      if (condition.test(entity)) return true;
    }
    return false;
  }

  @Override
  public boolean testIdealMatch(Type baseType)
  {
    for (BTagRuleCondition condition : getChildren(BTagRuleCondition.class))
    {
      if (condition.testIdealMatch(baseType)) return true;
    }
    return false;
  }
}
