package com.tridium.clientCertAuth;

import com.tridium.authn.AuthenticationClient;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.FoxSecureRequiredException;
import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;

import javax.baja.fox.authn.BFoxClientAuthnHandler;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BCertificateAliasCredential;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameCredential;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.net.ssl.SSLSocket;

/**
 * Fox authentication using client SSL certificates. This class keeps track of a certificate alias
 * credential, which is requested from the authentication client if no local certificate is
 * present in the SSL session.
 */
@NiagaraType(
  agent = @AgentOn(types = { "clientCertAuth:ClientCertAuthScheme"})
)
public class BFoxClientCertAuthnHandler
  extends BFoxClientAuthnHandler
{

//  region Type 
  
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientCertAuthnHandler.class); 
  
//  endregion Type

//  region Public Methods  
  
  /**
   * Authenticate a tuned Fox client connection.
   *
   * @see  AuthenticationClient#requestInformation(AuthenticationRealm, String, int, BIObject)
   */
  public void handleAuthentication(FoxSession session, AuthenticationClient authenticationClient)
    throws Exception
  {
    // Check if client connections should be encrypted as per config
    BFoxClientConnection foxClientConnection = (BFoxClientConnection)session.conn();
    // Client certificate login needs TLS, so a plain Fox connection is rejected before anything is
    // sent.
    if(!foxClientConnection.getUseFoxs())
    {
      throw new FoxSecureRequiredException(session);
    }
    
    BFoxSession foxSession = foxClientConnection.getFoxSession();
    
    // Check if a local certificate has been provided, and if not request certificate alias credentials
    if(((SSLSocket)session.getSocket()).getSession().getLocalCertificates() != null)
    {
      FoxMessage login = new FoxMessage();
      // Sends the username from the alias credential held from setData or an earlier request.
      login.add("username", certAliasCredential.getUsername());
      session.setState("client.tune ClientCertAuthnHandler send login");
      session.sendTuning("login", login);
      // Preconnect credentials are cleared once the certificate is in the session, so they are not
      // offered again.
      authenticationClient.setPreconnectCredentials(null);
      return;
    }
    else 
    {
      String scheme = foxClientConnection.getAuthenticationScheme();
      // With no local certificate, asks the client for an alias credential; the connection then
      // has to be retried with it as preconnect credentials.
      BICredentials request = authenticationClient.requestInformation((AuthenticationRealm)foxSession, scheme, BClientCertAuthScheme.GET_CLIENT_CERTIFICATE, certAliasCredential);
      // A null reply means the user cancelled.
      if (request == null)
        throw new FoxAuthenticationException("Cancelled", scheme, null, session);
      if (!(request instanceof BCertificateAliasCredential)) {
        throw new FoxAuthenticationException(Lexicon.make("clientCertAuth").getText("authnHandler.unsupportedCredentials", new Object[] {request.getType()}), scheme, null, session);
      }
      certAliasCredential = (BCertificateAliasCredential)request;
      authenticationClient.setPreconnectCredentials(certAliasCredential);
    }
  }
  
  /**
   * Set the data needed to authenticate.
   */
  public void setData(BIObject data) 
  { 
    if (data instanceof BUsernameCredential) {
      // A username updates the current alias credential in place and keeps its alias.
      certAliasCredential.setUsername(((BUsernameCredential)data).getUsername());
    }
    else if (data instanceof BCertificateAliasCredential) {
      // A full alias credential replaces the stored one.
      certAliasCredential = (BCertificateAliasCredential)data;
    } 
    else {
      throw new UnsupportedOperationException("Data type not supported.");
    }
  }
  
//  endregion Public Methods  
  
//  region Private Fields
  
  private BCertificateAliasCredential certAliasCredential = new BCertificateAliasCredential();
  
//  endregion Private Fields
}
