/*
 * Serves as the base class for velocity mobile views rendered through BDefaultMobileWebProfile,
 * and rejects any other profile. A POST carrying the mobile RPC header is answered with the view's
 * type spec as JSON, and any other POST goes to the superclass. The profile calls
 * initNiagaraViewInfo after writing its own view info and reads keepViewAlive into the page's
 * keepAlive entry.
 */
package com.tridium.mobile;

import com.tridium.json.JSONObject;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.velocity.BVelocityView;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;

public abstract class BVelocityMobileView extends BVelocityView implements BIMobileWebView
{
/*-
 abstract class BVelocityMobileView
 {
 }
 -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override public Type getType() { return TYPE; }
  /** Type for the {@code BVelocityMobileView} class. */
  public static final Type TYPE = Sys.loadType(BVelocityMobileView.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  @Override
  public void doPost(WebOp op)
    throws Exception
  {
    String header = op.getRequest().getHeader("niagara-mobile-rpc");
    // Only a niagara-mobile-rpc header equal to "typeSpec" triggers the JSON reply, for example
    // {"typeSpec":"module:Type"}.
    if ((header != null) && (header.equals("typeSpec")))
    {
      JSONObject resp = new JSONObject();
      
      resp.put("typeSpec", getType().toString());
      op.getResponse().setHeader("transfer-encoding", "chunked");
      op.setContentType("application/json");
      op.getResponse().getWriter().print(resp.toString());
    }
    else
      super.doPost(op);
  }
  
  /**
   * Package-private, so only views in this package can add to the view info. The default adds
   * nothing.
   */
  void initNiagaraViewInfo(JSONObject viewInfo, WebOp op)
    throws Exception
  { /* empty default implementation */ }
  
////////////////////////////////////////////////////////////////
// BVelocityView
////////////////////////////////////////////////////////////////
  
  @Override
  protected final boolean useProfile(BIWebProfile profile, WebOp op)
    throws InvalidProfileException
  {
    // Any profile other than BDefaultMobileWebProfile fails with an exception that names the
    // required type.
    if (!(profile instanceof BDefaultMobileWebProfile))
      throw new InvalidProfileException(BDefaultMobileWebProfile.TYPE);
    return true;
  }
  
  public boolean keepViewAlive()
  {
    // By default, keepAlive is false in the page context.
    return false;
  }
}
