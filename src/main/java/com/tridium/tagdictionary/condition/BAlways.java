/*
 * Tag rule condition that accepts everything: test gives true for any entity, and testIdealMatch
 * gives true for any base type.
 */
package com.tridium.tagdictionary.condition;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;

/**
 * A condition which always applies.
 */
@NiagaraType
public class BAlways
  extends BTagRuleCondition
{

  @Override
  @SuppressWarnings("unused")
  public boolean test(Entity entity)
  {
    return true;
  }

  @Override
  @SuppressWarnings("unused")
  public boolean testIdealMatch(Type baseType)
  {
    // No type is compared here, so a null or unrelated base type still gives true.
    return true;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlways.class);
}
