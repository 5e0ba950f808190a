// Stand-in for the LonWorks driver framework's domain id: 0, 1, 3 or 6 bytes (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDomainId extends BSimple
{
  public static BDomainId make(int length, byte[] b)
  {
    byte[] id = new byte[Math.max(0, Math.min(length, b.length))];
    System.arraycopy(b, 0, id, 0, id.length);
    return new BDomainId(id);
  }
  private BDomainId(byte[] id) { this.id = id; }

  public static final BDomainId DEFAULT = new BDomainId(new byte[0]);

  public byte[] getDomainId() { return id.clone(); }
  /** The length code: 0, 1, 3 or 6 bytes as 0 to 3. */
  public int getLength() { return id.length == 0 ? 0 : id.length == 1 ? 1 : id.length == 3 ? 2 : 3; }

  public boolean equals(Object o) { return o instanceof BDomainId && Arrays.equals(((BDomainId)o).id, id); }
  public int hashCode() { return Arrays.hashCode(id); }
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (byte b : id) s.append(String.format("%02x", b & 0xff));
    return s.toString();
  }
  public BObject decodeFromString(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return new BDomainId(b);
  }
  public String toString(javax.baja.sys.Context cx) { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDomainId.class);

  private final byte[] id;
}

