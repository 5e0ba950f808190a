/*
 * A callback handler that acts on no callback. The loopback session passes it to the
 * authentication service when it authenticates.
 */
package com.tridium.workbench.web.browser;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/*internal class*/
final class LoopbackCallbackHandler
  implements CallbackHandler
{
  @Override
  public void handle(final Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {
    // This block intentionally blank
  }
}
