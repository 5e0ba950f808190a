// Stand-in for the UI toolkit's border value (javax.baja.ui.BBorder): kept as text, not painted.
package javax.baja.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBorder extends BSimple
{
  public static BBorder make(String s) { return s == null || s.isEmpty() ? NULL : new BBorder(s); }

  public static final BBorder NULL = new BBorder("");
  public static final BBorder DEFAULT = NULL;
  public static final BBorder inset = new BBorder("inset");
  public static final BBorder outset = new BBorder("outset");
  public static final BBorder groupBox = new BBorder("groupBox");
  public static final BBorder solid = new BBorder("solid");
  public static final BBorder groove = new BBorder("groove");

  private BBorder(String s) { this.s = s; }

  public boolean isNull() { return s.isEmpty(); }
  @Override public String encodeToString() { return s; }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorder.class);

  private final String s;
}
