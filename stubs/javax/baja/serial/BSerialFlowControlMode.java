// Stand-in for the serial API's flow-control mode (javax.baja.serial.BSerialFlowControlMode): a
// simple holding four bits, 1 = RTS/CTS on input, 2 = RTS/CTS on output, 4 = XON/XOFF on input,
// 8 = XON/XOFF on output.
package javax.baja.serial;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSerialFlowControlMode
  extends BSimple
{
  public static final int RTS_CTS_ON_INPUT = 1;
  public static final int RTS_CTS_ON_OUTPUT = 2;
  public static final int XON_XOFF_ON_INPUT = 4;
  public static final int XON_XOFF_ON_OUTPUT = 8;

  public static BSerialFlowControlMode make(int bits)
  {
    return bits == 0 ? none : new BSerialFlowControlMode(bits & 0x0f);
  }

  private BSerialFlowControlMode(int bits) { this.bits = bits; }

  public int getBits() { return bits; }
  public boolean isRtsCtsOnInput() { return (bits & RTS_CTS_ON_INPUT) != 0; }
  public boolean isRtsCtsOnOutput() { return (bits & RTS_CTS_ON_OUTPUT) != 0; }
  public boolean isXonXoffOnInput() { return (bits & XON_XOFF_ON_INPUT) != 0; }
  public boolean isXonXoffOnOutput() { return (bits & XON_XOFF_ON_OUTPUT) != 0; }

  public String encodeToString() { return Integer.toString(bits); }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try { return make(Integer.parseInt(s.trim())); }
    catch (NumberFormatException e) { throw new IOException("Invalid flow control mode: " + s); }
  }

  public String toString(Context cx)
  {
    if (bits == 0) return "none";
    StringBuilder s = new StringBuilder();
    if (isRtsCtsOnInput()) s.append("rtsCtsOnInput");
    if (isRtsCtsOnOutput()) s.append(s.length() > 0 ? "," : "").append("rtsCtsOnOutput");
    if (isXonXoffOnInput()) s.append(s.length() > 0 ? "," : "").append("xonXoffOnInput");
    if (isXonXoffOnOutput()) s.append(s.length() > 0 ? "," : "").append("xonXoffOnOutput");
    return s.toString();
  }

  public static final BSerialFlowControlMode none = new BSerialFlowControlMode(0);
  public static final BSerialFlowControlMode DEFAULT = none;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialFlowControlMode.class);

  private final int bits;
}
