package com.tridium.obix.util;

/**
 * BadUriErr is thrown when a request's uri does not name
 * an object of the server; it is encoded as obix:BadUriErr.
 */
public class BadUriErr
  extends RuntimeException
{

  public BadUriErr() { super(); }

  public BadUriErr(String msg) { super(msg); }

}
