// Stand-in for the LonWorks driver framework's neuron id: the 6-byte unique id of a node (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNeuronId extends BSimple implements LonAddress
{
  public static BNeuronId make(byte[] b) { return new BNeuronId(b); }
  private BNeuronId(byte[] b) { this.bytes = b.clone(); }

  public static final BNeuronId DEFAULT = make(new byte[6]);

  public byte[] getByteArray() { return bytes.clone(); }

  public int getAddressType() { return 2; }

  public boolean equals(Object o) { return o instanceof BNeuronId && Arrays.equals(((BNeuronId)o).bytes, bytes); }
  public int hashCode() { return Arrays.hashCode(bytes); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return make(b);
  }

  public String toString(javax.baja.sys.Context cx) { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNeuronId.class);

  private final byte[] bytes;
}

