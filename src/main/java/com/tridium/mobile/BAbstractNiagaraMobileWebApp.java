package com.tridium.mobile;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.app.BBajaScriptWebApp;
import javax.baja.web.app.mobile.BIMobileWebApp;

/**
 * Base for mobile web apps whose license is checked against the "mobile" feature; subclasses
 * supply the name looked up in that feature.
 */
public abstract class BAbstractNiagaraMobileWebApp extends BBajaScriptWebApp implements BIMobileWebApp
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractNiagaraMobileWebApp.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Returns the mobile license feature, throwing if this app is not licensed in it.
   */
  @Override public final Feature getLicenseFeature()
  {
    Feature feature = Sys.getLicenseManager().getFeature("tridium", "mobile");
    // An app is licensed only when the feature carries an attribute under its license name; a
    // missing attribute throws rather than returning the feature.
    if(feature.get(getAppLicenseName()) == null)
      throw new FeatureNotLicensedException("Mobile App not licensed: " + getAppLicenseName());
    else
      return feature;
  }

  /**
   * Attribute name read from the mobile license feature; must match the licensed entry exactly.
   */
  protected abstract String getAppLicenseName();
}
