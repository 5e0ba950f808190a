// Stand-in for the framework naming (javax.baja.naming): what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public class OrdTarget
{
  OrdTarget(BOrd ord, BObject object) { this.ord = ord; this.object = object; }

  public BOrd getOrd() { return ord; }

  /** The ord without a trailing view query. */
  public BOrd getOrdWithoutViewQuery()
  {
    OrdQuery[] q = ord.parse();
    int n = q.length > 0 && q[q.length - 1].getScheme().equals("view") ? q.length - 1 : q.length;
    return BOrd.make(q, 0, n);
  }
  public BObject get() { return object; }
  public BComponent getComponent() { return object instanceof BComponent ? (BComponent)object : null; }

  private final BOrd ord;
  private final BObject object;
}
