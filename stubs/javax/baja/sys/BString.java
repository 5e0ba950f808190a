// Stand-in for the framework core (javax.baja.sys): the string simple.
package javax.baja.sys;

public final class BString extends BSimple implements javax.baja.data.BIDataValue
{
  public static final BString DEFAULT = new BString("");

  public static BString make(String s) { return s == null || s.isEmpty() ? DEFAULT : new BString(s); }

  private BString(String v) { this.v = v; }

  public String getString() { return v; }
  public String encodeToString() throws java.io.IOException { return v; }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString(Context cx) { return v; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);

  private final String v;
}
