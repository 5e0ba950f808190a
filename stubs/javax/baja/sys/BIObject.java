// Stand-in for the framework core (javax.baja.sys): the interface side of typed objects.
package javax.baja.sys;

public interface BIObject
{
  Type getType();
  /** The object as text for the context; its plain text by default. */
  default String toString(Context cx) { return toString(); }
  /** This object as the class. */
  default <T> T as(Class<T> cls) { return cls.cast(this); }
  /** The object itself, as a framework object. */
  default BObject asObject() { return (BObject)this; }
}
