// Stand-in for the framework core (javax.baja.sys): a slot that holds a value. An interface, as the
// project's own property wrappers implement it; the stand-in's properties are
// com.tridium.sys.schema.NProperty objects.
package javax.baja.sys;

public interface Property extends Slot
{
  BValue getDefaultValue();
  /** True when the value is equivalent to the property's default. */
  boolean isEquivalentToDefaultValue(BValue v);
  Type getType();
  /** How the value is held: 0 boolean, 2 int, 3 long, 4 float, 5 double, 6 string, 7 any other value. */
  int getTypeAccess();
  /** True when no subclass of the value's type may be set. */
  boolean isTypeFinal();
}
