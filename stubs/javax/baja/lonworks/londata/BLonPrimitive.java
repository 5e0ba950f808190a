// Stand-in for the LonWorks driver framework's data primitive: one numeric field of a network variable (javax.baja.lonworks.londata).
package javax.baja.lonworks.londata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLonPrimitive extends BSimple
{
  public static BLonPrimitive make(double v) { return new BLonPrimitive(v); }
  private BLonPrimitive(double v) { this.value = v; }

  public double getDataAsDouble() { return value; }

  public boolean equals(Object o) { return o instanceof BLonPrimitive && ((BLonPrimitive)o).value == value; }
  public int hashCode() { return Double.hashCode(value); }
  public String encodeToString() { return Double.toString(value); }
  public BObject decodeFromString(String s) { return make(Double.parseDouble(s)); }
  public void encode(DataOutput out) throws IOException { out.writeDouble(value); }
  public BObject decode(DataInput in) throws IOException { return make(in.readDouble()); }

  public static final BLonPrimitive DEFAULT = make(0);
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonPrimitive.class);

  private final double value;
}

