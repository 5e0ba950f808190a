// Stand-in for the framework's security contract (javax.baja.security.BIProtected): an object whose
// access is checked against a user's permissions.
package javax.baja.security;

import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

public interface BIProtected extends BIObject
{
  BPermissions getPermissions(Context cx);
}
