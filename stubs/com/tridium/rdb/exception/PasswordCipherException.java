// Stand-in for the relational database module's exceptions (com.tridium.rdb.exception): a password
// that cannot be encrypted or decrypted, with an error code.
package com.tridium.rdb.exception;

import javax.baja.sys.BajaRuntimeException;

public class PasswordCipherException extends BajaRuntimeException
{
  public PasswordCipherException(String msg) { this(msg, null, null); }

  public PasswordCipherException(String msg, Throwable cause, String errorCode)
  {
    super(msg, cause);
    this.errorCode = errorCode;
  }

  public String getErrorCode() { return errorCode; }

  private final String errorCode;
}
