package com.tridium.naxisVideo.comm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.baja.net.BHttpProxyService;
import javax.baja.net.HttpConnection;
import javax.baja.net.UrlConnection;
import javax.baja.status.BStatus;

/**
 * This class is an implementation of the limited amount of HTTP
 * that is needed for an HTTP event server to communicate using
 * a persistent connection.
 *
 **/
public class AxisUrlConnection
  extends UrlConnection
{

  
  public AxisUrlConnection(URL url)
  {
    super(url); 
  }
  
  /**
   * Parses the status line and headers from the stream, leaving it positioned at the body. Header
   * names are lowercased before storing, so lookups must use lowercase or a case-insensitive
   * getter.
   */
  protected int readResponse(InputStream in)
    throws IOException 
  {
    // Read the status line.  The status code is not checked before
    // reading the headers.
    
    setStatusLine(new HttpConnection.StatusLine(this, in));
      
      // Now read the HTTP headers.
      
      int ch;
      StringBuffer sbuf = new StringBuffer(30);

      while (true)
      {
        String name = null;
        String value = null;

        // Read header name up to ':'
        sbuf.setLength(0);
        // A bare CR or LF at the start of a line marks the blank line that ends the headers.
        if (((ch = in.read()) == '\r') || (ch == '\n'))
          break;

        if (ch == -1)
        {
          close();
          throw new EOFException("End of input while reading response.");
        }
        
        while (true)
        {
          // Name runs to the first ':', so a name holding a colon gets cut short there; the colon
          // itself is dropped.
          if ((ch == -1) || (ch == ':')) 
            break;
          sbuf.append((char) ch);
          ch = in.read();
        }

        if (ch == -1)
        {
          close();
          throw new EOFException("End of input while reading response.");
        }

        name = sbuf.toString();

        // Read header value until eol
        sbuf.setLength(0);
        while (true)
        {
          // Leading spaces are skipped; tabs are kept as part of the value.
          ch = in.read();
          // skip the spaces before the value
          if ((ch != ' ') || (ch == -1)) 
            break;
        }

        if (ch == -1)
        {
          close();
          throw new EOFException("End of input while reading response.");
        }

        while (true)
        {
          // The value ends at CR or LF; a following LF after CR is consumed below so the next name
          // starts cleanly.
          if ((ch == -1) || (ch == '\r'))
            break;
          sbuf.append((char) ch);
          ch = in.read();
          if (ch == '\n')
            break;
        }

        if (ch == -1)
        {
          close();
          throw new EOFException("End of input while reading response.");
        }
        else if (ch == '\r')
          ch = in.read();

        value = sbuf.toString();

        if ((name != null) && (value != null))
          getResponseHeaderFields().put(name.toLowerCase(), value);
      }

      // Check the HTTP 'Connection' header.  The only time we can keep
      // the socket open for multiple operations is when the connection
      // stays 'Keep-Alive'.
     
      ch = ((ch == '\r') ? in.read() : 0);
      // A 302 with "Connection: close" still leaves allowMultipleRequests set.
      String connHeader = getResponseHeader("Connection");
      if (connHeader != null)
        if (connHeader.equalsIgnoreCase("close"))
          if (getStatusLine().getStatusCode() != 302)
            this.allowMultipleRequests = false;

      // Update the proxy service status from the response code.
      if (proxy != null)
        switch (getStatusLine().getStatusCode())
        {
          // Proxy-related failures (407, 502, 504) fault the proxy service; any other code clears
          // that fault.
          case 407 :
          case 502 :
          case 504 : 
            proxy.setStatus(BStatus.makeFault(proxy.getStatus(), true));
            proxy.setFaultCause(getStatusLine().getMessage());
            BHttpProxyService.log.severe(getStatusLine().getMessage() + " (HTTP " + getStatusLine().getStatusCode() + ")");
            break;
            
          default :
            proxy.setStatus(BStatus.makeFault(proxy.getStatus(), false));
            proxy.setFaultCause("");
            break;
        }
      
      // Return the response status code to the caller.
      
      return getStatusLine().getStatusCode();
  }

  /**
   * Cleared only by a non-302 response carrying "Connection: close"; never reset to true here.
   */
  boolean allowMultipleRequests = true;
  /**
   * Status of this service is updated after each response only when this field is set.
   */
  BHttpProxyService proxy;

}
