package javax.baja.seriestransform.exceptions;

/**
 * A source exception is thrown when one of the source tables cannot be resolved.
 */
public class SourceException
  extends TransformException
{
  /**
   * Keeps both the message and the underlying failure for the source that could not be resolved.
   */
  public SourceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public SourceException(Throwable cause)
  {
    super(cause);
  }

  public SourceException(String msg)
  {
    super(msg);
  }

  public SourceException() { super(); }
}
