// Stand-in for the oBIX toolkit library (package obix.net), not served by a registry: the HTTP session of an oBIX client.
package obix.net;

import obix.Err;

/** A server answered an error object. */
public class ErrException
  extends Exception
{
  public ErrException(Err err) { super(err.getDisplay() != null ? err.getDisplay() : "obix:err"); this.err = err; }

  public final Err err;
}
