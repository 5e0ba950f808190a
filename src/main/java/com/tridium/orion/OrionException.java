/*
 * Unchecked Orion error; when both a message and a cause are given, the cause's message is
 * appended after " CAUSE: ".
 */
package com.tridium.orion;

import javax.baja.sys.BajaRuntimeException;

public class OrionException
  extends BajaRuntimeException
{
  public OrionException(String msg, Throwable t)
  {
    super(msg+" CAUSE: "+t.getMessage(), t);
  }

  public OrionException(Throwable t)
  {
    super(t.getMessage(), t);
  }

  public OrionException(String msg)
  {
    super(msg);
  }

  public OrionException()
  {
  }
}
