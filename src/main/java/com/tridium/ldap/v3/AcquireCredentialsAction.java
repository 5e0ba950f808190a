package com.tridium.ldap.v3;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;

import java.io.EOFException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import javax.baja.security.kerberos.BKerberosCredentials;
import javax.baja.util.Lexicon;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * AcquireCredentialsAction is responsible for accepting tokens from the client
 * (which is in the process of delegating its credentials) to obtain Kerberos
 * credentials, and returns those credentials to the VM.
 *
 */
class AcquireCredentialsAction implements PrivilegedExceptionAction<Object>
{
  public AcquireCredentialsAction(FoxSession session)
  {
    this.session = session;
  }

  /**
   * This method obtains the Kerberos credentials, delegated
   * by the client, required to act on behalf of the client.
   */
  @Override
  public Object run() throws Exception
  {
    // Starts true so that a failure before the first client message still sends an error token to
    // a client that is waiting.
    boolean clientExpectingToken = true;

    GSSCredential cred;
    try
    {
      logger.fine(lex.getText("ldap.kerberos.acquireFoxCreds"));

      GSSManager manager = GSSManager.getInstance();

      // Pass a null credential to createContext() to get a
      // default credential. This call returns without failure.
      GSSContext context = manager.createContext((GSSCredential)null);

      // Accept a series of tokens from the client, waiting until
      // the GSS context is established to do so. In other words,
      // loop until all tokens are received.
      boolean established = false;
      // GSS negotiation can take several round trips, so tokens are exchanged until the context
      // reports it is established.
      while (!established)
      {
        // Receive next token from the client.
        session.setState("server.tune receiveToken");

        FoxMessage clientToken = session.receiveTuning("clientToken");
        byte[] token = clientToken.getBlob("token");

        boolean validToken = token != null && token.length != 0;
        // If the client does not say whether it expects a reply, it is assumed to expect one
        // exactly when its token was non-empty.
        clientExpectingToken = clientToken.getBoolean("expectingResponse", validToken);

        // An empty or missing token means the client gave up or failed, so the exchange is
        // aborted.
        if (!validToken)
        {
          throw new Exception(lex.getText("ldap.error.noTokenFromClient"));
        }

        token = context.acceptSecContext(token, 0, token.length);
        established = context.isEstablished();

        // Send next token back to the client, waiting
        // for the client to receive it.
        if (clientExpectingToken)
        {
          // Cleared before sending, so a failure while sending does not make the catch block send
          // a second error token.
          clientExpectingToken = false;

          if (token != null)
          {
            FoxMessage outMessage = new FoxMessage();
            outMessage.add("token", token);
            // Tells the client whether another round is needed; it is false once the context is
            // established.
            outMessage.add("expectingResponse", !established);

            session.setState("server.tune sendToken");
            session.sendTuning("serverToken", outMessage);
          }
          else
          {
            // When no output token is produced but the client is waiting, an empty token is sent
            // so the client is not left blocked.
            sendErrorToken(session);
          }
        }
      }

      // Extract the Kerberos credentials from the GSS context.
      cred = context.getDelegCred();
      // A context without delegated credentials cannot act for the client, so it is treated as a
      // failure.
      if (cred == null)
      {
        throw new Exception(lex.getText("ldap.error.couldNotAcquireFoxCreds"));
      }
    }
    catch (EOFException eof)
    {
      // Client may disconnect after failing to be authenticated via 
      // Fox. If this happens, don't throw an exception. Simply return.
      logger.fine(lex.getText("ldap.warning.acquireCredsEof"));
      // A null result stands for a quiet end when the client has disconnected, as opposed to an
      // error.
      return null;
    }
    catch (Exception e)
    {
      // Only send an error token if the client is still waiting for a response.
      if (clientExpectingToken)
      {
        // An error token is sent only while the client still waits for a reply, so a client that
        // is not reading gets no unexpected message.
        sendErrorToken(session);
      }

      throw e;
    }

    logger.fine(lex.getText("ldap.kerberos.acquiredFoxCreds"));

    return new BKerberosCredentials(cred);
  }

  /**
   * Sends an empty token to indicate that an error must have occurred
   * while the server was obtaining credentials.
   */
  public static void sendErrorToken(FoxSession session) 
  {
    FoxMessage login = new FoxMessage();
    // A zero-length token is the signal for a server error, matching the validToken check that
    // treats an empty token as a failure.
    byte[] errToken = new byte[0];
    login.add("token", errToken);
    login.add("expectingResponse", false);
    session.setState("server.tune sendLogin");

    //
    // Since we are already handling an exception, nothing more
    // can be done if an exception is raised here.
    //
    try
    {
      session.sendTuning("serverToken", login);
    }
    catch (Exception ignore)
    { 
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Logger logger = Logger.getLogger("ldap");
  protected final static Lexicon lex = Lexicon.make("ldap");
  private FoxSession session;
}
