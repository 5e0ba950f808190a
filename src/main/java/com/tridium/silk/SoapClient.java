package com.tridium.silk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;

/**
 * SoapClient is a simple client to make SOAP request.
 */
public class SoapClient
{  
      
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /**
   * Construct a client for the given service endpoint url. 
   */
  public SoapClient(URL url)
  {
    this.url = url;
  }

////////////////////////////////////////////////////////////////
// Send
////////////////////////////////////////////////////////////////
  
  /**
   * Send a request SoapEnvelope to the service endpoint 
   * and answer the response SoapEnvelope or throw exception.  
   * If a Soap fault is sent back by the server, then a 
   * Fault exception is thrown.
   */
  public SoapEnvelope send(SoapEnvelope env)
    throws Exception, Fault
  {
    // open http connection
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setUseCaches(false);
    conn.setRequestMethod("POST");
    
    // soap protocol headers
    conn.setRequestProperty("Content-Type", env.getContentType());
    if (action != null)
      conn.setRequestProperty("SOAPAction", action);
    if (authorization != null)
      conn.setRequestProperty("Authorization", "Basic " + authorization);

    OutputStream out = conn.getOutputStream();
    InputStream in = null;
    SoapEnvelope res = null;
    try
    {
    env.write(out);
    out.flush();
    
    // Opening the input stream sends the request; on a non-2xx status the error stream is
    // read instead, so a SOAP fault body is still parsed.
    try { in = conn.getInputStream(); }
    catch(IOException e) { in = conn.getErrorStream(); if (in == null) throw e; }
    try
    {
      res = SoapContext.parse(in);
    }
    catch(Exception x)
    {
      // if bad response code, then pin that as root of bad request
      int code = conn.getResponseCode();
      // A parse failure on a non-2xx reply is reported as the HTTP status message (e.g. code 500 /
      // 100 = 5), since the body was likely not SOAP. A 2xx reply rethrows the parse error itself.
      if (code/100 != 2)
        throw new IOException(conn.getResponseMessage());
      throw x;
    }
    }
    finally
    {
      // Close failures are only printed; the parsed response is still returned.
      try { if (in != null) in.close(); out.close(); } 
      catch(Exception e) { e.printStackTrace(); }
    }
    
    // A fault envelope becomes a thrown Fault, so a returned envelope is never a fault.
    if (res.isFault())
      throw new Fault(res.asFault());
    return res;
  }
  
  void debug(SoapEnvelope env)
    throws Exception, Fault
  {
    // Connects on port 80 regardless of the URL's port or scheme, writes a raw HTTP/1.1 request
    // and echoes every response byte to standard out until the server closes.
    Socket s = new Socket(url.getHost(), 80);
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      env.write(bout);
      byte[] msg = bout.toByteArray();
      OutputStream out = s.getOutputStream();
      
      // soap protocol headers
      out.write("POST ".getBytes());
      out.write(url.getFile().getBytes());
      out.write(" HTTP/1.1\r\n".getBytes());
      out.write("Host: ".getBytes());
      out.write(url.getHost().getBytes());
      out.write("\r\n".getBytes());

      out.write(("Content-Type: " + env.getContentType() + "\r\n").getBytes());      
      // Content-Length comes from a buffered serialization of the envelope; the envelope is
      // written a second time below, so both writes must produce the same bytes.
      out.write(("Content-Length: " + msg.length + "\r\n").getBytes());
      if (action != null)
      {
        out.write("SOAPAction: ".getBytes());
        out.write(action.getBytes());
        out.write("\r\n".getBytes());      
      }
      if (authorization != null)
        out.write(("Authorization: Basic " + authorization + "\r\n").getBytes());
      out.write("\r\n".getBytes());    

      
      
      env.write(out);
      out.flush();
      InputStream in = s.getInputStream();
      for (int ch=in.read(); ch >= 0; ch=in.read())
        System.out.print((char)ch);
        
      out.close();
      in.close();
    }
    finally
    {
      s.close();
    }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /**
   * Set the http SOAPAction protocol header.
   */
  public void setAction(String action)
  {
    this.action = action;
  }  
  
  /**
   * Set the http Authorization "BASIC" protocol header.
   * This should be raw username and password (not Base64 encoded).
   */
  public void setAuthorization(String user, String password)
  {
    // A null user clears the header; a null password is sent as empty, e.g. "bob" gives "bob:"
    // before encoding.
    if (user == null)
    {
      authorization = null;
      return;
    }
    
    if (password == null) password = "";
    authorization = user + ':' + password;
    
    // Uses the platform default charset for the bytes before Base64 encoding.
    authorization = Base64.getEncoder().encodeToString(authorization.getBytes());
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  String action = null;
  String authorization = null;
  URL url;
}
