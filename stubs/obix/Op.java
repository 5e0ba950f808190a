// Stand-in for the oBIX toolkit library (package obix), not served by a registry: the oBIX object model the client driver reads and writes.
package obix;

/** An operation: invoked by a POST of its "in" argument to its href. */
public class Op
  extends Obj
{
  public Op() { element = "op"; }

  public Contract getIn() { return in; }
  public void setIn(Contract c) { in = c; }
  public Contract getOut() { return out; }
  public void setOut(Contract c) { out = c; }

  Contract in, out;
}
