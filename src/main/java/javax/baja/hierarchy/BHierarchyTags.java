package javax.baja.hierarchy;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The tags a level definition gives its elements: name/value pairs, kept as dynamic properties.
 */
@NiagaraType
public class BHierarchyTags
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHierarchyTags.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Set the tag, adding it when missing.
   */
  public void addOrSet(String name, BValue value)
  {
    if (getProperty(name) == null) add(name, value.newCopy());
    else set(name, value.newCopy());
  }

  /**
   * Add the other tags; those already here are kept.
   */
  public void merge(BHierarchyTags tags)
  {
    merge(tags.toFacets(), false);
  }

  public void merge(BFacets tags)
  {
    merge(tags, false);
  }

  /**
   * Add the tags of the facets; with overwrite, those already here take the new value.
   */
  public void merge(BFacets tags, boolean overwrite)
  {
    for (String name : tags.list())
    {
      BValue value = (BValue)tags.get(name);
      if (getProperty(name) == null) add(name, value.newCopy());
      else if (overwrite) set(name, value.newCopy());
    }
  }

  public BFacets toFacets()
  {
    Property[] props = getDynamicPropertiesArray();
    String[] names = new String[props.length];
    BValue[] values = new BValue[props.length];
    for (int i = 0; i < props.length; i++)
    {
      names[i] = props[i].getName();
      values[i] = get(props[i]);
    }
    return BFacets.make(names, values);
  }
}
