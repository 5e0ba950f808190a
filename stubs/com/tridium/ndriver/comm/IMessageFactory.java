// Stand-in for the developer driver toolkit's message factory (com.tridium.ndriver.comm): turns a
// received frame into a driver message (null to drop it).
package com.tridium.ndriver.comm;

public interface IMessageFactory
{
  NMessage makeMessage(LinkMessage lm) throws Exception;
}
