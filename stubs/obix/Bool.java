// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

public class Bool
  extends Val
{
  public Bool() { element = "bool"; }
  public Bool(boolean v) { this(); set(v); }
  public Bool(String name, boolean v) { this(v); setName(name); }

  public boolean get() { return val; }
  public void set(boolean v) { val = v; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String s) throws Exception { val = s.trim().equals("true"); }

  public Uri getRange() { return range; } public void setRange(Uri u) { range = u; } Uri range;
  boolean val = false;
}
