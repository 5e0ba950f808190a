// Stand-in for the framework naming (javax.baja.naming.OrdQueryList): the queries of an ord, in order,
// while it is normalized; the queries before the session index belong to the session part.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdQueryList
{
  public OrdQueryList(OrdQuery... queries) { list.addAll(Arrays.asList(queries)); }

  public int size() { return list.size(); }
  public OrdQuery get(int i) { return list.get(i); }
  public OrdQuery[] toArray() { return list.toArray(new OrdQuery[0]); }
  public void remove(int index) { list.remove(index); }

  /** True if both indexes are in the list and their queries have the same scheme. */
  public boolean isSameScheme(int a, int b)
  {
    return a >= 0 && b >= 0 && a < list.size() && b < list.size() && list.get(a).getScheme().equals(list.get(b).getScheme());
  }

  /** Replace the queries at index and index+1 with the one query. */
  public void merge(int index, OrdQuery q)
  {
    list.set(index, q);
    if (index + 1 < list.size()) list.remove(index + 1);
  }

  /** Everything before index belongs to the session (host) part of the ord. */
  public void shiftToSession(int index) { sessionIndex = Math.max(sessionIndex, index); }
  public int getSessionIndex() { return sessionIndex; }
  /** Everything before index belongs to the host part of the ord. */
  public void shiftToHost(int index) { hostIndex = Math.max(hostIndex, index); }
  public int getHostIndex() { return hostIndex; }

  private final List<OrdQuery> list = new ArrayList<>();
  private int sessionIndex;
  private int hostIndex;
}
