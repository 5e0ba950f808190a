/*
 * Wraps a body element inside an envelope element stamped with the portal API version and this
 * host's id, and converts the envelope to and from bytes. uri is only carried along for toString
 * and dump.
 */
package com.tridium.portal.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * XMessage models a message as an xml envelope
 * containing a body element.
 */
public class XMessage
{

  public XMessage(String uri)
  {
    this.uri = uri;
    this.body = new XElem("body");

    this.envelope = new XElem("envelope");
    this.envelope.addAttr("version", PortalApi.VERSION.toString());
    this.envelope.addAttr("fromHostId", PortalApi.MY_HOST_ID);
    this.envelope.addContent(body);
  }

  public byte[] toBytes() throws Exception
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    XWriter xout = new XWriter(bout);
    envelope.write(xout);
    // Closing the writer flushes it, so the byte array holds the complete document.
    xout.close();
    return bout.toByteArray();
  }

  public XMessage fromBytes(byte[] content) throws Exception
  {
    ByteArrayInputStream in = new ByteArrayInputStream(content);
    // Replaces envelope and body on this object, keeps uri, and returns this.
    envelope = XParser.make(in).parse();
    body = envelope.elem("body");
    return this;
  }

  public String toString()
  {
    return uri;
  }

  public void dump()
  {
    System.out.println("--- XMessage: " + uri);
    envelope.dump();
  }

  /**
   * Requested uri resource
   */
  public String uri;

  /**
   * Message envelope
   */
  public XElem envelope;

  /**
   * Message body
   */
  public XElem body;
}
