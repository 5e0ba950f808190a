// Stand-in for the framework's sessions (com.tridium.session): a signed-in session of the station,
// known to the session manager by its super id.
package com.tridium.session;

public interface NiagaraSession
{
  String getSuperId();
}
