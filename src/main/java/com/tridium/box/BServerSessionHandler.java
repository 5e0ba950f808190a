package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base component type to handle custom Box server session events for websocket connections.
 * Must be a child of BServerSession.
 *
 */
public abstract class BServerSessionHandler
  extends BComponent
{

////////////////////////////////////////////////////////////////
// properties
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "created"

  /**
   * Slot for the {@code created} property.
   * @see #getCreated
   * @see #setCreated
   */
  public static final Property created = newProperty(65, BAbsTime.NULL, null);
  
  /**
   * Get the {@code created} property.
   * @see #created
   */
  public BAbsTime getCreated() { return (BAbsTime)get(created); }
  
  /**
   * Set the {@code created} property.
   * @see #created
   */
  public void setCreated(BAbsTime v) { set(created, v, null); }

  //endregion Property "created"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system; getType returns this instance, so it must stay
   * in step with the class.
   */
  public static final Type TYPE = Sys.loadType(BServerSessionHandler.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fw
////////////////////////////////////////////////////////////////

  @Override public final Object fw(int id, Object a, Object b, Object c, Object d) {
    // Ids 11 and 12 are handled as started and stopped; every id, handled or not, is still passed
    // to super.fw afterwards.
    switch (id) {
      case 11: // started
        fwStarted();
        break;
      case 12: // stopped
        fwStopped();
        break;
    }
    return super.fw(id, a, b, c, d);
  }

  /**
   * Stamps created at start, so the property holds the start time of the current run rather than
   * construction time.
   */
  private void fwStarted()
  {
    // The level check avoids building the path string when FINE logging is off.
    if( log.isLoggable(Level.FINE) )
    {
      log.fine("Server Session Handler Started: " + toPathString());
    }
    setCreated(BAbsTime.now());
  }

  private void fwStopped()
  {
    if( log.isLoggable(Level.FINE) )
    {
      log.fine("Server Session Handler Stopped: " + toPathString());
    }
  }

////////////////////////////////////////////////////////////////
// ParentSpace
////////////////////////////////////////////////////////////////

  /**
   * A ServerSessionHandler's parent must be a BServerSession
   *
   * @param parent the potential parent.
   * @return true if the interface is legal for this parent.
   */
  @Override
  public final boolean isParentLegal(BComponent parent) {
    // Placing the handler under any other parent is refused, which is why getServerSession can
    // cast its parent without a check.
    return (parent instanceof BServerSession);
  }

////////////////////////////////////////////////////////////////
// BServerSessionHandler
////////////////////////////////////////////////////////////////

  /**
   * Convenience method to remove this BServerSessionHander from the Component Tree.
   */
  public final void delete()
  {
    ((BComponent)getParent()).remove(this);
  }

  /**
   * Cast is backed by isParentLegal; while unparented getParent gives no session.
   */
  public final BServerSession getServerSession() { return (BServerSession)getParent(); }

  /**
   * Initialize this handler given an INIT message
   * @param key The data of the incoming INIT message
   * @param op The incoming operation
   * @throws Exception
   */
  public abstract Object init(Object key, BoxOp op)
    throws Exception;

  /**
   * Called when this session is being closed. Even if this handler
   * has been doing some work in the background, it must immediately
   * stop doing this work when this method is called by the BServerSession.
   * @param op the superseding operation
   * @throws Exception
   * @return value to sent back as the DETACH response
   */
  public Object detachEvents(BoxOp op) throws Exception { return null; }

  /**
   * Service an incoming EVT message.
   * @param key the String key for the message
   * @param body the body of the incoming EVT message
   * @param out the BoxWriter to use to send messages out to the client
   * @param op the BoxOp that represents the original INIT request
   * @throws Exception
   */
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
    throws Exception { return false; }

////////////////////////////////////////////////////////////////
// Permissions helpers
////////////////////////////////////////////////////////////////

  protected static void checkReadPermissions(BIProtected obj, Context cx)
  {
    // Only operatorRead is tested; other bits in perm do not affect the result.
    BPermissions perm = obj.getPermissions(cx);
    if( !perm.has(BPermissions.operatorRead) )
    {
      // The message shows the held permissions next to the one required.
      throw new PermissionException(perm + " < " + BPermissions.operatorRead);
    }
  }

  /**
   * Non-throwing form of checkReadPermissions for callers that skip objects instead of failing.
   */
  protected static boolean hasReadPermissions(BIProtected obj, Context cx)
  {
    BPermissions perm = obj.getPermissions(cx);
    return perm.has(BPermissions.operatorRead);
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("box.serverSessionHandler");
}
