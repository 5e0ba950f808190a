package com.tridium.jetty;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;

/**
 * Test servlet: answers GET with "hello <user>" for the logged-in user.
 */
public class BHelloServlet
  extends BWebServlet
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHelloServlet.class);

  public void doGet(WebOp op)
    throws Exception
  {
    op.getResponse().setContentType("text/plain");
    op.getResponse().getWriter().write("hello " + op.getRequest().getUserPrincipal().getName());
  }
}
