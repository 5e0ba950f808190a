// Stand-in for the framework's security (javax.baja.security.MissingEncodingKeyException): a
// password cannot be encoded because the key to encode it with is missing.
package javax.baja.security;

public class MissingEncodingKeyException extends SecurityException
{
  public MissingEncodingKeyException() {}
  public MissingEncodingKeyException(String message) { super(message); }
}
