/*
 * Answers JAAS callbacks on the server side of a Fox Kerberos login by driving the credential
 * exchange with the connecting client. For each KerberosCallback, handle first sends a kInfo
 * tuning message with the server, realm and KDC, which the client handler reads to build its
 * service principal. It then runs AcquireCredentialsAction as the callback's subject to accept the
 * client's tokens, and stores the resulting credentials on the callback.
 */
package com.tridium.ldap.v3;

import com.tridium.fox.message.FoxMessage;
import com.tridium.ldap.BLdapConfig;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.fox.authn.BFoxCallbackHandler;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Fox CallbackHandler for Kerberos. 
 *
 */
@NiagaraType(
  agent = @AgentOn(types = "ldap:KerberosAuthenticationScheme")
)
public class BFoxKerberosCallbackHandler
  extends BFoxCallbackHandler
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxKerberosCallbackHandler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // Overrides
  ///////////////////////////////////////////////////////////////

  /**
   * Handles the server callbacks.
   */
  @SuppressWarnings("unchecked")
  public void handle(final Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {
    // Callbacks are handled in array order, so an unsupported callback aborts the loop after
    // earlier ones have already run their full exchange.
    for (final Callback callback : callbacks)
    {
      if (callback instanceof KerberosCallback)
      {
        final KerberosCallback kCallback = (KerberosCallback)callback;

        try
        {
          FoxMessage kInfo = new FoxMessage();
          kInfo.add("server", ((KerberosCallback)callback).getServer());
          kInfo.add("realm", ((KerberosCallback)callback).getRealm());
          kInfo.add("kdc", ((KerberosCallback)callback).getKdc());

          // kInfo must go out before the token exchange, because the client reads it first and
          // only then starts sending clientToken messages.
          session.setState("client.tune sendKInfo");
          session.sendTuning("kInfo", kInfo);

          // doPrivileged plus Subject.doAs makes the GSS accept run with the callback subject's
          // credentials. If the client disconnects mid-exchange, the action returns null, so the
          // callback then receives null credentials rather than an error.
          BKerberosCredentials cred = (BKerberosCredentials)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
          {
            public Object run() throws Exception
            {
              return Subject.doAs(kCallback.getSubject(), new AcquireCredentialsAction(session));
            }
          });
          ((KerberosCallback)callback).setCredentials(cred);
        }
        catch (Exception e)
        {
          // Any failure, whether from GSS or Fox, is logged with its cause and surfaced only as an
          // IOException carrying the lexicon message.
          String msg = lex.getText("ldap.error.couldNotGetCreds");
          BLdapConfig.logException(msg, e, Level.SEVERE);
          throw new IOException(msg);
        }
      }
      else
      {
        throw new UnsupportedCallbackException(callback, lex.getText("ldap.error.callbackUnsupported", new Object[]{callback.getClass()}));
      }
    }
  }

  /**
   * For a Kerberos authentication, the username is found in the Kerberos
   * credentials.
   */
  public String getUsername()
  {
    return username;
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  String username = null;
  protected final static Lexicon lex = Lexicon.make("ldap");
}
