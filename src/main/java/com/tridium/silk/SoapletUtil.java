package com.tridium.silk;

import java.io.OutputStream;

import javax.baja.web.WebOp;

/**
 * SoapletUtil is used to service the WebOp as a Soap request.
 */
public class SoapletUtil
{          
////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////
  
  public static void service(WebOp op, Soaplet soaplet)
    throws Exception, Fault
  {
    service(op, soaplet, null);
  }
  
  public static void service(WebOp op, Soaplet soaplet, OutputStream debug)
    throws Exception, Fault
  {
    try
    {
      SoapEnvelope env = null;
      SoapContext cx = null;
      try
      {
        cx = new SoapContext(op);
        // The request is echoed to the debug stream before servicing, so it is logged even if the
        // soaplet fails.
        if (debug != null) cx.getRequest().write(debug);
        soaplet.service(cx);
        env = cx.getResponse();
      }          
      catch(Fault f)
      {
        // any faults thrown and caught here are pinned as the
        // response envelope
        env = f.getSoapFault().getEnvelope();
      }
      catch(Exception x)
      {
        // unexpected error should be converted to Fault
        if (cx == null || cx.getRequest() == null)
          throw x;
       
        // pin Receiver fault as response envelope
        env = cx.getRequest().newReceiverFault(null, "Unexpected Exception", x).getEnvelope();
      }
    
      // Content type must be set before the output stream is obtained and written.
      if (env != null)
      {
        op.getResponse().setContentType(env.getContentType());
        if (debug != null)
          env.write(debug);
        env.write(op.getResponse().getOutputStream());
      }
    }
    catch(Fault f)
    {
      // A Fault raised while writing the reply is sent as its own envelope.
      SoapEnvelope e = f.getSoapFault().getEnvelope();
      op.getResponse().setContentType(e.getContentType());
      e.write(op.getResponse().getOutputStream());
    }
    catch(Exception x)
    {
      throw x;
    }
    
  }

}
