// Stand-in for the framework's fox protocol (com.tridium.fox.session.FoxAuthenticationException): the
// other station refused the session's credentials.
package com.tridium.fox.session;

public class FoxAuthenticationException
  extends java.io.IOException
{
  public FoxAuthenticationException(String message) { super(message); }

  /** The refused session and the other station's refusal message. */
  public FoxAuthenticationException(String message, FoxSession session, com.tridium.fox.message.FoxMessage data)
  {
    super(message);
    this.session = session;
    this.data = data;
  }

  /** The refused session, the authentication scheme it used and the other station's message. */
  public FoxAuthenticationException(String message, String scheme, com.tridium.fox.message.FoxMessage data, FoxSession session)
  {
    this(message, session, data);
    this.scheme = scheme;
  }

  public String scheme;
  public FoxSession session;
  public com.tridium.fox.message.FoxMessage data;
}
