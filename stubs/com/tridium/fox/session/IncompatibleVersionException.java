// Stand-in for the framework's fox protocol (com.tridium.fox.session): the station on the other side
// runs a version that cannot take the request.
package com.tridium.fox.session;

public class IncompatibleVersionException
  extends Exception
{
  public IncompatibleVersionException(String msg) { super(msg); }
}
