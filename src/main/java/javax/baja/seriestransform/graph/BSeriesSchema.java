package javax.baja.seriestransform.graph;

import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The fields of a series: one dynamic property a field, whose value is the field's type spec and
 * whose facets are the field's facets, in field order.
 */
@NiagaraType
public class BSeriesSchema
  extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSeriesSchema.class);

  /**
   * Add a field of the given type with its facets.
   */
  public Property addField(String name, BTypeSpec type, BFacets facets)
  {
    return add(name, type, 0, facets, null);
  }

  public String[] getFieldNames()
  {
    List<String> names = new ArrayList<>();
    SlotCursor<Property> c = getProperties();
    while (c.next())
    {
      if (c.get() instanceof BTypeSpec) names.add(c.property().getName());
    }
    return names.toArray(new String[names.size()]);
  }

  public boolean hasField(String name)
  {
    return get(name) instanceof BTypeSpec;
  }

  /**
   * @return the field's type spec, or null when there is no such field.
   */
  public BTypeSpec getFieldType(String name)
  {
    return hasField(name) ? (BTypeSpec)get(name) : null;
  }

  /**
   * @return the field's facets, or null when there is no such field.
   */
  public BFacets getFieldFacets(String name)
  {
    Slot slot = getSlot(name);
    return slot == null ? null : getSlotFacets(slot);
  }

  /**
   * Add the given facets to the field's facets (the given ones win on a shared key).
   */
  public void mergeFieldFacets(String name, BFacets facets)
  {
    Slot slot = getSlot(name);
    if (slot == null || facets == null) return;
    setFacets(slot, BFacets.make(getSlotFacets(slot), facets));
  }

  public void setFacets(Slot slot, BFacets facets)
  {
    setFacets(slot, facets, null);
  }

  /**
   * The key field orders the series: the first field of the absolute time type, else the first
   * field; null for an empty schema.
   */
  public String getKeyField()
  {
    String[] names = getFieldNames();
    for (String name : names)
    {
      if (getFieldType(name).getResolvedType().is(BAbsTime.TYPE)) return name;
    }
    return names.length > 0 ? names[0] : null;
  }
}
