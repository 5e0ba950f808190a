package com.tridium.platform.daemon;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.baja.naming.BHost;
import javax.baja.net.HttpConnection;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;

public abstract class Authenticator implements AuthenticationRealm
{
  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  public static Authenticator make(BHost host, int port, String defaultRealm,
                                   HttpConnection conn)
  {
    return Authenticator.make(null, host, port, defaultRealm, conn);
  }

  /**
   * Reuses the given authenticator when it suits the scheme the server asks for, or else builds a
   * new one; returns null when the response has no WWW-Authenticate header and throws for an
   * unknown scheme.
   */
  public static Authenticator make(Authenticator auth, BHost host, int port, String defaultRealm,
                                   HttpConnection conn)
  {
    // parse the WWW-Authenticate header field
    Properties wwwAuth = parseHeader(conn, "WWW-Authenticate");
    if (wwwAuth == null) //there was no header field
      return null;

    Authenticator result = auth;

    // The first unnamed token of the header is the scheme name, such as "Digest" in "Digest
    // realm=...".
    String authScheme = wwwAuth.getProperty("0");
    // fall back to the default realm when the header names none
    String realm = unquote(wwwAuth.getProperty("realm", defaultRealm));
    // The realm "Niagara-Admin" is swapped for the caller's default realm.
    if (realm.equals("Niagara-Admin"))
    {
      realm = defaultRealm;
    }

    if (authScheme.equalsIgnoreCase("digest"))
    {
      // if there is an existing one, use it, otherwise make a new one
      if ((result != null) && (result instanceof DigestAuthenticator))
      {   //need to now check to see if this is the same one
        DigestAuthenticator da = (DigestAuthenticator)result;
        //check to see if the host and port are the same
        if ((!da.getHost().getAbsoluteOrd().equals(host.getAbsoluteOrd()))
            || (da.getPort() != port))
          result = new DigestAuthenticator(host, port, realm);
      }
      else
      {
        result = new DigestAuthenticator(host, port, realm);
      }
    }
    else if (authScheme.equalsIgnoreCase("basic"))
    {
      // if there is an existing one, use it, otherwise make a new one
      // basic auth doesn't care about ord or port, so we just need to
      // verify that it's a basic auth session
      if ((result == null) || (!(result instanceof BasicAuthenticator)))
        result = new BasicAuthenticator(realm);
    }
    else if (authScheme.equalsIgnoreCase("scram-sha512")
             || authScheme.equalsIgnoreCase("scram-glibc-md5")
             || authScheme.equalsIgnoreCase("scram-glibc-sha256")
             || authScheme.equalsIgnoreCase("scram-glibc-sha512")
             || authScheme.equalsIgnoreCase("scram-bcrypt"))
    {
      // reuse an existing ScramAuthenticator, resetting its state
      result = (result == null || !(result instanceof ScramAuthenticator))
               ? new ScramAuthenticator(realm, authScheme)
               : result;
      ((ScramAuthenticator) result).reset();
    }
    else
      throw new IllegalArgumentException("Unsupported auth scheme: " + authScheme);
    return result;
  }

  public abstract boolean setAuthorization(HttpConnection conn, String uri)
    throws IOException;

  public abstract boolean setAuthorization(HttpConnection conn, String uri, Properties message)
    throws IOException;

  // Returns true if the final authorization header has been set.
  public abstract boolean finalAuthorizationSet();

  // Returns whether the current authorization header can be reused on another attempt.
  public abstract boolean canReuseAuthorizationHeader();

  /**
   * Returns the error string, if any, to be displayed as a reason that authentication failed.
   */
  public abstract String getAuthenticationFailureMessage();

////////////////////////////////////////////////////////////////
// Credentials
////////////////////////////////////////////////////////////////

  /**
   * Determines whether this authenticator already has
   * a set of credentials (username/pwd).
   *
   * @return true if a username and password are set and the username is not empty.
   */
  public boolean hasCredentials()
  {
    // An empty username counts as no credentials, while an empty password does not.
    return (credentials != null
            && credentials.getPassword() != null
            && credentials.getUsername() != null
            && !credentials.getUsername().equals(""));
  }

  /**
   * Gets the username and password for this authentication session.
   */
  protected BUsernameAndPassword getUserAndPwd()
  {
    // Goes through getCredentials, so this returns null when hasCredentials is false.
    return (BUsernameAndPassword)getCredentials();
  }

  /**
   * Sets the credentials used by the auth session.
   *
   * @param value the credentials to be used for this requester.
   */
  public void setCredentials(BICredentials value)
  {
    // The cast throws ClassCastException for credentials that are not BUsernameAndPassword.
    credentials = (BUsernameAndPassword)value;
  }

  /**
   * Get the credentials used by the authentication session.
   *
   * @return the credentials for the requester.
   */
  public BICredentials getCredentials()
  {
    if (hasCredentials())
      return credentials;

    return null;
  }

  public BICredentials makeCredentials()
  {
    return new BUsernameAndPassword();
  }

////////////////////////////////////////////////////////////////
// Digest
////////////////////////////////////////////////////////////////

  protected String hexMD5(String in)
  {
    StringBuilder result = new StringBuilder();
    try
    {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // The string is encoded with the platform default charset; if hashing fails, the error is
      // logged and an empty string is returned.
      byte[] bytesToHash = md5.digest(in.getBytes());
      // append each byte as lowercase hex
      for (int i = 0; i < bytesToHash.length; i++)
      {
        result.append(TextUtil.toLowerCase(TextUtil.byteToHexString(bytesToHash[i])));
      }
    }
    catch (Exception e)
    {
      BDaemonSession.log.log(Level.SEVERE, "error creating digest", e);
    }
    return result.toString();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  protected static String quote(String in)
  {
    //ensure that the string begins and ends with a quote
    if (in.length() == 0)
      return "\"\"";
    // Only the first character is checked, so a string that starts with a quote but does not end
    // with one stays as it is.
    if (in.charAt(0) == '"')
      return in;
    return '"' + in + '"';
  }

  protected static String unquote(String in)
  {
    if (in.length() == 0)
      return in;

    StringBuilder result = new StringBuilder(in);
    //strip a leading and a trailing quote
    if (result.charAt(0) == '"')
      result.deleteCharAt(0);
    // Removing the leading quote can empty the builder, e.g. the single-character input "\"", and
    // charAt(-1) then throws.
    if (result.charAt(result.length()-1) == '"')
      result.deleteCharAt(result.length()-1);
    return result.toString();
  }

////////////////////////////////////////////////////////////////
// Headers
////////////////////////////////////////////////////////////////

  /**
   * Parses a header field with name/=/value.
   * Values can be retrieved from the returned Properties based on the name attribute.
   */
  protected static Properties parseHeader(HttpConnection conn, String headerName)
  {
    String authHeader = conn.getResponseHeader(headerName);
    if (authHeader == null)
      return null;
    // Set-Cookie values use a different tokenizing rule from other headers.
    return parseHeader(authHeader, "Set-Cookie".equalsIgnoreCase(headerName));
  }

  /**
   * Parses a header field with name/=/value.
   * Values can be retrieved from the returned Properties based on the name attribute.
   */
  private static Properties parseHeader(String header, boolean cookies)
  {
    Properties fields = new Properties();
    int namelessCount = 0;

    //the header field is headerName: value(s) [comma], possibly with a bunch
    //of attribute/=/quoted string values.
    //Values without an attribute name are stored under "0", "1", ...
    //A token may end with a comma, or with a semicolon for Set-Cookie.
    String delimiters = " ";
    if (cookies)
    {
      int index;
      boolean hasCookieParam = false;
      // Semicolons split cookie tokens only when the header has no spaces; with spaces, a trailing
      // ';' is trimmed from each token instead.
      index = header.indexOf(" ");
      if (index == -1) // The cookie header contains no spaces
        hasCookieParam = true;
      if (hasCookieParam)
        delimiters = " ;";
    }

    StringTokenizer tok = new StringTokenizer(header, delimiters);
    while (tok.hasMoreTokens())
    {
      String parseMe = tok.nextToken();

      // Only one trailing comma or semicolon is removed, so "a=b," yields the key "a" with the
      // value "b".
      if (parseMe.endsWith(","))
        parseMe = parseMe.substring(0, parseMe.length()-1);
      else if (cookies && parseMe.endsWith(";"))
        parseMe = parseMe.substring(0, parseMe.length()-1);

      int eqsign = parseMe.indexOf('=');
      if (eqsign < 0) //there is no attribute... just a value
      {
        fields.setProperty(String.valueOf(namelessCount++), parseMe);
      }
      else
      {
        //assume that any token with an equal sign in the middle of it is a key/value pair,
        //while a token whose only equal sign is at the end may be a base64 value.

        boolean isBase64 = false;
        // A token whose only '=' is at the end, such as "abc=", is stored as an unnamed value if
        // it decodes as base64, and otherwise as key "abc" with an empty value.
        if (eqsign == parseMe.length()-1) //the only equal sign is at the end
        {
          try
          {
            Base64.getDecoder().decode(parseMe);
            isBase64 = true;
          }
          catch(IllegalArgumentException e)
          {
            // not base64, treat it as a key/value pair
          }
        }
        if (!isBase64)
        {
          fields.setProperty(parseMe.substring(0, eqsign),
                             parseMe.substring(eqsign+1));
        }
        else
        {
          fields.setProperty(String.valueOf(namelessCount++), parseMe);
        }
      }
    }
    return fields;
  }


////////////////////////////////////////////////////////////////
// Key Exchange
////////////////////////////////////////////////////////////////

  public boolean supportsSecureKeyExchange()
  {
    return false;
  }

  public boolean keyExchangeEnabled()
  {
    return false;
  }

  protected byte[] extractSessionKey()
  {
    return null;
  }

  protected EncryptionAlgorithmBundle getEncryptionAlgorithmBundle()
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected BUsernameAndPassword credentials;
}
