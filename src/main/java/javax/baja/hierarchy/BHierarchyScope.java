package javax.baja.hierarchy;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Where a hierarchy's queries run: the scope ord (the station by default), plus any further scopes
 * added under it.
 */
@NiagaraType
@NiagaraProperty(name = "scopeOrd", type = "BOrd", defaultValue = "BOrd.make(\"station:|slot:/\")")
public class BHierarchyScope
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property scopeOrd = newProperty(0, BOrd.make("station:|slot:/"), null);
  public BOrd getScopeOrd() { return (BOrd)get(scopeOrd); }
  public void setScopeOrd(BOrd v) { set(scopeOrd, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchyScope.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * @return this scope, when its ord is set, and the scopes under it.
   */
  public BHierarchyScope[] getHierarchyScopes()
  {
    List<BHierarchyScope> scopes = new ArrayList<>();
    if (!getScopeOrd().isNull()) scopes.add(this);
    for (BHierarchyScope child : getChildren(BHierarchyScope.class))
    {
      for (BHierarchyScope scope : child.getHierarchyScopes()) scopes.add(scope);
    }
    return scopes.toArray(new BHierarchyScope[0]);
  }
}
