package com.tridium.kitIo;

/**
 * An Exception subclass specifically for Kit IO related things.
 */
public class KitIoException extends Exception
{
  /**
   * Constructor
   */
  public KitIoException()
  {
    // Message stays null, so getMessage returns null.
    super();
  }
  
  /**
   * Constructor
   */
  public KitIoException(String message)
  {
    // The message may be null.
    super(message);
  }
}
