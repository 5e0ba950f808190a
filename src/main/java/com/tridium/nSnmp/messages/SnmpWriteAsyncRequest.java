/*
 * A queued write of one status value to one SNMP proxy extension. Requests compare equal when they
 * target the same proxy object, and the coalesce key is the request itself. As a result, pending
 * writes to one proxy can be merged, and coalesce keeps the newer request's value.
 */
package com.tridium.nSnmp.messages;

import com.tridium.nSnmp.point.BSnmpProxyExt;

import javax.baja.status.BStatusValue;
import javax.baja.util.ICoalesceable;

public class SnmpWriteAsyncRequest
        implements Runnable, ICoalesceable
{
    public SnmpWriteAsyncRequest(BSnmpProxyExt proxy, BStatusValue out)
    {
        // The hash is taken from the proxy, which keeps it consistent with equals: requests for
        // the same proxy share a hash code.
        hashCode = proxy.hashCode();
        this.proxyExt = proxy;
        this.out = out;
    }

    public void run()
    {
        // A null proxy makes run do nothing.
        if (proxyExt != null)  proxyExt.doWrite(out);
    }

    public int hashCode() { return hashCode; }

    public boolean equals(Object obj)
    {
        if (obj instanceof SnmpWriteAsyncRequest)
        {
            SnmpWriteAsyncRequest compare = (SnmpWriteAsyncRequest)obj;

            return (this.proxyExt == compare.proxyExt);
        }
        return false;
    }

    public String toString()
    {
        return "SnmpWriteAsyncRequest (proxyExt="+proxyExt+", writeValue="+out+")";
    }

    public Object getCoalesceKey() { return this; }
    
    /**
     * The newer request replaces the older one, so only the latest value for a proxy is written.
     */
    public ICoalesceable coalesce(ICoalesceable newer)
    {
        return newer;
    }

    
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    protected int hashCode;
    protected BSnmpProxyExt proxyExt;
    protected BStatusValue out;
}
