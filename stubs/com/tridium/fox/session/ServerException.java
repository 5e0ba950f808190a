// Stand-in for the framework's fox protocol (com.tridium.fox.session): the station at the other
// side of a fox session failed to carry out a request.
package com.tridium.fox.session;

public class ServerException
  extends RuntimeException
{
  public ServerException(String message) { super(message); }
  public ServerException(String message, Throwable cause) { super(message, cause); }
}
