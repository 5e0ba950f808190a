// Stand-in for the fox protocol's Kerberos support (com.tridium.fox.kerberos): answers a Kerberos login
// module's name and password callbacks with the principal and password given.
package com.tridium.fox.kerberos;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class KerberosCallbackHandler
  implements CallbackHandler
{
  public KerberosCallbackHandler(String principal, String password)
  {
    this.principal = principal;
    this.password = password;
  }

  public void handle(Callback[] callbacks) throws UnsupportedCallbackException
  {
    for (Callback cb : callbacks)
    {
      if (cb instanceof NameCallback) ((NameCallback)cb).setName(principal);
      else if (cb instanceof PasswordCallback) ((PasswordCallback)cb).setPassword(password == null ? null : password.toCharArray());
      else throw new UnsupportedCallbackException(cb);
    }
  }

  private final String principal;
  private final String password;
}
