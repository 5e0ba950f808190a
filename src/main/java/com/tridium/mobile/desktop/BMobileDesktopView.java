package com.tridium.mobile.desktop;

import com.tridium.mobile.BVelocityMobileView;

import javax.baja.app.BIAppComponent;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;

import org.apache.velocity.VelocityContext;

/**
 * Default view for the Mobile desktop to allow access to all available
 * applications.
 */
public final class BMobileDesktopView
    extends BVelocityMobileView
    implements BIMobileWebView
{

  public static final BMobileDesktopView INSTANCE = new BMobileDesktopView();

  /**
   * Returns the Velocity template for the mobile desktop.
   */
  @Override
  public BOrd getTemplateFileOrd(WebOp op)
  {
    return BOrd.make("module://mobile/rc/desktop/desktop.vm");
  }

////////////////////////////////////////////////////////////////
// BMobileDesktopView
////////////////////////////////////////////////////////////////
  protected void initVelocityContext(VelocityContext context, WebOp op, BIWebProfile profile)
  {
    // Get the component from the op;
    BIAppComponent appDisplay = (BIAppComponent) op.get();
    context.put("title",appDisplay.getAppDisplayName(op));
  }
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileDesktopView.class);


}
