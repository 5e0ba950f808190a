/*
 * Parses the head of one part of an HTTP multipart stream. The constructor checks an optional
 * boundary marker, then reads the status line through HttpStatusLineHelper, then reads the header
 * lines into a table keyed by lower-cased field name. All parsing happens in the constructor.
 * Afterwards the stream sits just after the line feed that closes the header block.
 */
package com.tridium.videoDriver.videoStream.decoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class HttpMultipartMimeHelper
{
  /**
   * Constructor
   * @param in
   * @param videoPushBoundary
   * @throws IOException
   */
  public HttpMultipartMimeHelper(InputStream in, String videoPushBoundary)
    throws IOException
  {
    readResponse(in,videoPushBoundary);
  }

  protected void readVideoBoundary(InputStream in, String videoPushBoundary)
    throws IOException
  {
    // One byte is read per boundary character, which assumes the boundary is ASCII.
    byte[] videoBoundaryBytes = new byte[videoPushBoundary.length()];
    for(int i = 0;i<videoBoundaryBytes.length;i++)
    {
      int nextByte = in.read();
      if(nextByte==-1)
        throw new EOFException("EOF while reading '"+
                               "videoBoundaryReceived"+"'");
      videoBoundaryBytes[i] = (byte)nextByte;
    }
    String videoBoundaryReceived = new String(videoBoundaryBytes,"ASCII");
    // If the marker does not match, an IOException is thrown that carries both strings.
    if(!videoBoundaryReceived.equals(videoPushBoundary))
      throw new IOException("The received video boundary string does not match what was expected. " +
                            "Received="+videoBoundaryReceived+
                            " Expected="+videoPushBoundary);
  }

  protected void readResponse(InputStream in, String videoPushBoundary)
    throws IOException
  {
    // A null or empty boundary skips the check, so the status line is read straight away.
    if (videoPushBoundary!=null && videoPushBoundary.length()>0)
    {
      readVideoBoundary(in, videoPushBoundary);
    }
    //
    // Read a message header
    //
    statusLine = new HttpStatusLineHelper(in);
    StringBuffer sbuf = new StringBuffer(30);
    int ch;
    for(;;)
    {
      String name = null;
      String value = null;
      //
      // Get the field name.
      //
      sbuf.setLength(0);
      // A carriage return at the start of a line marks the blank line that ends the headers, and
      // end of input also stops the loop.
      ch = in.read(); if(ch==-1 || ch=='\r') break;
      // The name is every character up to the colon. A line without a colon consumes input up to
      // end of stream.
      while(ch != -1 && ch!=':')
      {
        sbuf.append((char)ch); ch = in.read();
      }
      name = sbuf.toString();

      // Get Field Value
      for(ch=in.read();ch !=-1 && ch==' '; ch=in.read());
        // This runs once after the space-skipping loop, and the first value character is already
        // in ch.
        sbuf.setLength(0);
      while(ch != -1 && ch !='\r')
      {
        sbuf.append((char)ch);
        ch = in.read();
      }
      // Consumes the line feed that follows the carriage return.
      ch=in.read();
      value = sbuf.toString();

      // Keys are lower-cased, so 'Content-Length: 512' is stored as 'content-length' with value
      // '512'. A repeated field overwrites the earlier value.
      if(name != null && value != null)
        responseHeaderFields.put(name.toLowerCase(), value);
    }
    //
    // Consume the line feed that ends the header block.
    //
    ch = in.read();
  }
  /**
   * Get the status line
   * @return
   */
  public HttpStatusLineHelper getStatusLine() { return statusLine; }
  /**
   * Get the response header fields
   * @return
   */
  public Hashtable<String,String> getResponseHeaderFields()
  {
    return responseHeaderFields;
  }

  // Protected Variables
  protected HttpStatusLineHelper statusLine;
  protected Hashtable<String, String> responseHeaderFields = new Hashtable<String, String>();
}
