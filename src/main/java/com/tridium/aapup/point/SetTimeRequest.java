/*
 * Wraps one time of day for a BPupProxyExt as a runnable, coalescable request; run passes the
 * BTime to setTimeAttribute and prints any exception. Equality, hash and coalesce key depend only
 * on the proxy extension. coalesce keeps the request passed in, so two requests for one extension
 * collapse into one carrying that request's time.
 */
package com.tridium.aapup.point;

import javax.baja.sys.BTime;
import javax.baja.util.ICoalesceable;

public class SetTimeRequest
  implements Runnable, ICoalesceable
{
  public SetTimeRequest(BPupProxyExt px, BTime v)
  {
    this.hashCode = px.hashCode();
    this.proxyExt = px;
    this.out  = v;
  }

  public void run()
  {
    try {
      if (proxyExt != null) {
        proxyExt.setTimeAttribute(out);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int hashCode() { return hashCode; }

  public boolean equals(Object object)
  {
    if (object instanceof SetTimeRequest) {
      SetTimeRequest o = (SetTimeRequest)object;
      return proxyExt == o.proxyExt;
    }
    return false;
  }

  public Object getCoalesceKey()
  {
    return this;
  }

  public ICoalesceable coalesce(ICoalesceable c)
  {
    return c;
  }

  public String toString()
  {
    return "SetTimeRequest (proxyExt=" + proxyExt + ", value=" + out +
      ")";
  }  

  private int hashCode;
  private BPupProxyExt proxyExt;
  private BTime out;
}
