/*
 * Runnable that passes a status value to a writable proxy extension's writeData. Equality and the
 * cached hash depend only on the identity of the proxy extension. getCoalesceKey returns the
 * request itself, so requests for the same proxy share a key. coalesce keeps the newer request, so
 * only the latest value is written.
 */
package com.tridium.nrio.messages;

import com.tridium.nrio.BIWritable;

import javax.baja.status.BStatusValue;
import javax.baja.util.ICoalesceable;

public class NrioWriteAsyncRequest implements Runnable, ICoalesceable
{

  private int hashCode;
  private BIWritable proxyExt;
  private BStatusValue out;

  public NrioWriteAsyncRequest(BIWritable proxyExt, BStatusValue out)
  {
    // The hash is taken once here, which means a null proxyExt fails at construction.
    hashCode = proxyExt.hashCode();
    this.proxyExt = proxyExt;
    this.out = out;
  }

  public void run()
  {
    if(proxyExt != null)
    {
      proxyExt.writeData(out);
    }
  }

  public int hashCode()
  {
    return hashCode;
  }

  public boolean equals(Object object)
  {
    if(object instanceof NrioWriteAsyncRequest)
    {
      NrioWriteAsyncRequest o = (NrioWriteAsyncRequest)object;
      return this.proxyExt == o.proxyExt;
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
    return "NrioWriteAsyncRequest (proxyExt=" + proxyExt + ", writeValue=" + out + ")";
  }
}
