// Stand-in for the developer driver toolkit's link message factory (com.tridium.ndriver.comm): hands
// out empty link messages (from a small pool of released ones) for the link layer to fill.
package com.tridium.ndriver.comm;

import java.util.ArrayDeque;

public abstract class NLinkMessageFactory
{
  public NLinkMessageFactory(int maxLen) { this.maxLen = maxLen; }

  /** Makes a new link message of the driver's kind. */
  protected abstract LinkMessage createLinkMessage();

  public int getMaxLength() { return maxLen; }

  public LinkMessage getLinkMessage()
  {
    LinkMessage lm;
    synchronized (pool) { lm = pool.poll(); }
    if (lm == null) lm = createLinkMessage();
    lm.reset();
    return lm;
  }

  public void releaseLinkMessage(LinkMessage lm)
  {
    if (lm == null) return;
    synchronized (pool) { if (pool.size() < 8) pool.add(lm); }
  }

  private final int maxLen;
  private final ArrayDeque<LinkMessage> pool = new ArrayDeque<>();
}
