/*
 * Renders the mobile property sheet page from a fixed Velocity template and adds a "status" object
 * to the view info JSON. That object maps five status names (disabled, fault, alarm, stale and
 * overridden) to the background entries the baja lexicon holds for them, so the page gets these
 * settings from the station's lexicon.
 */
package com.tridium.mobile.propsheet;

import com.tridium.json.JSONObject;
import com.tridium.mobile.BVelocityMobileAppView;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.web.WebOp;

/**
 * Provides a mobile property sheet page viewer.
 *
 */
public final class BMobilePropertySheetAppView
  extends BVelocityMobileAppView
{

////////////////////////////////////////////////////////////////
// Factories and constructors
////////////////////////////////////////////////////////////////

public static final BMobilePropertySheetAppView INSTANCE = new BMobilePropertySheetAppView();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BMobilePropertySheetAppView.class);

////////////////////////////////////////////////////////////////
//  Overrides
////////////////////////////////////////////////////////////////

  @Override
  public Type getMobileAppType() {
    return BMobilePropertySheetApp.TYPE;
  }

  @Override
  protected void doInitNiagaraViewInfo(final JSONObject obj, final WebOp op)
    throws Exception
  {
    final JSONObject status = new JSONObject();
    // Made without a context, unlike the app's display name lookup, so the request's locale plays
    // no part in these values.
    final Lexicon bajaLex = Lexicon.make("baja");

    // Each entry reads the lexicon key Status.<name>.bg and stores it under the plain lowercase
    // name.
    status.put("disabled", bajaLex.get("Status.disabled.bg"));
    status.put("fault", bajaLex.get("Status.fault.bg"));
    status.put("alarm", bajaLex.get("Status.alarm.bg"));
    status.put("stale", bajaLex.get("Status.stale.bg"));
    status.put("overridden", bajaLex.get("Status.overridden.bg"));

    obj.put("status", status);
  }

  @Override
  public BOrd getTemplateFileOrd(final WebOp op) {
    return BOrd.make("module://mobile/rc/propsheet/propsheet.vm");
  }
}
