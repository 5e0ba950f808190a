// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

/** An error object answered by a server. */
public class Err
  extends Obj
{
  public Err() { element = "err"; }
  public Err(String display) { this(); setDisplay(display); }
}
