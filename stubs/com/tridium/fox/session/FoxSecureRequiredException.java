// Stand-in for the framework's fox protocol (com.tridium.fox.session): a login refused because the
// scheme asks for a secure (foxs) session and the session is plain.
package com.tridium.fox.session;

public class FoxSecureRequiredException
  extends FoxAuthenticationException
{
  public FoxSecureRequiredException(FoxSession session)
  {
    super("a secure (foxs) connection is required", session, null);
  }
}
