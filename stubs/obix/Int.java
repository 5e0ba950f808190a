// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

public class Int
  extends Val
{
  public Int() { element = "int"; }
  public Int(long v) { this(); set(v); }
  public Int(String name, long v) { this(v); setName(name); }

  public long get() { return val; }
  public void set(long v) { val = v; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String s) throws Exception { val = Long.parseLong(s.trim()); }

  public long getMin() { return min; } public long getMax() { return max; } public Uri getUnit() { return unit; } public void setFacets(long min, long max, Uri unit) { this.min = min; this.max = max; this.unit = unit; } long min = Long.MIN_VALUE, max = Long.MAX_VALUE; Uri unit;
  long val = 0;
}
