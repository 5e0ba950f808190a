// Stand-in for the oBIX toolkit library (package obix.net), not served by a registry: the HTTP session of an oBIX client.
package obix.net;

import obix.Contract;
import obix.Err;
import obix.List;
import obix.Obj;
import obix.Uri;

/** A batch of reads, writes and invocations sent in one request to the server's batch op. */
public class BatchIn
{
  BatchIn(ObixSession session, Uri op)
  {
    this.session = session;
    this.op = op;
    in.setIs(new Contract("obix:BatchIn"));
  }

  /** Add a request to the batch; an item the batch cannot take is an ErrException. */
  public void read(Uri uri) throws ErrException { add("obix:Read", uri, null); }

  public void write(Obj obj) throws ErrException { add("obix:Write", obj.getNormalizedHref(), obj); }

  public void invoke(Uri uri, Obj arg) throws ErrException { add("obix:Invoke", uri, arg); }

  private void add(String contract, Uri uri, Obj arg) throws ErrException
  {
    if (uri == null) throw new ErrException(new Err("no href for " + contract));
    Uri item = new Uri(uri.get());
    item.setIs(new Contract(contract));
    if (arg != null) item.add("in", arg);
    in.add(item);
  }

  /** Send the batch; the answer lists one result a request, in order. */
  public List commit() throws Exception
  {
    Obj res = session.invoke(op, in);
    if (res.isErr()) throw new ErrException((Err)res);
    if (res instanceof List) return (List)res;
    List l = new List();
    for (Obj k : res.list()) l.add(k);
    return l;
  }

  public void dump() { in.dump(); }

  private final ObixSession session;
  private final Uri op;
  private final List in = new List();
}
