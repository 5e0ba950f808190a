// Stand-in for the basic driver framework's pollable (com.tridium.basicdriver.util): a proxy that
// the network's poll scheduler polls while it is subscribed.
package com.tridium.basicdriver.util;

import javax.baja.driver.util.BIPollable;

public interface BIBasicPollable
  extends BIPollable
{
  void poll();
}
