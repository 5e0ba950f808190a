/*
 * Serves raw file contents over HTTP for mobile debugging. A request is answered only when the
 * mobile.debug system property is true and the servlet is operational. The part of the request URI
 * after the servlet name becomes a "file:" ord. That file's bytes are streamed back with its MIME
 * type and size.
 */
package com.tridium.mobile.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletResponse;

/**
 * BDebugFileServlet is a debug servlet for loading files.
 */
public final class BDebugFileServlet
  extends BWebServlet
{

////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDebugFileServlet.class);

  public void started()
    throws Exception
  {
    setFlags(servletName, 4);
  }

  public Type[] getServiceTypes()
  {
    return new Type[] { getType() };
  }

  /**
   * Always return "debugFile"
   */
  public String getServletName()
  {
    return "debugFile";
  }

////////////////////////////////////////////////////////////////////
// Servlet API
////////////////////////////////////////////////////////////////////

  public void doGet(WebOp op)
    throws Exception
  {
    // The property is read inside doPrivileged. If it is absent or not "true", every request gets
    // 405.
    if (!((Boolean)AccessController.doPrivileged(new PrivilegedAction() { public Object run() { return Boolean.getBoolean("mobile.debug"); } }))) {
      op.getResponse().sendError(405, "Mobile Debug not enabled!");
      return;
    }

    if (!isOperational()) {
      op.getResponse().sendError(405, "Servlet not enabled!");
      return;
    }

    String uri = op.getRequest().getRequestURI();
    int i = uri.indexOf(getServletName());
    // For "/debugFile/rc/a.js", the name starts at index 1 and is 9 long, so the cut at 10 leaves
    // "/rc/a.js", which resolves as "file:/rc/a.js".
    uri = uri.substring(i+getServletName().length(), uri.length());

    BIFile file = (BIFile)BOrd.make("file:"+uri).get();
    // A directory is rejected before any headers are set, so only regular files reach the
    // streaming code.
    if (file.isDirectory())
    {
      op.getResponse().sendError(405, "file is directory");
      return;
    }

    HttpServletResponse resp = op.getResponse();
    int len = (int)(file.getSize());
    resp.setContentType(file.getMimeType());
    resp.setContentLength(len);
    FileUtil.pipe(file.getInputStream(), resp.getOutputStream());
  }

}
