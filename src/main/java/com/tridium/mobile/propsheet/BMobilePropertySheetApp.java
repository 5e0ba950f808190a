/*
 * Registers the mobile property sheet app by supplying its type and a list icon that layers the
 * mobile badge over the standard details image. It also supplies a separate app icon from the
 * module's resources, a display name from the module lexicon key "propSheetApp", and the license
 * name "propsheet" that the base class checks.
 */
package com.tridium.mobile.propsheet;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Provides access to the mobile property sheet app.
 *
 */
public final class BMobilePropertySheetApp
  extends BAbstractNiagaraMobileWebApp
{
////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobilePropertySheetApp.class);

////////////////////////////////////////////////////////////////
//  Getters
////////////////////////////////////////////////////////////////

  public BIcon getIcon() {
    return icon;
  }

  public String getAppDisplayName(Context cx)
  {
    // A new lexicon is made per call with the caller's context, so the name follows that context's
    // language.
    return Lexicon.make(getType().getModule(), cx).get("propSheetApp");
  }

  public BIcon getAppDisplayIcon()
  {
    return appIcon;
  }

////////////////////////////////////////////////////////////////
//  Validation
////////////////////////////////////////////////////////////////

  /**
   * Get the name of the license that is required to use this app.
   */
  @Override
  protected final String getAppLicenseName()
  {
    // The base class uses this name when deciding whether the app may be used.
    return "propsheet";
  }

  ///////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.make(BIcon.std("detailsView.png"), BIcon.std("badges/mobile.png"));
  private static final BIcon appIcon = BIcon.make("module://mobile/rc/propsheet/PropSheetIcon.png");


}
