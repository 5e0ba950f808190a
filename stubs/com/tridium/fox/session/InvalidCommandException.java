// Stand-in for the framework's fox protocol (com.tridium.fox.session): a channel was sent a command
// it does not know.
package com.tridium.fox.session;

public class InvalidCommandException
  extends Exception
{
  public InvalidCommandException(String command) { super("Invalid command: " + command); }
}
