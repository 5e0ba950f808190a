/*
 * Captures TLS details for a connected session: the constructor pulls the cipher suite, protocol
 * and peer certificate chain from the socket's SSLSession. It then runs that chain through
 * TridiumCertValidator against the peer host and keeps three outcome flags. The icon and message
 * methods turn those flags and the cipher suite into lexicon text for the UI. Identity counts as
 * verified only when the hostname is verified, the chain is valid and the certificate is not
 * expired. Fields start null or false, so an instance whose session is null or whose validation
 * throws reports a failed identity.
 */
package com.tridium.platcrypto.util;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.TridiumCertValidator;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.platcrypto.core.IExtCryptoManager;
import com.tridium.util.BSessionInfo;

import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * BSslSessionInfo is used to carry along additional SSL session
 * information from the network layer to the UI session layer.
 */
public class BSslSessionInfo 
  extends BSessionInfo
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public static BSessionInfo make(String name, BAbsTime connected, Socket socket, String username, String hostname, boolean isFips) 
  { 
    // Returns the base BSessionInfo type, so callers need not know the SSL subclass.
    return new BSslSessionInfo(name, connected, socket, username, hostname, isFips); 
  }
  
  /**
   * Leaves every field at its default, so the identity check reports failure and toString shows
   * nulls.
   */
  public BSslSessionInfo() {}

  public BSslSessionInfo(String name, BAbsTime connected, Socket socket, String username, String hostname, boolean isFips)
  {
    super(name, connected, username, hostname, isFips);

    // The socket must be an SSLSocket, or the cast throws. getSession starts the handshake if one
    // has not happened yet.
    SSLSocket sslSocket = (SSLSocket)socket;
    SSLSession session = sslSocket.getSession();

    if (session != null)
    {
      cipherSuite = session.getCipherSuite();
      protocol = session.getProtocol();

      try
      {
        // getPeerCertificates throws SSLPeerUnverifiedException when the peer is not verified. The
        // catch below then leaves all three flags false.
        Certificate[] certs = session.getPeerCertificates();
        if ((certs != null) && (certs.length > 0))
        {
          // Only the leaf certificate at index 0 is kept, for the success message and toString.
          if (certs[0] instanceof X509Certificate)
          cert = NX509Certificate.make((X509Certificate)certs[0]);
        }
        
        // The peer's chain goes to the validator as X.509 certificates (the legacy
        // getPeerCertificateChain is no longer supported by the JDK's TLS sessions).
        X509Certificate[] tcerts = new X509Certificate[certs.length];
        for (int i=0; i<certs.length; i++)
          tcerts[i] = (X509Certificate)certs[i];
        
        IExtCryptoManager mgr = (IExtCryptoManager)CertManagerFactory.getInstance();
        // The bare host is used for the hostname check, and host adds the port, e.g. peer "host1"
        // on port 4911 gives "host1:4911".
        String hostName = session.getPeerHost();
        String host = session.getPeerHost() + ':' + session.getPeerPort();
        CertValidationResult result = TridiumCertValidator.validateCertificate(mgr.getCoreCryptoManager(), tcerts, hostName, host);
        
        // The flags are set only when validation returns normally; any exception leaves them all
        // false and prints a stack trace.
        hostnameVerified = result.isHostnameVerified();
        validCertChain = result.isValidCertChain();
        certExpired = result.isCertExpired();
      }
      catch (Exception e) { e.printStackTrace(); }
    }
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSslSessionInfo.class);
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
   
  public BIcon getIdentityVerifiedIcon()
  {
    // All three checks must pass for the success icon; any single failure selects the failed icon.
    if (hostnameVerified && validCertChain && !certExpired)
      return BIcon.make(lex.getText("session.info.identityVerified.succeeded.icon"));
    else
      return BIcon.make(lex.getText("session.info.identityVerified.failed.icon"));
  }

  public String getIdentityVerifiedMessage()
  {
    if (hostnameVerified && validCertChain && !certExpired)
    {
      // The leaf certificate's issuer is the only argument substituted into the success text.
      return lex.getText("session.info.identityVerified.succeeded",  new Object[] { cert.getIssuer()});
    }
    else
    { 
      // The failure text is a title line plus one " - " line per failed check. For example, a
      // hostname mismatch on an expired certificate with a valid chain gives the title and two
      // lines, each ending in a newline.
      StringBuffer buf = new StringBuffer(lex.getText("session.info.identityVerified.failed.title")).append("\n");

      if (!hostnameVerified) 
        buf.append(" - " + lex.getText("session.info.identityVerified.failed.hostnameMismatch")).append("\n");    

      if (!validCertChain) 
        buf.append(" - " + lex.getText("session.info.identityVerified.failed.certValidation")).append("\n");    

      if (certExpired) 
        buf.append(" - " + lex.getText("session.info.identityVerified.failed.certExpired")).append("\n");    
      
      return buf.toString();
    }
  }

  public BIcon getSessionEncryptedIcon()
  {
    return BIcon.make(lex.getText("session.info.sessionEncrypted.icon"));
  }

  public String getSessionEncryptedMessage()
  {
    // Argument order matters for the lexicon placeholders: session name, key bits as a string,
    // protocol, encryption cipher, message auth cipher, then key exchange cipher.
    return lex.getText("session.info.sessionEncrypted", new Object[] {name,  
                                                                      CryptoSupport.getEncryptionBits(cipherSuite)+"", 
                                                                      protocol,  
                                                                      CryptoSupport.getEncryptionCipher(cipherSuite),  
                                                                      CryptoSupport.getMessageAuthCipher(cipherSuite), 
                                                                      CryptoSupport.getKeyExchangeCipher(cipherSuite)});
  }
   
////////////////////////////////////////////////////////////////
// BSslSessionInfo Accessors
////////////////////////////////////////////////////////////////

  public String getProtocol() { return protocol; }
  
  public NX509Certificate getCertificate() { return cert; }

  public String toString(Context context) { 
    // The certificate appears by subject, or as "null" when no X.509 peer certificate was
    // captured.
    return "SslSessionInfo" + ": cert=" + (cert == null ? null : cert.getSubject()) + ", protocol=" + protocol + ", cipherSuite=" +  cipherSuite + ", hostnameVerified=" + hostnameVerified + ", validCertChain=" + validCertChain + ", certExpired=" + certExpired; 
  }

  private static Lexicon lex = Lexicon.make("platCrypto");  
    
  /**
   * Null when the session had no X.509 leaf certificate.
   */
  private NX509Certificate cert = null;
  private String protocol = null;
  private String cipherSuite = null;
  /**
   * All three flags default to false, so "not expired" is the default while the other two checks
   * default to failed.
   */
  private boolean hostnameVerified = false;
  private boolean validCertChain = false;
  private boolean certExpired = false;
}
