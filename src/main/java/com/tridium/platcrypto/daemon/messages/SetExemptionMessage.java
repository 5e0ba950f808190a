/*
 * Sends a host exemption to the daemon in a POST body, wrapped in an exemption element around its
 * encodeToString text.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NHostExemption;

import java.io.OutputStream;

import javax.baja.xml.XWriter;

public class SetExemptionMessage extends CryptoServletMessage
{

  public String getMethod() { return "POST"; }
  public String getAction() { return "setExemption"; }
  public boolean isStateChangeMessage()  { return true; }

  public SetExemptionMessage(NHostExemption exemption) {
    this.exemption = exemption;
  }

  public void write(OutputStream output) {

    // A null exemption writes nothing and leaves the stream unflushed and open; write errors are
    // dropped.
    if (exemption != null) {
      XWriter out = null;
      try {
        out = new XWriter(output);
        out.w("<exemption>").w(exemption.encodeToString()).w("</exemption>");
      } catch (Exception e) {
      } finally {
        if (out != null) {
          out.flush();
          out.close();
        }
      }
    }
  }



  private NHostExemption exemption;
}
