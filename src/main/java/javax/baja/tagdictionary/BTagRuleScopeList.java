package javax.baja.tagdictionary;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

/**
 * The scopes of a scoped tag rule; an entity is in scope when any scope includes it, and every
 * entity is in scope of an empty list.
 */
@NiagaraType
public class BTagRuleScopeList
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRuleScopeList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean isInScope(Entity entity)
  {
    BTagRuleScope[] scopes = getChildren(BTagRuleScope.class);
    if (scopes.length == 0) return true;
    for (BTagRuleScope scope : scopes)
    {
      if (scope.includes(entity)) return true;
    }
    return false;
  }
}
