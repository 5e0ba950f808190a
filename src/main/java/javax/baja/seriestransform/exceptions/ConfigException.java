package javax.baja.seriestransform.exceptions;

/**
 * A config exception is thrown when a node's configuration or schema does not fit its sources;
 * its message is shown to the user as the node's fault cause.
 */
public class ConfigException
  extends TransformException
{
  public ConfigException(String msg) { super(msg); }
}
