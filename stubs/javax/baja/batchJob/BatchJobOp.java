// Stand-in for the batch job module's job operation (javax.baja.batchJob): the state of one run
// of a batch job; it is the context the job runs in, made on the context it was submitted with.
package javax.baja.batchJob;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

public class BatchJobOp implements Context
{
  public BatchJobOp(Context cx) { this.cx = cx; }

  public BFacets getFacets() { return cx == null ? BFacets.NULL : cx.getFacets(); }
  public Context getBase() { return cx; }
  public String getLanguage() { return cx == null ? "en" : cx.getLanguage(); }
  /** The user who submitted the job, or null. */
  public BUser getUser() { return cx == null ? null : cx.getUser(); }

  /** Values the steps keep for the run. */
  public Object getAttribute(String name) { return attrs.get(name); }
  public void setAttribute(String name, Object value) { attrs.put(name, value); }
  public void removeAttribute(String name) { attrs.remove(name); }

  private final Context cx;
  private final java.util.Map<String, Object> attrs = new java.util.concurrent.ConcurrentHashMap<>();
}
