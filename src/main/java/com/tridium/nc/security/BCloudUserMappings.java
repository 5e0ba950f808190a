package com.tridium.nc.security;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * The station users that cloud applications sign in as without a token: each mapping is a slot
 * named by the application id (escaped) whose value is the user's name. Such sign-ins are allowed
 * only while the mappings are enabled.
 */
@NiagaraType
@NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "false")
public class BCloudUserMappings
  extends BComponent
{
  public static final Property enabled = newProperty(0, false, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * The station user the application is mapped to, or null.
   */
  public BUser getUser(String appId)
  {
    if (appId == null || appId.isEmpty())
    {
      return null;
    }
    BValue userName = get(SlotPath.escape(appId));
    BUserService service = BUserService.getService();
    if (!(userName instanceof BString) || service == null)
    {
      return null;
    }
    return service.getUser(((BString) userName).getString());
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudUserMappings.class);
}
