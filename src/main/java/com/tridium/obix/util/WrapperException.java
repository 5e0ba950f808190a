package com.tridium.obix.util;

/**
 * WrapperException carries a checked exception out of code that
 * cannot declare it; the encoder unwraps it before encoding the error.
 */
public class WrapperException
  extends RuntimeException
{

  public WrapperException(Throwable wrapped)
  {
    super(wrapped == null ? null : wrapped.toString(), wrapped);
    this.wrapped = wrapped;
  }

  /**
   * The exception that was wrapped.
   */
  public Throwable getWrapped() { return wrapped; }

  private final Throwable wrapped;
}
