// Stand-in for the framework's security (javax.baja.security): something that tells whether a clear
// text matches a kept password.
package javax.baja.security;

public interface BIPasswordValidator
  extends javax.baja.sys.BInterface
{
  boolean validate(String candidate);
}
