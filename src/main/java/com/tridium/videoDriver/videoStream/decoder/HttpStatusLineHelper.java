/*
 * Parses an HTTP status line such as 'HTTP/1.1 200 OK' from a stream. The constructor reads the
 * version, the status code and the reason phrase in that order. Each read consumes its own
 * delimiter, so the next read starts on the right character.
 */
package com.tridium.videoDriver.videoStream.decoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class HttpStatusLineHelper
{
  /**
   * Constructor
   * @param httpIn
   * @throws IOException
   */
  public HttpStatusLineHelper(InputStream httpIn)
    throws IOException
  {
    this.httpIn = httpIn;
    // The order is fixed because each reader continues where the previous one stopped.
    readVersion();
    readStatusCode();
    readMessage();
  }

  /**
   * Read Version
   * @throws IOException
   */
  protected void readVersion()
    throws IOException
  {
    StringBuffer sbuf = new StringBuffer(8);
    int ch;
    // Reads up to the first space. End of input before that space throws EOFException.
    for(ch=httpIn.read();ch !=-1 && ch !=' ';ch=httpIn.read())
      sbuf.append((char)ch);
    if(ch==-1)
      throw new EOFException("End of input while reading version.");
    version = sbuf.toString();
  }

  /**
   * Get Version
   * @return
   */
  public String getVersion() { return version; }

  /**
   * Read status code
   * @throws IOException
   */
  protected void readStatusCode()
    throws IOException
  {
    StringBuffer sbuf = new StringBuffer(3);
    int ch;
    for(ch=httpIn.read();ch !=-1 && ch !=' ';ch=httpIn.read())
      sbuf.append((char)ch);
    if(ch==-1)
      throw new EOFException("End of input while reading status code.");
    // A non-numeric code such as '20x' makes parseInt throw NumberFormatException.
    statusCode = Integer.parseInt(sbuf.toString());
  }

  /**
   * Get status code
   * @return
   */
  public int getStatusCode() { return statusCode; }

  /**
   * Read message
   * @throws IOException
   */
  protected void readMessage()
    throws IOException
  {
    StringBuffer sbuf = new StringBuffer(25);
    int ch;
    for(ch=httpIn.read();ch != -1 && ch !='\r';ch=httpIn.read())
      sbuf.append((char)ch);
    if(ch==-1)
      throw new EOFException("End of input while reading reason phrase.");
    // Consumes the line feed after the carriage return, so the stream is left at the first header.
    ch = httpIn.read();
    message = sbuf.toString();
  }

  /**
   * Get Message
   * @return
   */
  public String getMessage() { return message; }

  /**
   * Return string
   * @return
   */
  public String toString()
  {
    return version+" "+statusCode+" "+message;
  }

  // Protected Variables
  protected InputStream httpIn;
  protected String version;
  protected int statusCode;
  protected String message;
}
