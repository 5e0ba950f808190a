package javax.baja.hierarchy;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One group of a list level: its NEQL query selects the entities under it.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "query", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "tags", type = "BHierarchyTags", defaultValue = "new BHierarchyTags()")
})
public class BNamedGroupDef
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property query = newProperty(0, "", null);
  public String getQuery() { return getString(query); }
  public void setQuery(String v) { setString(query, v, null); }

  public static final Property tags = newProperty(0, new BHierarchyTags(), null);
  public BHierarchyTags getTags() { return (BHierarchyTags)get(tags); }
  public void setTags(BHierarchyTags v) { set(tags, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNamedGroupDef.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
