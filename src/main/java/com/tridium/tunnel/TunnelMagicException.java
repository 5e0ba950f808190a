package com.tridium.tunnel;

/*
 *  TunnelMagicException.java - raised when magic doesn't match.
 *
 */
public class TunnelMagicException extends TunnelException
{

  public TunnelMagicException()
  { 
    // No message type is given, so -1 is passed to the base class.
    super(-1);
  }
  
}
