// Stand-in for the UI toolkit's keyboard accelerator (javax.baja.ui.BAccelerator): kept as text.
package javax.baja.ui;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * In this stub the accelerator keeps only its text, with no key code or modifiers parsed from it,
 * unlike the toolkit's accelerator.
 */
public final class BAccelerator extends BSimple
{
  public static BAccelerator make(String s) { return new BAccelerator(s); }
  public static final BAccelerator NULL = new BAccelerator("");
  public static final BAccelerator DEFAULT = NULL;

  private BAccelerator(String s) { this.s = s; }

  public boolean isNull() { return s.isEmpty(); }
  @Override public boolean equals(Object o) { return o instanceof BAccelerator && ((BAccelerator)o).s.equals(s); }
  @Override public int hashCode() { return s.hashCode(); }
  @Override public String encodeToString() { return s; }
  @Override public BAccelerator decodeFromString(String s) { return make(s); }
  @Override public String toString() { return s; }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAccelerator.class);

  private final String s;
}
