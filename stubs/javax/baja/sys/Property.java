// Stand-in for the framework core (javax.baja.sys): a slot that holds a value.
package javax.baja.sys;

public class Property extends com.tridium.sys.schema.NSlot
{
  Property(int flags, BValue def, BFacets facets, Class<?> declaringClass)
  {
    super(flags, facets, declaringClass);
    this.def = def;
  }

  public BValue getDefaultValue() { return def; }
  /** True when the value is equivalent to the property's default. */
  public boolean isEquivalentToDefaultValue(BValue v) { return def == null ? v == null : def.equivalent(v); }
  public Type getType() { return def == null ? null : def.getType(); }

  final BValue def;
}
