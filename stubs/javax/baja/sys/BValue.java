// Stand-in for the framework core (javax.baja.sys): a value that a property can hold.
package javax.baja.sys;

public abstract class BValue extends BObject
{
  /** Simples are immutable and are their own copy; complexes copy their property tree. */
  public BValue newCopy() { return newCopy(false); }
  public BValue newCopy(boolean exact) { return this; }
  public BValue newCopy(CopyHints hints) { return newCopy(false); }
  /** The value's type and text, for debug output. */
  public String toDebugString() { return getType() + " " + toString(); }
}
