// Stand-in for the chart module's column identifier (javax.baja.chart.binding.BColumnIdentifier):
// names the table column a chart binding reads.
package javax.baja.chart.binding;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BColumnIdentifier
  extends BSimple
{
  public static final BColumnIdentifier DEFAULT = new BColumnIdentifier("");

  public static BColumnIdentifier makeTableColumn(String name) { return new BColumnIdentifier(name); }

  private BColumnIdentifier(String name) { this.name = name; }

  public String getColumnName() { return name; }

  public boolean equals(Object o) { return o instanceof BColumnIdentifier && name.equals(((BColumnIdentifier)o).name); }
  public int hashCode() { return name.hashCode(); }
  public String encodeToString() { return name; }
  public BObject decodeFromString(String s) { return makeTableColumn(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColumnIdentifier.class);

  private final String name;
}
