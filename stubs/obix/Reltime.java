// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

import java.time.Duration;

/** A relative time in millis, encoded as an xs:duration. */
public class Reltime
  extends Val
{
  public Reltime() { element = "reltime"; }
  public Reltime(long millis) { this(); this.millis = millis; }
  public Reltime(String name, long millis) { this(millis); setName(name); }

  public long get() { return millis; }
  public void set(long millis) { this.millis = millis; }

  public String encodeVal() { return Duration.ofMillis(millis).toString(); }
  public void decodeVal(String s) throws Exception { millis = Duration.parse(s.trim()).toMillis(); }

  long millis;
}
