package com.tridium.clientCertAuth;

import com.tridium.fox.message.FoxMessage;

import java.io.IOException;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Level;

import javax.baja.fox.authn.BFoxCallbackHandler;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Fox callback handler that supplies client certificate authentication info
 * from the SSL session and the login tuning message.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = { "clientCertAuth:ClientCertAuthScheme"})  
)
public class BFoxClientCertCallbackHandler 
  extends BFoxCallbackHandler
{

//  region Type 
  
  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientCertCallbackHandler.class); 
  
//  endregion Type

//  region Public Methods  
  
  /**
   * Get the username received from the client in the login tuning message.
   * 
   * @return The provided username, or null if none has been received.
   */
  public String getUsername()
  { 
    return username; 
  }
  
  public void handle(Callback[] cbs) throws IOException, UnsupportedCallbackException
  {
    if(cbs == null || cbs.length == 0)
    {
      throw new IOException("invalid callback array provided");
    }
    
    for(Callback cb : cbs)
    {
      // Only ClientCertCallback is handled; any other callback fails the whole array.
      if(!(cb instanceof ClientCertCallback))
      {
        throw new UnsupportedCallbackException(cb, "unrecognized callback");
      }
      
      Socket socket = session.getSocket();
      // On a socket without TLS the callback is left unset, so the login module reads null
      // authentication info and fails.
      if(socket instanceof SSLSocket)
      {
        SSLSocket sslSocket = (SSLSocket)socket;
        SSLSession sslSession = sslSocket.getSession();
        
        // Throws SSLPeerUnverifiedException when the client sent no certificate.
        Certificate[] certs = sslSession.getPeerCertificates();
        
        try
        {
          session.setState("FoxClientCertCallbackHandler receive login");
          // The username comes from the login tuning message; the certificate comes from the TLS
          // session.
          FoxMessage login = session.receiveTuning("login");
          username = login.getString("username", null);
        }
        catch(Exception e)
        {
          ClientCertAuthUtils.log(Level.WARNING, "Could not acquire username from client", e);
          // The cause is logged but not passed on, so callers only see a generic message.
          throw new IOException("Could not acquire username.");
        }
        
        // only the first certificate of the peer chain is used
        X509Certificate[] xcerts = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
        // Runs privileged because make checks ClientCertAuthPermission when a SecurityManager is
        // installed.
        ClientCertAuthenticationInfo authenticationInfo = AccessController.doPrivileged(
          (PrivilegedAction<ClientCertAuthenticationInfo>) () -> ClientCertAuthenticationInfo.make(username, xcerts[0])
        );
        ((ClientCertCallback)cb).setAuthenticationInfo(authenticationInfo);
      }
    }
  }
  
//  endregion Public Methods  
  
//  region Private Fields
  
  private String username = null;
  
//  endregion Private Fields
}
