package com.tridium.saml.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;

import com.tridium.saml.SAMLException;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;

/**
 * Helpers of the SAML module: its log, the encoding of SAML messages for the HTTP bindings
 * (base64, raw deflate for the redirect binding, URL encoding for a query), and the service
 * provider's URLs (issuer "https://host:port/saml/", assertion consumer service below it).
 */
public final class SAMLUtils
{
  private SAMLUtils() {}

  public static final Logger log = Logger.getLogger("saml");

  public static boolean isLoggable(Level level) { return log.isLoggable(level); }
  public static void log(Level level, String msg) { log.log(level, msg); }
  public static void log(Level level, String msg, Throwable t) { log.log(level, msg, t); }
  public static void log(Level level, Supplier<String> msg) { log.log(level, msg); }

  /**
   * The XML text of a SAML message as received.
   *
   * @param rawMessage the message's base64 text
   * @param inflate whether it was deflated (the redirect binding)
   * @param urlDecode whether it is still URL encoded (read from a raw query string)
   */
  public static String processRawSAMLMessage(String rawMessage, boolean inflate, boolean urlDecode)
    throws SAMLException
  {
    try
    {
      String text = urlDecode ? URLDecoder.decode(rawMessage, "UTF-8") : rawMessage;
      byte[] bytes = Base64.getMimeDecoder().decode(text);
      if (inflate)
      {
        Inflater inflater = new Inflater(true);
        inflater.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished())
        {
          int n = inflater.inflate(buf);
          if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
            throw new SAMLException("Truncated deflated SAML message");
          out.write(buf, 0, n);
        }
        inflater.end();
        bytes = out.toByteArray();
      }
      return new String(bytes, StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException | UnsupportedEncodingException | DataFormatException e)
    {
      throw new SAMLException("Cannot decode SAML message", e);
    }
  }

  /**
   * The text to send a SAML message as: base64 of its XML, deflated first for the redirect binding,
   * URL encoded for a query.
   */
  public static String encodeSAMLMessageXML(String xml, boolean deflate, boolean urlEncode)
    throws SAMLException
  {
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    if (deflate)
    {
      Deflater deflater = new Deflater(Deflater.DEFLATED, true);
      deflater.setInput(bytes);
      deflater.finish();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
      deflater.end();
      bytes = out.toByteArray();
    }
    String text = Base64.getEncoder().encodeToString(bytes);
    try
    {
      return urlEncode ? URLEncoder.encode(text, "UTF-8") : text;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new SAMLException("Cannot encode SAML message", e);
    }
  }

  /** The service provider's issuer (entity) URL for the host the request came to: "scheme://host:port/saml/". */
  public static String getIssuerURL(HttpServletRequest request)
  {
    return request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort() + "/saml/";
  }

  /** The scheme's assertion consumer service URL: below its entity id, as its metadata says, else below the issuer URL. */
  public static String getAssertionConsumerURL(BSAMLAuthenticationScheme scheme, HttpServletRequest request)
  {
    String base = scheme.getEntityId().isEmpty() ? getIssuerURL(request) : scheme.getEntityId();
    return base + "assertionConsumerService";
  }
}
