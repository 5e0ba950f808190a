// Stand-in for the station's user framework (javax.baja.user): a station user, a child of the user
// service; its name is its slot name, its credentials sit in its authenticator.
package javax.baja.user;

import java.security.Principal;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.authn.BAuthenticationService;

public class BUser
  extends BComponent
  implements Principal, javax.baja.sys.Context
{
  public static final Property authenticationSchemeName = newProperty(0, "DigestScheme", javax.baja.sys.BFacets.make("fieldEditor", "workbench:AuthenticationSchemeFE"));
  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }
  public void setAuthenticationSchemeName(String v) { setString(authenticationSchemeName, v, null); }
  /** The user's account settings, as a user prototype hands them on. */
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  /** Whether the user may be signed in more than once at a time (kept off the slot sheet here). */
  public boolean getAllowConcurrentSessions() { return allowConcurrentSessions; }
  public void setAllowConcurrentSessions(boolean v) { allowConcurrentSessions = v; }
  private boolean allowConcurrentSessions = true;
  public static final Property expiration = newProperty(0, javax.baja.sys.BAbsTime.NULL, javax.baja.sys.BFacets.make("fieldEditor", "workbench:ExpirationFE"));
  public javax.baja.sys.BAbsTime getExpiration() { return (javax.baja.sys.BAbsTime)get(expiration); }
  public void setExpiration(javax.baja.sys.BAbsTime v) { set(expiration, v, null); }
  /** True once a set expiration has passed. */
  public boolean isExpired() { return !getExpiration().isNull() && getExpiration().getMillis() <= javax.baja.sys.Clock.millis(); }
  public static final Property fullName = newProperty(0, "", null);
  public void setFullName(String v) { setString(fullName, v, null); }
  public static final Property email = newProperty(0, "", null);
  public String getEmail() { return getString(email); }
  public void setEmail(String v) { setString(email, v, null); }
  public static final Property language = newProperty(0, "", null);
  public String getLanguage() { return getString(language); }
  public void setLanguage(String v) { setString(language, v, null); }
  public static final Property cellPhoneNumber = newProperty(0, "", null);
  public String getCellPhoneNumber() { return getString(cellPhoneNumber); }
  public void setCellPhoneNumber(String v) { setString(cellPhoneNumber, v, null); }
  /** The names of the user's roles, comma separated. */
  public static final Property roles = newProperty(0, "", javax.baja.sys.BFacets.make("fieldEditor", "workbench:RoleFE"));
  public String getRoles() { return getString(roles); }
  /** The identifiers of the user's roles. */
  public java.util.Set<String> getRoleIds() { return splitRoles(getRoles()); }
  /** The user's permissions per category as the role service gives them (the user's permissions map). */
  public javax.baja.security.BPermissionsMap getPermissions(javax.baja.role.BIRoleService service) { return getPermissions(); }
  /** The role identifiers of a roles text (comma separated), in order. */
  public static java.util.Set<String> splitRoles(String roles)
  {
    java.util.Set<String> set = new java.util.LinkedHashSet<>();
    if (roles != null) for (String r : roles.split(",")) if (!r.trim().isEmpty()) set.add(r.trim());
    return set;
  }
  public void setRoles(String v) { setString(roles, v, null); }
  /** The name of the prototype the user was made from. */
  public static final Property prototypeName = newProperty(0, "", null);
  public String getPrototypeName() { return getString(prototypeName); }
  public void setPrototypeName(String v) { setString(prototypeName, v, null); }

  public static final Property authenticator = newProperty(0, new BPasswordAuthenticator(), null);
  public BAbstractAuthenticator getAuthenticator() { return (BAbstractAuthenticator)get(authenticator); }
  public void setAuthenticator(BAbstractAuthenticator v) { set(authenticator, v, null); }

  /** True for a user synchronized from another station. */
  public static final Property networkUser = newProperty(0, false, javax.baja.sys.BFacets.make("fieldEditor", "workbench:NetworkUserFE"));
  public boolean getNetworkUser() { return getBoolean(networkUser); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  /** The user whose request is being served on this thread, or null (the stand-in station runs its
   *  scripts as the system, no user; a fox request runs as its session's user). */
  public static BUser getCurrentAuthenticatedUser() { return CURRENT.get(); }

  /** The host's hook: the user of the request this thread now serves (null for none); the one before. */
  public static BUser setCurrentAuthenticatedUser(BUser user)
  {
    BUser before = CURRENT.get();
    CURRENT.set(user);
    return before;
  }
  private static final ThreadLocal<BUser> CURRENT = new ThreadLocal<>();

  /** The stand-in has no permission model (as OrdTarget.canRead/canWrite): every user may read and write. */
  public void checkRead(javax.baja.sys.BComponent c, javax.baja.sys.Slot slot) {}
  public void checkWrite(javax.baja.sys.BComponent c, javax.baja.sys.Slot slot) {}

  /** The user's own permissions: those set on the user, else (the stand-in) all of them. */
  public javax.baja.security.BPermissionsMap getPermissions() { return permissionsMap != null ? permissionsMap : javax.baja.security.BPermissionsMap.SUPER_USER; }
  public void setPermissions(javax.baja.security.BPermissionsMap v) { permissionsMap = v; }
  private volatile javax.baja.security.BPermissionsMap permissionsMap;

  /** The permissions the user's roles give (the stand-in has no role model: all of them). */
  public javax.baja.security.BPermissionsMap getRoleBasedPermissions() { return javax.baja.security.BPermissionsMap.SUPER_USER; }

  /** The roles the user holds: none in the stand-in. */
  public javax.baja.role.BIRole[] getRoleSet() { return new javax.baja.role.BIRole[0]; }

  /** As a context, a user has no facets and is its own user. */
  public javax.baja.sys.BFacets getFacets() { return javax.baja.sys.BFacets.NULL; }
  public BUser getUser() { return this; }

  /** The permissions this user has on the component (the stand-in grants what the component grants). */
  public javax.baja.security.BPermissions getPermissionsFor(BComponent component) { return component.getPermissions(null); }

  /** The permissions on an object that is no component (such as a history): those on the station. */
  public javax.baja.security.BPermissions getPermissionsFor(javax.baja.sys.BObject o)
  {
    return getPermissionsFor(o instanceof BComponent ? (BComponent)o : javax.baja.sys.Sys.getStation());
  }
  public javax.baja.security.BPermissions getPermissionsFor(javax.baja.sys.BIObject o) { return getPermissionsFor(o instanceof javax.baja.sys.BObject ? (javax.baja.sys.BObject)o : null); }

  /** Throws a PermissionException unless the user has the permissions on the component. */
  public void check(BComponent component, javax.baja.security.BPermissions required)
  {
    if (!getPermissionsFor(component).has(required.getMask()))
      throw new javax.baja.security.PermissionException("no permission on " + component.getName());
  }

  /** Throws a PermissionException unless the user has the permissions on the object. */
  public void check(javax.baja.security.BIProtected object, javax.baja.security.BPermissions required)
  {
    if (object instanceof BComponent) check((BComponent)object, required);
    else check(javax.baja.sys.Sys.getStation(), required);
  }

  /** Throws a PermissionException unless the user may invoke the action (an operator action: operator invoke, else admin invoke). */
  public void checkInvoke(BComponent component, javax.baja.sys.Action action)
  {
    check(component, javax.baja.sys.Flags.isOperator(component, action) ? javax.baja.security.BPermissions.operatorInvoke : javax.baja.security.BPermissions.adminInvoke);
  }

  /** The user's name: its slot name. */
  public String getUsername() { return getName(); }

  /** The ords of the user's home page and nav file (box sys channel). */
  public static final Property homePage = newProperty(0, javax.baja.naming.BOrd.NULL, null);
  public javax.baja.naming.BOrd getHomePage() { return (javax.baja.naming.BOrd)get(homePage); }
  public static final Property navFile = newProperty(0, javax.baja.naming.BOrd.NULL, null);
  public javax.baja.naming.BOrd getNavFile() { return (javax.baja.naming.BOrd)get(navFile); }
  /** The user's full name, else its user name. */
  public String getFullName() { String n = getString(fullName); return n.isEmpty() ? getName() : n; }

  /** The authentication service's scheme of this user's scheme name, or null. */
  public BAuthenticationScheme getAuthenticationScheme()
  {
    BAuthenticationService service = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE).orElse(null);
    return service == null ? null : service.getScheme(getAuthenticationSchemeName());
  }
}
