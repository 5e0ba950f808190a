// Stand-in for the oBIX toolkit library (package obix.net), not served by a registry: the HTTP session of an oBIX client.
package obix.net;

import obix.Obj;

/** Told of each changed object of a watch, and when the watch closes. */
public interface WatchListener
{
  public void changed(Obj obj);
  public void closed(SessionWatch watch);
}
