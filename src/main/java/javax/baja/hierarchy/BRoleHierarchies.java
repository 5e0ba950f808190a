package javax.baja.hierarchy;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Mixed into a role: the names of the hierarchies the role's users may view, comma separated.
 */
@NiagaraType
@NiagaraProperty(name = "hierarchies", type = "String", defaultValue = "")
public class BRoleHierarchies
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property hierarchies = newProperty(0, "", null);
  public String getHierarchies() { return getString(hierarchies); }
  public void setHierarchies(String v) { setString(hierarchies, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleHierarchies.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public boolean hasHierarchy(String name)
  {
    for (String h : getHierarchies().split(","))
    {
      if (h.trim().equals(name)) return true;
    }
    return false;
  }
}
