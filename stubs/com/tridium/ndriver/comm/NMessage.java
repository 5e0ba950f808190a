// Stand-in for the developer driver toolkit's message (com.tridium.ndriver.comm): one request,
// response or unsolicited message of a driver's protocol, with its peer address, tag (to match a
// response to its request), response timeout and retry count.
package com.tridium.ndriver.comm;

import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.ndriver.datatypes.BAddress;

public abstract class NMessage
{
  public BAddress getAddress() { return address; }
  public void setAddress(BAddress address) { this.address = address; }

  /** What ties a response to its request; null when the protocol has none. */
  public Object getTag() { return null; }

  /** True for a message that answers a request. */
  public boolean isResponse() { return false; }

  public boolean isFragmentable() { return false; }

  public int getResponseTimeOut() { return responseTimeOut; }
  public void setResponseTimeOut(int millis) { responseTimeOut = millis; }

  public int getRetryCount() { return retryCount; }
  public void setRetryCount(int count) { retryCount = count; }

  /** Writes the message; true if sending it should be skipped. */
  public boolean toOutputStream(OutputStream out) throws Exception { return false; }

  public void fromInputStream(InputStream in) throws Exception {}

  public String toTraceString() { return toString(); }

  private BAddress address;
  private int responseTimeOut = 2500;
  private int retryCount = 1;
}
