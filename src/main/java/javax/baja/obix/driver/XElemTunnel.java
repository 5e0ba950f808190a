/*
 * An XElem placed in a SOAP response that, when written, does the oBIX work and writes an oBIX
 * document straight to the web op's output stream. The operation name picks a read of the target,
 * or a write or invoke decoded from the input element. Because the work happens at serialization
 * time, errors after the encoder exists are encoded into that output instead of failing the SOAP
 * call.
 */
package javax.baja.obix.driver;

import com.tridium.obix.util.ObixUtils;
import com.tridium.silk.SoapContext;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

class XElemTunnel
  extends XElem
{
  public XElemTunnel(String method, BObixServer servlet, OrdTarget target,
                     String href, XElem input, SoapContext cx)
  {
    this.method = method;
    this.servlet = servlet;
    this.target = target;
    this.href = href;
    this.input = input;
    this.cx = cx;
  }

  @Override
  public void write(XWriter out)
  {
    ObixEncoder enc = null;
    try
    {
      // The flush comes first so that envelope text already buffered in the writer precedes the
      // oBIX bytes on the shared stream.
      out.flush();
      enc = new ObixEncoder("/"+servlet.getServletName(), href, cx.getWebOp().getOutputStream());
      enc.setDebug(servlet.getDebug());
      if (method.equals("read"))
      {
        enc.encode(target);
      }
      else
      {
        ObixDecoder dec = new ObixDecoder(input, target);
        dec.setDebug(servlet.getDebug());
        if (method.equals("write"))
          ObixUtils.serviceWrite(target, dec, enc);
        else if (method.equals("invoke"))
          ObixUtils.serviceInvoke(target, dec, enc);
        else
          throw new Exception("Unexpected body element: " + method);
      }
      enc.commit();
    }
    catch (Exception x)
    {
      // If building the encoder failed, enc is null and the exception is dropped without output.
      if (enc != null) enc.encode(x);
    }
  }

  /**
   * The indent is ignored; both overloads write the same output.
   */
  public void write(XWriter out, int indent)
  {
    write(out);
  }

  String method;
  BObixServer servlet;
  OrdTarget target;
  String href;
  XElem input;
  SoapContext cx;
}
