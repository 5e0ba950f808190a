// Stand-in for the station's security framework (javax.baja.security): credentials that name a user.
package javax.baja.security;

public interface BIUserCredentials
  extends BICredentials
{
  String getUsername();
}
