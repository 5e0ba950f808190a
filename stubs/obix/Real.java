// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

public class Real
  extends Val
{
  public Real() { element = "real"; }
  public Real(double v) { this(); set(v); }
  public Real(String name, double v) { this(v); setName(name); }

  public double get() { return val; }
  public void set(double v) { val = v; }

  public String encodeVal() { return String.valueOf(val); }
  public void decodeVal(String s) throws Exception { val = Double.parseDouble(s.trim()); }

  public double getMin() { return min; } public double getMax() { return max; } public int getPrecision() { return precision; } public Uri getUnit() { return unit; } public void setFacets(double min, double max, int precision, Uri unit) { this.min = min; this.max = max; this.precision = precision; this.unit = unit; } double min = Double.NaN, max = Double.NaN; int precision = -1; Uri unit;
  double val = 0;
}
