// Stand-in for the framework's change transaction (javax.baja.sync.Transaction): groups changes of a
// component space; the stand-in applies each change at once, so the transaction is a plain context.
package javax.baja.sync;

import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public class Transaction extends BasicContext
{
  public Transaction() {}

  /** Apply the transaction's changes; here they are applied as they are made. */
  public void commit() {}

  public static Context start(BComponent c, Context cx) { return new Transaction(); }
  public static void end(BComponent c, Context tx) {}
}
