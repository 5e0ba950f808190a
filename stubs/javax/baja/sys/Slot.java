// Stand-in for the framework core (javax.baja.sys): a named member of a type (property, action,
// topic). An interface, as the project's own slot wrappers implement it; the stand-in's slots are
// com.tridium.sys.schema.NSlot objects.
package javax.baja.sys;

public interface Slot
{
  String getName();
  String getDefaultDisplayName(Context cx);
  int getDefaultFlags();
  BFacets getFacets();
  boolean isFrozen();
  boolean isDynamic();
  boolean isProperty();
  boolean isAction();
  boolean isTopic();
  Property asProperty();
  Action asAction();
  Topic asTopic();
  Type getDeclaringType();
}
