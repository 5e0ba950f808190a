/*
 * Tag rule condition that rejects everything: test gives false for any entity, and testIdealMatch
 * gives false for any base type.
 */
package com.tridium.tagdictionary.condition;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;

/**
 * A condition which never applies.
 */
@NiagaraType
public class BNever
  extends BTagRuleCondition
{

  @Override
  @SuppressWarnings("unused")
  public boolean test(Entity entity)
  {
    return false;
  }

  @Override
  @SuppressWarnings("unused")
  public boolean testIdealMatch(Type baseType)
  {
    // Neither argument is read, so null input also gives false.
    return false;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNever.class);

}
