// Stand-in for the station's security framework (javax.baja.security): an authenticator that holds a
// password.
package javax.baja.security;

public interface BPasswordCache
{
  boolean validate(String password);

  void setPassword(BPassword password);
}
