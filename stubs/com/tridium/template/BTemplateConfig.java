// Stand-in for the template module's template config (com.tridium.template): the component a
// template (and each of its deployed instances) holds its identity in: uid, vendor, version, title,
// description; its dynamic properties are the values the template asks for when it is deployed.
package com.tridium.template;

import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTemplateConfig
  extends BComponent
{
  public static final Property uid = newProperty(0, "", null);
  public String getUID() { return getString(uid); }
  public static final Property vendor = newProperty(0, "", null);
  public String getVendor() { return getString(vendor); }
  public static final Property version = newProperty(0, "0", null);
  public String getVersion() { return getString(version); }
  public static final Property title = newProperty(0, "", null);
  public String getTitle() { return getString(title); }
  public static final Property description = newProperty(0, "", null);
  public String getDescription() { return getString(description); }

  /** Takes the template's config out of the root it was deployed with. */
  public static void removeConfigFromRoot(BComponent root)
  {
    for (BTemplateConfig c : root.getChildren(BTemplateConfig.class)) root.remove(c);
  }

  /** The config of a deployed template's root component (its child config), or null. */
  public static BTemplateConfig getConfigForRoot(BComponent root)
  {
    if (root instanceof BTemplateConfig) return (BTemplateConfig)root;
    BTemplateConfig[] c = root.getChildren(BTemplateConfig.class);
    return c.length == 0 ? null : c[0];
  }

  /** The config of the application template deployed to the station (under its services), or null. */
  public static BTemplateConfig getConfigForApplication(BStation station)
  {
    BComponent services = station.getServices();
    for (BComponent s : services.getChildComponents())
    {
      BTemplateConfig c = getConfigForRoot(s);
      if (c != null) return c;
    }
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTemplateConfig.class);
}
