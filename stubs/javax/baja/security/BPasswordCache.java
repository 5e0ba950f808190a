// Stand-in for the station's security framework (javax.baja.security): an authenticator that holds a
// password (also the cached password of a user whose scheme checks passwords elsewhere).
package javax.baja.security;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPasswordCache
  extends BAbstractAuthenticator
{
  public BPasswordCache() {}
  public BPasswordCache(BPassword password) { setPassword(password); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public boolean validate(String candidate) { return getPassword().validate(candidate); }

  /** The station's hash of the password (PBKDF2), made once for each password value. */
  public BAbstractPasswordEncoder getPasswordEncoder()
  {
    BPassword p = getPassword();
    if (encoder == null || encoded != p)
    {
      BPbkdf2HmacSha256PasswordEncoder e = new BPbkdf2HmacSha256PasswordEncoder();
      try { e.encode(p.getValue()); } catch (Exception x) { throw new javax.baja.sys.BajaRuntimeException(x); }
      encoder = e;
      encoded = p;
    }
    return encoder;
  }
  private BAbstractPasswordEncoder encoder;
  private BPassword encoded;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordCache.class);
}
