/*
 * Delegates the current Kerberos credentials to a remote host over a Fox session by running a
 * GSS-API context handshake, requesting credential delegation and mutual authentication. Tokens
 * travel as clientToken and serverToken tuning messages. Each message carries the token bytes and
 * an expectingResponse flag saying whether the other side should answer. serverExpectingToken
 * tracks whether the peer is waiting for a client token, so that on failure an empty error token
 * can release it. run always returns null, so success or failure shows only in the log.
 */
package com.tridium.ldap.v3;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxSession;
import com.tridium.ldap.BLdapConfig;

import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.util.Lexicon;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSDelegCredAction implements PrivilegedAction<Object> {
  public GSSDelegCredAction(String serverPrincipal, FoxSession session)
  {
    this.serverPrincipal = serverPrincipal;
    this.session = session;
  }
  
  public Object run()
  {
    Lexicon lex = Lexicon.make("ldap");    
    
    logger.fine(lex.getText("kerberos.gss.delegating"));
    boolean serverExpectingToken = true;
    
    try {
      //Delegate the user's Kerberos credentials to the remote fox host.
      Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
      GSSManager manager = GSSManager.getInstance();
      
      GSSName serverName = manager.createName(serverPrincipal, null);
      serverName = serverName.canonicalize(krb5Oid);
      GSSContext secContext = manager.createContext(serverName,
                                                    krb5Oid,
                                                    null,
                                                    GSSContext.DEFAULT_LIFETIME);
      secContext.requestCredDeleg(true);
      secContext.requestMutualAuth(true);

      byte[] token = new byte[0];
      boolean established = false;

      while (!established) {
        // The first pass feeds an empty token to produce the initial client token; later passes
        // feed the server's reply.
        token = secContext.initSecContext(token, 0, token.length);
        established = secContext.isEstablished();        
        // For example, on the first pass, if the context is not yet established, the flag stays
        // true and the token is sent. After a reply whose expectingResponse is false, no further
        // token is sent even if initSecContext yields one.
        serverExpectingToken = (serverExpectingToken && !established);
        
        if (serverExpectingToken) {
          serverExpectingToken = false;  //only send one token until the server answers
          if (token != null) {
            FoxMessage message = new FoxMessage();
            message.add("token", token);
            message.add("expectingResponse", !established);
            session.setState("client.tune sendToken");
            session.sendTuning("clientToken", message);
          }
          else { //no token was produced, so tell the server to stop waiting for one
            sendErrorToken(session);
          }
        }
        if (!established) {
          session.setState("client.tune receiveToken");
          FoxMessage gssToken = session.receiveTuning("serverToken");
          token = gssToken.getBlob("token", null);
          // A missing or empty server token is invalid, and the expectingResponse flag defaults to
          // whether the token was valid.
          boolean validToken = token != null && token.length != 0;
          serverExpectingToken = gssToken.getBoolean("expectingResponse", validToken);
          
          if (!validToken) {
            logger.warning(lex.getText("kerberos.gss.noToken"));
            return null;
          }
        }
      }
      logger.fine(lex.getText("kerberos.gss.contextEstablished", new Object[] {
              secContext.getSrcName(), secContext.getTargName()}
      ));
    }
    catch (Exception e) {
      // The error token is sent only to a peer that is still waiting for a client token.
      if (serverExpectingToken) {
        sendErrorToken(session);
      }
      BLdapConfig.logException(lex.getText("kerberos.gss.couldNotDelegate"), e, Level.SEVERE);
    }
    return null;
  }

  /**
   * Sends an empty token with expectingResponse false, which tells the peer to stop waiting; any
   * failure while sending is swallowed.
   */
  public static void sendErrorToken(FoxSession session)
  {
    FoxMessage login = new FoxMessage();
    byte[] errToken = new byte[0];
    login.add("token", errToken);
    login.add("expectingResponse", false);
    
    session.setState("client.tune sendLogin");
    try {
      session.sendTuning("clientToken", login);
    }
    catch (Exception e){}    
  }
  
  private Logger logger = Logger.getLogger("ldap");
  private String serverPrincipal;
  private FoxSession session;
}
