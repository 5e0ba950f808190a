package com.tridium.mobile;

import com.tridium.json.JSONObject;

import java.io.IOException;

import javax.baja.app.BApp;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.baja.web.app.mobile.MobileWebAppUtil;
import javax.baja.web.mobile.BIMobileWebOperationalView;

import org.apache.velocity.VelocityContext;

/**
 * The BVelocityMobileAppView is the base class for velocity-based mobile
 * "app" views.  Beyond BVelocityMobileView it provides the operational
 * validation of the app and sets the app service object context variable.
 */
public abstract class BVelocityMobileAppView extends BVelocityMobileView implements BIMobileWebOperationalView
{
/*-
 abstract class BVelocityMobileAppView
 {
 }
 -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override public Type getType() { return TYPE; }
  /** Type for the {@code BVelocityMobileAppView} class. */
  public static final Type TYPE = Sys.loadType(BVelocityMobileAppView.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


////////////////////////////////////////////////////////////////
// BOperational
////////////////////////////////////////////////////////////////
  
  /**
   * Returns true if the mobile app is operational.
   */
  @Override
  public final boolean isOperational(Context cx)
  {
    // Operational state depends on the app service type the subclass returns, not on this view.
    return MobileWebAppUtil.isAppOperational(getMobileAppType(), cx);
  }

////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////
  
  /**
   * The type of the mobile app service that this view faces.
   */
  public abstract Type getMobileAppType();
  
////////////////////////////////////////////////////////////////
// Velocity
////////////////////////////////////////////////////////////////
  
  @Override
  protected final void initVelocityContext(VelocityContext context, WebOp op, BIWebProfile profile)
    throws Exception
  {
    // Looks up the app service by type; a subclass can only add context entries through the hook,
    // after "app" is set.
    context.put("app", ((BApp) Sys.getService(getMobileAppType())));
    doInitVelocityContext(context, op, profile);
  }
  
  protected void doInitVelocityContext(VelocityContext context, WebOp op, BIWebProfile profile)
    throws Exception
  {
  }
  
  @Override
  protected final void initNiagaraViewInfo(JSONObject obj, WebOp op)
    throws Exception
  {
    BApp app = ((BApp) Sys.getService(getMobileAppType()));
    // Rendering fails with an exception when the app is not operational, before any view info is
    // written.
    if (!app.isOperational())
      throw new BajaRuntimeException("App not Operational: " + app.getAppDisplayName(op));
    
    final JSONObject appObj = new JSONObject();
    appObj.put("appOrd", app.getNavOrd());
    appObj.put("name",  app.getName());
    
    BValue val;
    final Property[] props = app.getPropertiesArray();
    // Only simple property values are sent to the client: numerics as numbers, booleans as
    // booleans, the rest as encoded strings; values that fail to encode are left out.
    for (int i = 0; i < props.length; i++)
    {
      val = app.get(props[i]);
      if (val instanceof BSimple)
      {
        if (val instanceof BINumeric)
          appObj.put(props[i].getName(), ((BINumeric) val).getNumeric());
        else if (val instanceof BIBoolean)
          appObj.put(props[i].getName(), ((BIBoolean) val).getBoolean());
        else
        {
          try
          {
            appObj.put(props[i].getName(), ((BSimple) val).encodeToString());
          }
          catch (IOException e)
          { /* ignore */ }
        }
      }
    }
    
    obj.put("app", appObj);
    // Subclass hook runs after "app" is in the object, so it may read or override it.
    doInitNiagaraViewInfo(obj, op);
  }

  protected void doInitNiagaraViewInfo(JSONObject obj, WebOp op)
    throws Exception
  {
  }
}
