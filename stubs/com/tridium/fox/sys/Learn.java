// Stand-in for the framework's fox protocol (com.tridium.fox.sys): discovery of the stations on the
// network by a fox multicast roll call. No network is used here: no other station answers.
package com.tridium.fox.sys;

import com.tridium.fox.session.MulticastServer;

public class Learn
{
  public static BLearnStation[] learn(MulticastServer server, long timeout, MulticastServer.RollcallCallback callback)
  {
    callback.completed(100);
    return new BLearnStation[0];
  }
}
