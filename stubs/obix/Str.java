// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

public class Str
  extends Val
{
  public Str() { element = "str"; }
  public Str(String v) { this(); set(v); }
  public Str(String name, String v) { this(v); setName(name); }

  public String get() { return val; }
  public void set(String v) { val = v; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String s) throws Exception { val = s; }

  public String getStr() { return val; } public void setStr(String s) { val = s; }
  String val = "";
}
