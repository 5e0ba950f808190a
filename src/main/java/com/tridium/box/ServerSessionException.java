/*
 * Checked exception carrying only a message, built through a package-private constructor.
 */
package com.tridium.box;

public class ServerSessionException extends Exception
{
  ServerSessionException(String msg)
  {
    super(msg);
  }
}
