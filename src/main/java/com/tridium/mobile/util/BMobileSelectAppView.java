package com.tridium.mobile.util;

import com.tridium.mobile.BVelocityMobileAppView;

import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;

import org.apache.velocity.VelocityContext;

/**
 * BMobileSelectAppView is bit of a utility for having "select" pages
 * in the mobile client.
 */
public abstract class BMobileSelectAppView extends BVelocityMobileAppView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileSelectAppView.class);

  /**
   * Return "module://mobile/rc/util/select.vm".
   */
  @Override
  public BOrd getTemplateFileOrd(WebOp op)
  {
    return BOrd.make("module://mobile/rc/util/select.vm");
  }

  @Override
  protected void doInitVelocityContext(VelocityContext context, WebOp op, BIWebProfile profile)
  {
    context.put("title", getTitle(op));
    context.put("noneFound", getNoneFoundMessage(op));
    context.put("queryOrd", getQueryOrd(op));
  }

  protected abstract String getTitle(Context cx);

  /**
   * Return the "none found" message.
   */
  protected abstract String getNoneFoundMessage(Context cx);

  /**
   * Return an ord we'll query to find the data that we'll use to
   * build the select list.
   */
  protected abstract String getQueryOrd(Context cx);
}
