// Stand-in for the LonWorks driver framework's program id: the 8-byte id of a node's application (format, manufacturer, class, usage, channel) (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import javax.baja.lonworks.enums.BLonMfgId;

public final class BProgramId extends BSimple
{
  public static BProgramId make(byte format, BLonMfgId mfg, int deviceClass, int usage, byte channel)
  {
    byte[] b = new byte[8];
    int m = mfg.getOrdinal();
    b[0] = (byte)((format << 4) | ((m >> 16) & 0x0f));
    b[1] = (byte)(m >> 8);
    b[2] = (byte)m;
    b[3] = (byte)(deviceClass >> 8);
    b[4] = (byte)deviceClass;
    b[5] = (byte)(usage >> 8);
    b[6] = (byte)usage;
    b[7] = channel;
    return new BProgramId(b);
  }
  private BProgramId(byte[] b) { this.b = b; }

  public static final BProgramId DEFAULT = new BProgramId(new byte[8]);

  public byte[] getByteArray() { return b.clone(); }
  public boolean equals(Object o) { return o instanceof BProgramId && Arrays.equals(((BProgramId)o).b, b); }
  public int hashCode() { return Arrays.hashCode(b); }
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x & 0xff));
    return s.toString();
  }
  public BObject decodeFromString(String s)
  {
    byte[] x = new byte[8];
    for (int i = 0; i < 8 && 2 * i + 2 <= s.length(); i++) x[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return new BProgramId(x);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramId.class);

  private final byte[] b;
}

