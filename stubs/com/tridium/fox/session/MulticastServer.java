// Stand-in for the framework's fox protocol (com.tridium.fox.session): the fox multicast server
// that stations answer roll calls on. No multicast goes out here: the stand-in knows the stations
// of this process only.
package com.tridium.fox.session;

public class MulticastServer
{
  /** Told how far a roll call has got, in percent. */
  public interface RollcallCallback
  {
    void completed(int percentage);
  }
}
