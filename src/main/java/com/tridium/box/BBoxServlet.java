package com.tridium.box;

import java.util.Objects;

import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Servlet used by the BoxService to handle the transport
 * of Box messages.  This servlet only supports the POST HTTP
 * method.
 *  
 */
public final class BBoxServlet
       extends BWebServlet
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "servletName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code servletName} property.
   * @see com.tridium.box.BBoxServlet#getServletName
   * @see com.tridium.box.BBoxServlet#setServletName
   */
  public static final Property servletName = newProperty(5, "box", null); 
  
  /**
   * Get the {@code servletName} property.
   * @see com.tridium.box.BBoxServlet#servletName
   */
  public String getServletName() { return getString(servletName); } 
  
  /**
   * Set the {@code servletName} property.
   * @see com.tridium.box.BBoxServlet#servletName
   */
  public void setServletName(String v) { setString(servletName, v, null); } 

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override  
  public Type getType() { return TYPE; } 
  
  /**
   * The type for this object.
   */
  public static final Type TYPE = Sys.loadType(BBoxServlet.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
   
   ///////////////////////////////////////////////////////////////
   // Component
   ///////////////////////////////////////////////////////////////  

   public boolean isParentLegal(BComponent parent)
   {
      // Only a BBoxService can hold this servlet, which makes the cast in getService valid.
      return parent instanceof BBoxService;
   }
   
   public BIcon getIcon()
   {
      return icon;
   }
   
   ///////////////////////////////////////////////////////////////
   // Security
   ///////////////////////////////////////////////////////////////

   /** Adds the lowest read permission bit to the inherited permissions */
   public BPermissions getPermissions(Context cx)
   {
      BPermissions permissions = super.getPermissions(cx);
      // Bit 1 is ORed into the inherited mask, so every user can reach this servlet and
      // authorization is left to the channels.
      return BPermissions.make(permissions.getMask() | 1);
   }

   ///////////////////////////////////////////////////////////////
   // Services
   ///////////////////////////////////////////////////////////////

   /** Service Types supported by this Service */
   public Type[] getServiceTypes()
   {
      return new Type[] { TYPE };
   }

   ///////////////////////////////////////////////////////////////
   // Servlet
   ///////////////////////////////////////////////////////////////

   public void doPost(WebOp op)
      throws Exception
   {
      if (!getEnabled())
      {
         // A disabled servlet answers 410 Gone and never reaches the service.
         op.getResponse().sendError(HttpServletResponse.SC_GONE, "BOX Servlet Disabled");
         return;
      }

      // Enable chunking and keep-alive to allow the client to maintain
      // a persistent connection.
      op.getResponse().setHeader("transfer-encoding", "chunked");
      op.getResponse().setHeader("Connection", "keep-alive");
      op.setContentType("application/json; charset=utf-8");

      HttpServletRequest req = op.getRequest();
      BFacets facets = BFacets.make(
            "remoteHost",  BString.make(req.getScheme() + "://" + req.getRemoteHost()),
            "remotePort", BInteger.make(req.getRemotePort()));
      Context cx = new BasicContext(op, facets);

      // The parent is assumed to be a BBoxService, which isParentLegal enforces. A null remote
      // address becomes an empty string.
      getService().handleRequest(req.getReader(),
                                 op.getResponse().getWriter(),
                                 new BoxOp(cx, req.isSecure(), Objects.toString(req.getRemoteAddr(), "")));
   }
   
   ///////////////////////////////////////////////////////////////
   // Infos
   ///////////////////////////////////////////////////////////////

   private BBoxService getService()
   {
      return (BBoxService)getParent();
   }
   
   private static final BIcon icon = BIcon.std("web.png");
}
