// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

/** The status attribute of an object. */
public final class Status
{
  public static final Status ok = new Status("ok");
  public static final Status disabled = new Status("disabled");
  public static final Status fault = new Status("fault");
  public static final Status down = new Status("down");
  public static final Status unackedAlarm = new Status("unackedAlarm");
  public static final Status alarm = new Status("alarm");
  public static final Status unacked = new Status("unacked");
  public static final Status overridden = new Status("overridden");

  private static final Status[] all = { ok, disabled, fault, down, unackedAlarm, alarm, unacked, overridden };

  private Status(String name) { this.name = name; }

  /** The status of the name; ok for an unknown one. */
  public static Status parse(String s)
  {
    for (Status x : all) if (x.name.equals(s)) return x;
    return ok;
  }

  public String toString() { return name; }

  private final String name;
}
