package com.tridium.saml.idp;

import com.tridium.saml.utils.SAMLUtils;
import com.tridium.util.EscUtil;

import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

/**
 * Flags 69 on uniqueId matches 64 + 4 + 1 as a bit mask; the generated slot below uses the same
 * value.
 */
@NiagaraType

@NiagaraProperties({@NiagaraProperty(  
  name = "uniqueId",
  type = "BUuid",
  defaultValue = "BUuid.DEFAULT",
  flags = 69
  
),
@NiagaraProperty(  
	name = "description",
	type = "String",
	defaultValue = ""
),
@NiagaraProperty(
  name = "httpRedirectEndpoint",
  type = "BString",
  defaultValue = "https://localhost:443/saml/idp/auth/httpredirect/cot/",
  flags = 1

),
@NiagaraProperty(
	name = "enabled",
	type = "boolean",
	defaultValue = "true"
),
@NiagaraProperty(
  name = "serviceProviders",
  type = "BStationServiceProviderFolder",
  defaultValue = "new BStationServiceProviderFolder()"
),
@NiagaraProperty(
  name = "users",
  type = "BString",
  defaultValue = "",
  flags = 4
),
@NiagaraProperty(
  name = "authenticationSchemes",
  type = "BString",
  defaultValue = "",
  flags = 4
),
@NiagaraProperty(
  name = "prototypes",
  type = "BPrototypesFolder",
  defaultValue = "new BPrototypesFolder()",
  flags = 5
)

})

/**
 * BCircleOfTrust is a SAML Circle of Trust
 *
 */
@NiagaraAction(
  name = "submitStationDiscoveryJob",
  returnType = "BOrd"
)
public final class BCircleOfTrust

  extends BComponent
{ 

//region Properties

  /**
   * UUID at start, used to confirm that the uniqueId was not manually changed after it was set.
   */
  private BUuid originalUniqueId;

  /**
  * Assigns a new unique id.
  */
  public BCircleOfTrust()
  {
    // Every new instance gets a fresh random UUID. The started() and changed() methods then stop
    // it from being changed while running.
    setUniqueId(BUuid.make());
  }

//region Property "uniqueId"

  /**
   * Slot for the {@code uniqueId} property.
   * UUID of the circle of trust.
   * @see #getUniqueId
   * @see #setUniqueId
   */
  public static final Property uniqueId = newProperty(69, BUuid.DEFAULT, null);

  /**
   * Get the {@code uniqueId} property.
   * UUID of the circle of trust.
   * @see #uniqueId
   */
  public BUuid getUniqueId() { return (BUuid)get(uniqueId); }

  /**
   * Set the {@code uniqueId} property.
   * UUID of the circle of trust.
   * @see #uniqueId
   */
  public void setUniqueId(BUuid v) { set(uniqueId, v, null); }

//endregion Property "uniqueId"
  
//region Property "description"

  /**
  * Slot for the {@code description} property.
  * @see #getDescription
  * @see #setDescription
  */
  public static final Property description = newProperty(0, "",
    null);

  /**
   * Get the {@code description} property.
   * @see #description
   */
  public String getDescription() { return getString(description); }

  /**
   * Set the {@code description} property.
   * @see #description
   */
  public void setDescription(String v) { setString(description, v, null); }

//endregion Property "description"

//region Property "httpRedirectEndpoint"

  /**
   * Slot for the {@code httpRedirectEndpoint} property.
   * Single sign-on HTTP-Redirect binding endpoint
   * @see #getHttpRedirectEndpoint
   * @see #setHttpRedirectEndpoint
   */
  public static final Property httpRedirectEndpoint = newProperty(FLAG_READONLY, "https://localhost:443/saml/idp/auth/httpredirect/cot/", null);

  /**
   * Get the {@code httpRedirectEndpoint} property.
   * Single sign-on HTTP-Redirect binding endpoint
   * @see #httpRedirectEndpoint
   */
  public String getHttpRedirectEndpoint() { return getString(httpRedirectEndpoint); }

  /**
   * Set the {@code httpRedirectEndpoint} property.
   * Single sign-on HTTP-Redirect binding endpoint
   * @see #httpRedirectEndpoint
   */
  public void setHttpRedirectEndpoint(String v) { setString(httpRedirectEndpoint, v, null); }

//endregion Property "httpRedirectEndpoint"

//region Property "enabled"

  /**
  * Slot for the {@code enabled} property.
  * Whether the circle of trust is enabled.
  * @see #getEnabled
  * @see #setEnabled
  */
  public static final Property enabled = newProperty(0, true,
    null);

  /**
   * Get the {@code enabled} property.
   * Whether the circle of trust is enabled.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * Whether the circle of trust is enabled.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

//endregion Property "enabled"
  
//region Property "serviceProviders"

  /**
  * Slot for the {@code serviceProviders} property.
  * @see #getServiceProviders
  * @see #setServiceProviders
  */
  public static final Property serviceProviders = newProperty(0, new BStationServiceProviderFolder(), null);

  /**
   * Get the {@code serviceProviders} property.
   * @see #serviceProviders
   */
  public BStationServiceProviderFolder getServiceProviders() { return (BStationServiceProviderFolder)get(serviceProviders); }

  /**
   * Set the {@code serviceProviders} property.
   * @see #serviceProviders
   */
  public void setServiceProviders(BStationServiceProviderFolder v) { set(serviceProviders, v, null); }

//endregion Property "serviceProviders"

//region Property "users"

  /**
   * Slot for the {@code users} property.
   * @see #getUsers
   * @see #setUsers
   */
  public static final Property users = newProperty(FLAG_HIDDEN, "",
    null);

  /**
   * Get the {@code users} property.
   * @see #users
   */
  public String getUsers() {  return getString(users); }

  /**
   * Set the {@code users} property.
   * @see #users
   */
  public void setUsers(String v) {  setString(users, v, null); }

//endregion Property "users"

//region Property "authenticationSchemes"

  /**
   * Slot for the {@code authenticationSchemes} property.
   * @see #getAuthenticationSchemes
   * @see #setAuthenticationSchemes
   */
  public static final Property authenticationSchemes = newProperty(FLAG_HIDDEN, "",
    null);

  /**
   * Get the {@code authenticationSchemes} property.
   * @see #authenticationSchemes
   */
  public String getAuthenticationSchemes() {  return getString(authenticationSchemes); }

  /**
   * Set the {@code authenticationSchemes} property.
   * @see #authenticationSchemes
   */
  public void setAuthenticationSchemes(String v) {  setString(authenticationSchemes, v, null); }

//endregion Property "authenticationSchemes"
  
//region Property "prototypes"

  /**
   * Slot for the {@code prototypes} property.
   * @see #getPrototypes
   * @see #setPrototypes
   */
  public static final Property prototypes = newProperty(FLAG_HIDDEN | FLAG_READONLY, new BPrototypesFolder(), null);

  /**
   * Get the {@code prototypes} property.
   * @see #prototypes
   */
  public BPrototypesFolder getPrototypes() { return (BPrototypesFolder)get(prototypes); }

  /**
   * Set the {@code prototypes} property.
   * @see #prototypes
   */
  public void setPrototypes(BPrototypesFolder v) { set(prototypes, v, null); }

//endregion Property "prototypes"

  

//region Action "submitStationDiscoveryJob"

  /**
  * Slot for the {@code submitStationDiscoveryJob} action.
  * @see #submitStationDiscoveryJob()
  */
  public static final Action submitStationDiscoveryJob = newAction(0, null);

  /**
   * Invoke the {@code submitStationDiscoveryJob} action.
   * @see #submitStationDiscoveryJob
   */
  public BOrd submitStationDiscoveryJob() { return (BOrd)invoke(submitStationDiscoveryJob, null, null); }

  /** 
   * Handles the {@code submitStationDiscoveryJob} action.
   * @return BOrd always {@link BOrd#DEFAULT}
   */ 
  public BOrd doSubmitStationDiscoveryJob(Context cx)
  {
	  // Placeholder action that always returns BOrd.DEFAULT.
	  return BOrd.DEFAULT;
  }


//endregion Action "submitStationDiscoveryJob"

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCircleOfTrust.class);

//endregion Type

//region Lifecycle

  /**
   * This is invoked when we are being added to a running tree
   */
  public void started()
    throws Exception
  {
    // Parent startup runs first so that the component is fully running before the service is
    // called.
    super.started();
    
    // Records the persisted id as the baseline that changed() reverts to.
    originalUniqueId = getUniqueId();

    // Throws if no BSAMLIdPService is installed, because getService is cast and used directly.
    BSAMLIdPService idPService = (BSAMLIdPService)Sys.getService(BSAMLIdPService.TYPE);
    // Lets the service recompute this circle's endpoint now that it is in the running tree.
    idPService.updateCircleOfTrustEndpoints();
  }
  
//endregion Lifecycle
  
//region Property "changed"

  /**
   * Changed is called to let the object know a property has changed
   * @param prop the property that changed 
   * @param cx the context of the change 
   */
  public void changed(Property prop, Context cx) 
  {
    // Only used as the log text below.
    String warningMessage = "";
    
    super.changed(prop, cx);
    
    // Edits made by the service itself, under ENDPOINT_UPDATE_CONTEXT, are let through; any other
    // edit is overwritten by recomputing the endpoints.
    if (Sys.isStationStarted() && httpRedirectEndpoint.equals(prop) && cx != BSAMLIdPService.ENDPOINT_UPDATE_CONTEXT)
    {
      // The httpRedirectEndpoint is managed by the SAMLIdPService.
      BSAMLIdPService idPService = (BSAMLIdPService)Sys.getService(BSAMLIdPService.TYPE);
      idPService.updateCircleOfTrustEndpoints();
      warningMessage = "The'httpRedirectEndpoint' property is managed by the SAMLIdPService and cannot be modified";
      SAMLUtils.log(Level.WARNING, warningMessage);
    }
    // The revert below fires changed() again, but the value is then equal to the original, so the
    // loop stops after one pass.
    if (isRunning() && uniqueId.equals(prop))
    {
      // The uniqueId should not be changed once the unique ID has been set.
      warningMessage = "The 'uniqueId' cannot be modified. Reverting to original value.";
      setUniqueId(originalUniqueId);
      SAMLUtils.log(Level.WARNING, warningMessage);
    }

  }
  
 
//endregion Property "changed"
  
//region isParentLegal

  /**
  * Is the specified value a valid parent container for this component?
  */
  @Override
  public boolean isParentLegal(BComponent parent)  
  {    
    // Circles of trust may only live in a BCircleOfTrustFolder.
    return parent.getType().is(BCircleOfTrustFolder.TYPE);    
  }
  
  //endregion isParentLegal
  
  /**
   * Returns true if the user's authentication scheme or the user's
   * handle ord is listed as a member of this circle of trust.
   * 
   * @param user BUser
   * @return boolean
   */
  boolean isUserMember(BUser user)
  {
    // Membership is checked by scheme first, then by user.
    String requestedUserScheme = user.getAuthenticationSchemeName();

    // An empty scheme name skips the scheme check, so that an empty entry in the list cannot match
    // it.
    if (!requestedUserScheme.isEmpty())
    {
      // Comma-separated and slot-escaped; each entry is trimmed before being unescaped, so "a, b"
      // matches scheme "b".
      String[] authnSchemes = this.getAuthenticationSchemes().split(",");
      for (String authnScheme : authnSchemes)      
        if (requestedUserScheme.equals(EscUtil.slot.unescape(authnScheme.trim())))
          return true;     
    }

    // Users are matched on their handle ord string, not their display name.
    String requestedUsername = user.getHandleOrd().toString();   
    // An empty users string yields a single empty entry, which never equals a handle ord.
    String[] usernames = this.getUsers().split(",");
    for (String username : usernames)
      if (requestedUsername.equals(EscUtil.slot.unescape(username.trim())))
        return true;

    return false;    
  }
}
