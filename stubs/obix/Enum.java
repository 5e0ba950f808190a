// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

public class Enum
  extends Val
{
  public Enum() { element = "enum"; }
  public Enum(String v) { this(); set(v); }
  public Enum(String name, String v) { this(v); setName(name); }

  public String get() { return val; }
  public void set(String v) { val = v; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String s) throws Exception { val = s; }

  public Uri getRange() { return range; } public void setRange(Uri u) { range = u; } Uri range;
  String val = null;
}
