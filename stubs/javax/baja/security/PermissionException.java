// Stand-in for the station's security framework (javax.baja.security): thrown when a user lacks
// the permission an operation needs.
package javax.baja.security;

public class PermissionException
  extends SecurityException
{
  public PermissionException() { super(); }
  public PermissionException(String msg) { super(msg); }
}
