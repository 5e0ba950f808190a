/*
 * Wraps one override value for a BPupProxyExt as a runnable, coalescable request. Running it
 * converts the value into a status value of the matching kind, flagged overridden, and passes that
 * to updateOutput. Equality, hash and coalesce key depend only on the proxy extension, so two
 * requests for the same extension count as duplicates.
 */
package com.tridium.aapup.point;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BValue;
import javax.baja.util.ICoalesceable;

public class CvOverrideRequest
  implements Runnable, ICoalesceable
{
  public CvOverrideRequest(BPupProxyExt px, BValue v)
  {
    // The hash is cached from px, so px must be non-null; it matches equals, which compares
    // extensions by identity.
    this.hashCode = px.hashCode();
    this.proxyExt = px;
    this.out  = v;
  }

  public void run()
  {
    try {
      if (proxyExt != null) {
        // Checks run in this order, so a value implementing several interfaces takes the first
        // match; any other value becomes a string through toString(null).
        if ( out instanceof BIBoolean ) 
          proxyExt.updateOutput( new BStatusBoolean( ((BIBoolean)out).getBoolean(), BStatus.overridden) );
        else if ( out instanceof BINumeric ) 
          proxyExt.updateOutput( new BStatusNumeric( ((BINumeric)(out)).getNumeric(),  BStatus.overridden) );
        else if ( out instanceof BIEnum) 
          proxyExt.updateOutput( new BStatusEnum( ((BIEnum)out).getEnum(),  BStatus.overridden) );
        else // string proxy
          proxyExt.updateOutput( new BStatusString( out.toString( null ),  BStatus.overridden) );
      }
    }
    catch (Exception e) {
      // Failures are only printed, never rethrown, so run does not throw.
      e.printStackTrace();
    }
  }

  public int hashCode() { return hashCode; }

  public boolean equals(Object object)
  {
    if (object instanceof CvOverrideRequest) {
      CvOverrideRequest o = (CvOverrideRequest)object;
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
    // Returns the request passed in, so its value replaces this one's.
    return c;
  }

  public String toString()
  {
    return "SetpointRequest (proxyExt=" + proxyExt + ", value=" + out +
      ")";
  }  

  private int hashCode;
  private BPupProxyExt proxyExt;
  private BValue out;
}
