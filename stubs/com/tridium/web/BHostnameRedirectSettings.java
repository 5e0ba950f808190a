// Stand-in for the station's web framework (com.tridium.web): the web service's setting to send every
// request to one host name.
package com.tridium.web;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHostnameRedirectSettings
  extends BStruct
{
  public static final Property redirectToHostname = newProperty(0, false, null);
  public boolean getRedirectToHostname() { return getBoolean(redirectToHostname); }

  public static final Property hostname = newProperty(0, "", null);
  public String getHostname() { return getString(hostname); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHostnameRedirectSettings.class);
}
