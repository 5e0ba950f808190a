package com.tridium.ldap.v3;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.logging.Logger;

import javax.baja.security.BUsernameCredential;
import javax.baja.util.Lexicon;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * AcquireHttpCredentialsAction is responsible for converting the SPNEGO token sent by an HTTP client
 * into a username credential. A single token is sent since the client is acting on its own behalf
 * rather than delegating its own credentials.
 *
 */
public class AcquireHttpCredentialsAction implements PrivilegedExceptionAction<Object>
{
  public AcquireHttpCredentialsAction(String b64Token)
  {
    this.b64Token = b64Token;
  }

  /**
   * This method converts the SPNEGO token into a username credential to be returned to the client.
   */
  @Override
  public Object run() throws Exception
  {
    logger.fine(lex.getText("ldap.kerberos.acquireHttpCreds"));

    // Allows GSS to get the acceptor credentials from the login configuration rather than only
    // from the current Subject; the setting is JVM wide.
    System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");

    GSSManager manager = GSSManager.getInstance();

    // Pass a null credential to createContext() to get a
    // default credential. This call returns without failure.
    GSSContext context = manager.createContext((GSSCredential)null);
    try
    {

    // A malformed Base64 token makes the decoder throw IllegalArgumentException, which propagates
    // to the caller.
    byte[] token = Base64.getDecoder().decode(b64Token);

    context.acceptSecContext(token, 0, token.length);
    // Only a single token is accepted here, so a mechanism that needs more round trips ends as a
    // failure.
    if (!context.isEstablished())
    {
      throw new Exception(lex.getText("ldap.error.couldNotAcquireHttpCreds"));
    }

    logger.fine(lex.getText("ldap.kerberos.acquiredHttpCreds"));

    // Get the client username within the realm
    String username = context.getSrcName().toString();
    if (username.contains("@"))
    {
      username = username.substring(0, username.indexOf("@"));
    }

    return new BUsernameCredential(username);
    }
    finally
    {
      context.dispose();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Logger logger = Logger.getLogger("ldap");
  protected final static Lexicon lex = Lexicon.make("ldap");
  private String b64Token;
}
