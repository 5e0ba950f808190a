package com.tridium.ldap.v2;

import com.tridium.ldap.BConfigurableLdapConfig;
import com.tridium.util.ArrayUtil;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Active Directory configuration properties.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "domain",
  type = "String",
  defaultValue = ""
)
public class BActiveDirectoryConfig extends BConfigurableLdapConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "domain"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code domain} property.
   * @see #getDomain
   * @see #setDomain
   */
  public static final Property domain = newProperty(0, "", null);
  
  /**
   * Get the {@code domain} property.
   * @see #domain
   */
  public String getDomain() { return getString(domain); }
  
  /**
   * Set the {@code domain} property.
   * @see #domain
   */
  public void setDomain(String v) { setString(domain, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * This type.
   */
  public static final Type TYPE = Sys.loadType(BActiveDirectoryConfig.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  protected String getConnectionUser(String username)
  {
    if (!getDomain().equals("") && !username.contains("@"))
    {
      username = username + "@" + getDomain();
    }

    return username;
  }

  /**
   * The user's own password is used for the bind unchanged, because Active Directory binds as the
   * logging-in user rather than a separate service account.
   */
  @Override
  protected String getConnectionPwd(String password)
  {
    return password;
  }

  @Override
  public String[] listConfig()
  {
    // Adds "domain" to the inherited config names so the extra property is listed alongside the
    // base settings.
    return (String[])ArrayUtil.add(super.listConfig(), new String[] { "domain" });
  }
}
