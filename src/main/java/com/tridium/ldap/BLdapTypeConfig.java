/*
 * Type config that builds the LDAP configuration object for an LDAP authentication scheme. It
 * starts with a default type spec and creates the configured type through the inherited make. It
 * then links the new config back to the scheme that holds this type config, so the config can
 * reach its scheme.
 */
package com.tridium.ldap;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeConfig;
import javax.baja.util.BTypeSpec;

@NiagaraType
public class BLdapTypeConfig
  extends BTypeConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLdapTypeConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BLdapTypeConfig()
  {
    // Setting the spec here means a newly created scheme can make a config before anyone picks a
    // type.
    super();
    
    // start with a sensible default
    setTypeSpec(DEFAULT_TYPE_SPEC);
  }
   
////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////  


  public BObject make() 
  { 
    // The made object must be a BConfigurableLdapConfig, and this type config must sit directly
    // under a BLdapAuthenticationScheme; either mismatch raises a ClassCastException.
    BConfigurableLdapConfig config = (BConfigurableLdapConfig)super.make();
    
    // throws a ClassCastException if the parent is not a scheme
    config.setScheme((BLdapAuthenticationScheme)getParent());
    
    return  config;
  }
  
  public TypeInfo getTargetType()
  {
    // Reports BConfigurableLdapConfig as the target type, which is the base that make casts its
    // result to.
    return BConfigurableLdapConfig.TYPE.getTypeInfo();
  }
    
////////////////////////////////////////////////////////////////
// Static members
////////////////////////////////////////////////////////////////
  
  
  static final BTypeSpec DEFAULT_TYPE_SPEC = BTypeSpec.make("ldap:ActiveDirectoryConfig");
  
}
