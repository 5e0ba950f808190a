// Stand-in for the framework's change transaction (javax.baja.sync.Transaction): groups changes of a
// component space into one sync buffer that is committed at once. The stand-in station applies each
// change of its own space as it is made (the transaction is then a plain context); a proxy space
// commits its buffer to its station.
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

public class Transaction
  extends SyncBuffer
  implements Context
{
  public Transaction() { this(null, null); }

  public Transaction(BComponentSpace space, Context base)
  {
    super(space, false);
    this.base = base;
  }

  /** Apply the transaction's changes. */
  public void commit()
  {
    try { commit(base); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e.toString(), e); }
  }

  public BFacets getFacets() { return base == null ? BFacets.NULL : base.getFacets(); }
  public Context getBase() { return base; }
  public javax.baja.user.BUser getUser() { return base == null ? null : base.getUser(); }

  public static Context start(BComponent c, Context cx) { return new Transaction(c.getComponentSpace(), cx); }
  public static void end(BComponent c, Context tx) { if (tx instanceof Transaction) ((Transaction)tx).commit(); }

  private final Context base;
}
