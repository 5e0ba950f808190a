// Stand-in for the template-engine module's document (com.tridium.velocity.BVelocityDoc): a
// template file, the mime type it is served as, whether the user's profile wraps it, and the
// context component whose elements the template reads.
package com.tridium.velocity;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVelocityDoc
  extends BComponent
{
  public static final Property mimeType = newProperty(0, "text/html", null);
  public String getMimeType() { return getString(mimeType); }
  public void setMimeType(String v) { setString(mimeType, v, null); }

  public static final Property templateFile = newProperty(0, BOrd.NULL, null);
  public BOrd getTemplateFile() { return (BOrd)get(templateFile); }
  public void setTemplateFile(BOrd v) { set(templateFile, v, null); }

  public static final Property useProfile = newProperty(0, false, null);
  public boolean getUseProfile() { return getBoolean(useProfile); }
  public void setUseProfile(boolean v) { setBoolean(useProfile, v, null); }

  public static final Property velocityContext = newProperty(0, new BComponent(), null);
  public BComponent getVelocityContext() { return (BComponent)get(velocityContext); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVelocityDoc.class);
}
