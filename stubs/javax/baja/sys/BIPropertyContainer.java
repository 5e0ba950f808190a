// Stand-in for the framework core (javax.baja.sys): an object that holds properties (complexes, and
// nodes that show properties without being complexes).
package javax.baja.sys;

public interface BIPropertyContainer extends BIObject
{
  int getFlags(Slot slot);
  String getDisplayName(Context cx);
  String getDisplayName(Slot slot, Context cx);
  Property getProperty(String name);
  Slot getSlot(String name);
  BValue get(String name);
  void setFlags(Slot slot, int flags, Context cx);
  Property add(String name, BValue value, int flags, BFacets facets, Context cx);
  void remove(String name, Context cx);
  void setFacets(Slot slot, BFacets facets, Context cx);
  BValue get(Property p);
  void set(Property p, BValue v, Context cx);
  SlotCursor<Property> getProperties();
  Slot[] getSlotsArray();
  BFacets getSlotFacets(Slot slot);
  default void remove(Property p, Context cx) { remove(p.getName(), cx); }
  default Property[] getPropertiesArray()
  {
    java.util.List<Property> list = new java.util.ArrayList<>();
    for (SlotCursor<Property> c = getProperties(); c.next(); ) list.add(c.property());
    return list.toArray(new Property[0]);
  }
  default void reorder(Property[] order, Context cx) { throw new UnsupportedOperationException("reorder"); }
}
