package com.tridium.silk;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;

/**
 * A BSoapServlet is a simple wrapper that makes
 * it possible the use SoapletUtil infrastructure.
 */
public abstract class BSoapServlet extends BWebServlet implements Soaplet
{
////////////////////////////////////////////////////////////////
// Ctors
////////////////////////////////////////////////////////////////
  
  public BSoapServlet() {}
  
  /**
   * The name passed here is handed to setServletName.
   */
  public BSoapServlet(String servletName)
  {
    setServletName(servletName);
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system; subclasses still need their own TYPE.
   */
  public static final Type TYPE = Sys.loadType(BSoapServlet.class);

////////////////////////////////////////////////////////////////
// Soaplet
////////////////////////////////////////////////////////////////
  
  public abstract void service(SoapContext cx)
    throws Fault;

////////////////////////////////////////////////////////////////
// Servicing
////////////////////////////////////////////////////////////////

  /** 
   * Calls SoapletUtil.service with this same BSoapServlet instance.
   */  
  public final void service(WebOp op) 
    throws Exception
  {
    // Servicing is delegated so SOAP parsing and fault handling stay in one place; this servlet's
    // own service(SoapContext) is called back with the parsed request.
    SoapletUtil.service(op, this);
  }

}
