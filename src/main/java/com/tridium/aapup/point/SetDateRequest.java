/*
 * Wraps one date for a BPupProxyExt as a runnable, coalescable request; run passes the BAbsTime to
 * setDateAttribute and prints any exception. Equality, hash and coalesce key depend only on the
 * proxy extension. coalesce keeps the request passed in, so two requests for one extension
 * collapse into one carrying that request's date.
 */
package com.tridium.aapup.point;

import javax.baja.sys.BAbsTime;
import javax.baja.util.ICoalesceable;

public class SetDateRequest
  implements Runnable, ICoalesceable
{
  public SetDateRequest(BPupProxyExt px, BAbsTime v)
  {
    this.hashCode = px.hashCode();
    this.proxyExt = px;
    this.out  = v;
  }

  public void run()
  {
    try {
      if (proxyExt != null) {
        proxyExt.setDateAttribute(out);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public int hashCode() { return hashCode; }

  public boolean equals(Object object)
  {
    if (object instanceof SetDateRequest) {
      SetDateRequest o = (SetDateRequest)object;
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
    return "SetDateRequest (proxyExt=" + proxyExt + ", value=" + out +
      ")";
  }  

  private int hashCode;
  private BPupProxyExt proxyExt;
  private BAbsTime out;
}
