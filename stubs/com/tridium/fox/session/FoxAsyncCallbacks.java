// Stand-in for the framework's fox protocol (com.tridium.fox.session): told when a message handed
// to a circuit without waiting (FoxCircuit.write) has been sent.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

public interface FoxAsyncCallbacks
{
  void asyncMessageSent(FoxSession session, FoxMessage message);
}
