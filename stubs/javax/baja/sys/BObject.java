// Stand-in for the framework core (javax.baja.sys): the root of every typed object.
package javax.baja.sys;

public abstract class BObject implements BIObject
{
  public static final Type TYPE = Sys.loadType(BObject.class);

  public abstract Type getType();

  public boolean isSimple()    { return this instanceof BSimple; }
  public boolean isComplex()   { return this instanceof BComplex; }
  public boolean isStruct()    { return this instanceof BStruct; }
  /** This object, as a framework object. */
  public BObject asObject()     { return this; }
  /** Writes the object to a spy page; nothing by default. */
  public void spy(javax.baja.spy.SpyWriter out) throws Exception {}
  public boolean isComponent() { return this instanceof BComponent; }
  public boolean isValue()     { return this instanceof BValue; }

  public BSimple asSimple()       { return (BSimple)this; }
  public BComplex asComplex()     { return (BComplex)this; }
  public BComponent asComponent() { return (BComponent)this; }
  public BStruct asStruct()       { return (BStruct)this; }
  public BValue asValue()         { return (BValue)this; }

  public String getTypeDisplayName(Context cx) { return getType().getDisplayName(cx); }
  /** The lexicon of the type's module. */
  public javax.baja.util.Lexicon getLexicon() { return javax.baja.util.Lexicon.make(getType()); }

  public BIcon getIcon() { return BIcon.std("object.png"); }

  /** The agents (views, handlers) of this object; the stand-in registry holds none. */
  public javax.baja.agent.AgentList getAgents() { return getAgents(null); }
  /** The agents the registry holds for the object's type. */
  public javax.baja.agent.AgentList getAgents(Context cx) { return Sys.getRegistry().getAgents(getType().getTypeInfo()); }

  public String toString(Context cx) { return getType().getTypeName(); }

  public String toString() { return toString(null); }

  /** The object as a data value (such as a table cell): itself where it is one, else its text. */
  public javax.baja.data.BIDataValue toDataValue() { return this instanceof javax.baja.data.BIDataValue ? (javax.baja.data.BIDataValue)this : BString.make(toString()); }

  public boolean equivalent(Object o) { return equals(o); }

  /** True for an object that stands for "no value" (a null ord, null facets, an empty record); false here. */
  public boolean isNull() { return false; }

  /** Framework hook for calls by number; none is known by default. */
  public Object fw(int callVariant, Object p0, Object p1, Object p2, Object p3) { return null; }

  /** This object as the given class. */
  public <T> T as(Class<T> cls) { return cls.cast(this); }
  public Object fw(int callVariant) { return fw(callVariant, null, null, null, null); }
}
