// Stand-in for the basic driver framework's queued write (com.tridium.basicdriver.util): a proxy's
// write of one value, run on the network's write queue; a later write of the same proxy still
// queued replaces it.
package com.tridium.basicdriver.util;

import com.tridium.basicdriver.point.BBasicProxyExt;

import javax.baja.status.BStatusValue;
import javax.baja.util.ICoalesceable;

public class BasicWriteAsyncRequest implements Runnable, ICoalesceable
{
  public BasicWriteAsyncRequest(BBasicProxyExt proxy, BStatusValue value)
  {
    this.proxy = proxy;
    this.value = value;
  }

  public void run() { proxy.doWrite(value); }

  public Object getCoalesceKey() { return proxy; }

  public ICoalesceable coalesce(ICoalesceable c) { return c; }

  private final BBasicProxyExt proxy;
  private final BStatusValue value;
}
