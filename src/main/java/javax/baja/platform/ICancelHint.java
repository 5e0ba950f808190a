package javax.baja.platform;

/**
 * ICancelHint is asked by a long platform operation whether its caller
 * wants it to stop early.
 */
public interface ICancelHint
{
  /**
   * True once the caller asks to stop.
   */
  boolean isCanceled();

  /**
   * Thrown by an operation that stops because its cancel hint said so.
   */
  class CanceledException
    extends RuntimeException
  {
    public CanceledException()
    {
      super("Canceled");
    }

    public CanceledException(String message)
    {
      super(message);
    }
  }
}
