// Stand-in for the framework core (javax.baja.sys.BFlags): the slot flags as a value type; the flag
// bits are those of Flags.
package javax.baja.sys;

public final class BFlags
{
  private BFlags() {}

  public static final int READONLY = Flags.READONLY;
  public static final int TRANSIENT = Flags.TRANSIENT;
  public static final int HIDDEN = Flags.HIDDEN;
  public static final int SUMMARY = Flags.SUMMARY;
  public static final int OPERATOR = Flags.OPERATOR;
}
