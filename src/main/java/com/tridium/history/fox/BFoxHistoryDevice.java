/*
 * Represents a history device in a Fox history space, created with its parent space, a name and
 * optional fixed permissions. Permission checks use the fixed set or fall back to the space, while
 * both category mask lookups throw.
 */
package com.tridium.history.fox;

import javax.baja.category.BCategoryMask;
import javax.baja.history.BHistoryDevice;
import javax.baja.security.BPermissions;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxHistoryDevice extends BHistoryDevice {

  /**
   * Permissions may be null here, which makes every later getPermissions call ask the parent
   * space.
   */
  public BFoxHistoryDevice(BFoxHistorySpace parent, String deviceName, BPermissions permissions)
  {
    super(parent, deviceName);
    this.permissions = permissions;
  }

  @Override
  public Type getType() {
    return TYPE;
  }

  public BPermissions getPermissions(Context cx)
  {
    // A device built without permissions takes those the station gives its history space.
    if(permissions != null)
    {
      return permissions;
    }
    return fox().getPermissions(cx);
  }

  private BFoxHistorySpace fox()
  {
    // Cast of the device's space, which getPermissions uses for its fallback.
    return (BFoxHistorySpace)getSpace();
  }
  public BCategoryMask getAppliedCategoryMask(){
    // Both category lookups always throw, so any caller needing a category mask must catch
    // BajaRuntimeException.
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }
  public BCategoryMask getCategoryMask(){
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  /**
   * Loaded once per class and returned by getType for every instance.
   */
  public static final Type TYPE = Sys.loadType(BFoxHistoryDevice.class);

  private BPermissions permissions;


}
