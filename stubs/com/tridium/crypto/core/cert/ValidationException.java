// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): a certificate chain that
// does not validate.
package com.tridium.crypto.core.cert;

public class ValidationException
  extends Exception
{
  public ValidationException(String msg) { super(msg); }
  public ValidationException(String msg, Throwable cause) { super(msg, cause); }
}
