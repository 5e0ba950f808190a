/*
 * Abstract base for LDAP configuration components that lets a type config read, describe and write
 * a fixed set of settings by name. configList names the settings, and the IConfigurable methods
 * resolve each name against this component's own slots to read the value, fetch its slot facets or
 * store a new value. Each name in configList needs a matching slot on the concrete subclass for
 * these lookups to work.
 */
package com.tridium.ldap;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeConfig;

/**
 *  Base class for LDAP configurations that can be edited through a BTypeConfig.
 */
@NiagaraType
public abstract class BConfigurableLdapConfig
  extends BLdapConfig
  implements BTypeConfig.IConfigurable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfigurableLdapConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  
  
  public static final String[] configList =
    new String[] { "enableConnectionPooling", "connectionUrl", "SSL",
                   "userLoginAttr", "userBase", 
                   "attrEmail", "attrFullName", "attrLanguage", "attrCellPhoneNumber", 
                   "attrPrototype", "cacheExpiration", "connectionTimeout"};
  
////////////////////////////////////////////////////////////////
// IConfigurable interface
////////////////////////////////////////////////////////////////

  /**
   * @see javax.baja.util.BTypeConfig.IConfigurable#listConfig
   */
  public String[] listConfig()
  {
    // Hands out the shared static array rather than a copy, so callers must treat it as read-only;
    // any change would show for every instance.
    return configList;
  }
  
  /**
   * @see javax.baja.util.BTypeConfig.IConfigurable#getConfig
   */  
  public BValue getConfig(String name)
  {
    // Reads the current value of the slot with this name from the component itself.
    return get(name);
  }

  /**
   * @see javax.baja.util.BTypeConfig.IConfigurable#getConfigFacets
   */ 
  public BFacets getConfigFacets(String name)
  {
    return getSlotFacets(getSlot(name));
  }  
  
  /**
   * @see javax.baja.util.BTypeConfig.IConfigurable#setConfig
   */
  public void setConfig(String name, BValue val)
  {
    set(name, val);
  }
}
