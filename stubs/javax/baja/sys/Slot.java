// Stand-in for the framework core (javax.baja.sys): a named member of a type (property, action, topic).
package javax.baja.sys;

public abstract class Slot
{
  protected Slot(int flags, BFacets facets, Class<?> declaringClass)
  {
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.declaringClass = declaringClass;
  }

  public String getName()
  {
    if (name == null && declaringClass != null) Sys.loadType(declaringClass).getSlots();
    return name;
  }

  public String getDefaultDisplayName(Context cx) { return getName(); }

  public int getDefaultFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public boolean isFrozen() { return !dynamic; }
  public boolean isDynamic() { return dynamic; }
  public boolean isProperty() { return this instanceof Property; }
  public boolean isAction() { return this instanceof Action; }
  public boolean isTopic() { return this instanceof Topic; }
  public Property asProperty() { return (Property)this; }
  public Action asAction() { return (Action)this; }
  public Topic asTopic() { return (Topic)this; }
  public Type getDeclaringType() { return declaringClass == null ? null : Sys.loadType(declaringClass); }

  public String toString() { return getName(); }

  String name;
  int flags;
  BFacets facets;
  boolean dynamic;
  final Class<?> declaringClass;
}
