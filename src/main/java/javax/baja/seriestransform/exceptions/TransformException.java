package javax.baja.seriestransform.exceptions;

/**
 * Base of the checked exceptions thrown while a transform graph is checked or resolved.
 */
public class TransformException
  extends Exception
{
  public TransformException(String msg, Throwable cause) { super(msg, cause); }

  public TransformException(Throwable cause) { super(cause); }

  public TransformException(String msg) { super(msg); }

  public TransformException() { super(); }
}
