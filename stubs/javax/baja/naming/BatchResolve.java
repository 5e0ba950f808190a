// Stand-in for the framework's batch resolve (javax.baja.naming.BatchResolve): resolves a list of ords
// against one base.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

public class BatchResolve
{
  public BatchResolve(BOrd[] ords) { this.ords = ords.clone(); }

  public BatchResolve resolve(BObject base)
  {
    this.base = base;
    targets = new BObject[ords.length];
    resolved = new OrdTarget[ords.length];
    for (int i = 0; i < ords.length; ++i) { resolved[i] = ords[i].resolve(base); targets[i] = resolved[i].get(); }
    return this;
  }

  public BatchResolve resolve(BObject base, javax.baja.sys.Context cx) { return resolve(base); }

  /** The target the ord at the index resolved to. */
  public OrdTarget getTarget(int index) { return ords[index].resolve(base); }

  public BObject[] getTargetObjects() { return targets.clone(); }
  /** The count of ords, and the object the one at the index resolved to. */
  public int size() { return ords.length; }
  public BObject get(int index) { return targets[index]; }

  /** The targets of the ords (after a full resolve). */
  public OrdTarget[] getTargets() { return resolved.clone(); }

  /** Whether the ord at the index was resolved (a failed resolve stops at the first failure). */
  public boolean isResolved(int index) { return resolved[index] != null; }

  public BComponent[] getTargetComponents()
  {
    BComponent[] r = new BComponent[targets.length];
    for (int i = 0; i < r.length; ++i) r[i] = (BComponent)targets[i];
    return r;
  }

  private final BOrd[] ords;
  private BObject base;
  private BObject[] targets = new BObject[0];
  private OrdTarget[] resolved = new OrdTarget[0];
}
