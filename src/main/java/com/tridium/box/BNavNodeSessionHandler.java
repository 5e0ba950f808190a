/*
 * Lets a box session browse the children of one nav root (history:, file:^ or alarm:) and relays
 * changes made under it. init checks the requested ord, resolves targetNode, keeps the user's
 * context in cx, records spaceOrd and registers with the nav root. From then on navEvent turns
 * matching, readable events into JSON and queues them in navEvents, and detachEvents drains that
 * queue. Both navChildren and navEvent keep only nodes that isNavNodeSupported places under
 * targetNode. The listener stays registered until stopped is called.
 */
package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BIProtected;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNavNodeSessionHandler gives access to the children of a supported nav
 * tree (history:, file:^ or alarm:) and forwards the nav events of that
 * tree which the user is allowed to read.
 */
@NiagaraType()
@NiagaraSlots(properties = @NiagaraProperty(name = "spaceOrd", type = "baja:Ord", defaultValue = "BOrd.DEFAULT"))
public class BNavNodeSessionHandler
  extends BServerSessionHandler
  implements NavListener
{

  @Override
  public Object init(Object arg, BoxOp op)
    throws Exception
  {
    // The ord is relativized to the session before the comparison, so the ord passes only when its
    // relativized form equals one of the supported ords exactly; any other ord throws.
    BOrd ord = BOrd.make(arg.toString());
    BOrd relativized = ord.relativizeToSession();
    boolean found = false;
    for (BOrd o : supportedTargetNodes)
    {
      if (o.equals(relativized))
      {
        found = true;
        break;
      }
    }

    if (!found)
    {
      throw new Exception("Target Nav Node unsupported: " + ord);
    }

    // The ord as given, not the relativized one, is resolved. cx keeps the user and language
    // because navEvent calls arrive without a BoxOp.
    targetNode = (BINavNode) ord.get(null, op);
    cx = new BasicContext(op.getUser(), op.getLanguage());
    if (targetNode instanceof BIProtected)
    {
      checkReadPermissions((BIProtected) targetNode, op);
    }
    // spaceOrd is set before the listener is added, because navEvent drops every event while
    // spaceOrd is null.
    setSpaceOrd(ord);
    BNavRoot.INSTANCE.addNavListener(this);
    return null;
  }

  @Override
  public boolean service(String key, Object body, BoxWriter out, BoxOp op)
    throws Exception
  {
    // Only "navChildren" is handled; any other key returns false so the caller can treat it as
    // unhandled.
    switch (key)
    {
      case "navChildren":
        navChildren((String) body, out, op);
        return true;
    }
    return false;
  }

  private void navChildren(String navOrdStr, BoxWriter out, BoxOp op)
    throws IOException
  {
    // The ord string comes straight from the request body, so the node is rejected if it lies
    // outside the target subtree and is checked for read permission before its children are
    // listed.
    BINavNode node = (BINavNode) BOrd.make(navOrdStr).get(BLocalHost.INSTANCE, op);
    if (!isNavNodeSupported(node))
    {
      throw new IOException("Nav Node isn't supported");
    }
    if (node instanceof BIProtected)
    {
      checkReadPermissions((BIProtected) node, op);
    }

    out.array();
    // Children pass BNavContainer.filter for the op, then each one must lie in the subtree and, if
    // protected, be readable; the result is a JSON array that may be empty.
    for (BINavNode navNode : BNavContainer.filter(node.getNavChildren(), op))
    {
      if (isNavNodeSupported(navNode) && (!(navNode instanceof BIProtected) || hasReadPermissions((BIProtected) navNode, op)))
      {
        out.value(encodeNavNode(navNode, op));
      }
    }
    out.endArray();
  }

  private JSONObject encodeNavNode(BINavNode node, Context cx)
    throws IOException
  {
    // The ord is normalized so clients get a single canonical form; the five keys written here are
    // the ones navEvent also sends as "newNode".
    BOrd ord = node.getNavOrd().normalize();
    JSONObject obj = new JSONObject();
    obj.put("navName", node.getNavName());
    obj.put("displayName", node.getNavDisplayName(cx));
    obj.put("ord", ord.toString());
    obj.put("icon", node.getNavIcon().encodeToString());
    obj.put("typeSpec", node.getType().toString());
    return obj;
  }

  public void stopped()
  {
    //
    // Remove listening to Nav Tree events
    //
    BNavRoot.INSTANCE.removeNavListener(this);
  }


  // returns and clears the pending nav events
  @Override
  public Object detachEvents(BoxOp op) throws Exception
  {
    // Copying and clearing under the same lock that navEvent uses to add means no event is lost or
    // sent twice; null means nothing is pending.
    synchronized (navEvents)
    {
      if (navEvents.isEmpty())
      {
        return null;
      }
      JSONArray navEventArray = new JSONArray();
      navEvents.forEach(navEventArray::put);
      navEvents.clear();
      return navEventArray;
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // NavListener INTERFACE
  /////////////////////////////////////////////////////////////////////////

  public void navEvent(NavEvent event)
  {
    BOrd parentOrd = event.getParentOrd();
    BINavNode parent = event.getParent();
    // When the event has no parent ord, the parent node's own nav ord is used; with neither, the
    // event is dropped.
    if ((parentOrd == null || parentOrd.isNull()) && parent != null)
    {
      parentOrd = parent.getNavOrd();
    }
    if (parentOrd == null || parentOrd.isNull())
    {
      return;
    }

    parentOrd = parentOrd.normalize();
    final BOrd spaceOrd = getSpaceOrd();
    if (spaceOrd.isNull())
    {
      return;
    }
    if (parent == null)
    {
      // If the event did not carry the parent node, it is resolved from the ord using the stored
      // user context.
      parent = (BINavNode) parentOrd.get(BLocalHost.INSTANCE, cx);
    }
    if (!isNavNodeSupported(parent))
    {
      return;
    }

    String id;
    // Event ids 1 through 5 map to the names sent to the client; any other id drops the event.
    switch (event.getId())
    {
      case 1:
        id = "added";
        break;
      case 2:
        id = "removed";
        break;
      case 3:
        id = "renamed";
        break;
      case 4:
        id = "reordered";
        break;
      case 5:
        id = "replaced";
        break;
      default:
        id = null;
    }
    if (id == null)
    {
      return;
    }

    if (parent instanceof BIProtected)
    {
      // Permissions are checked against cx, the user who opened the session, not the code that
      // fired the event.
      if (!hasReadPermissions((BIProtected) parent, cx))
      {
        return;
      }
    }

    final JSONObject obj = new JSONObject();
    obj.put("id", id);
    obj.put("ord", parentOrd.toString());
    if (event.getNewChildName() != null)
    {
      // A new child that can't be found, isn't readable or fails to encode drops the whole event,
      // so the client never gets a partial entry.
      final BINavNode child = parent.getNavChild(event.getNewChildName());
      if (child == null)
      {
        return;
      }
      if (child instanceof BIProtected)
      {
        if (!hasReadPermissions((BIProtected) child, cx))
        {
          return;
        }
      }

      try
      {
        obj.put("newNode", encodeNavNode(child, cx));
      }
      catch (IOException e)
      {
        log.log(Level.WARNING, "Could not encode Nav Node", e);
        return;
      }
    }
    if (event.getOldChildName() != null)
    {
      obj.put("oldName", event.getOldChildName());
    }
    // Add event and notify session should transmit event when ready
    synchronized (navEvents)
    {
      navEvents.add(obj);
    }
    // The session is notified after the lock is released, so detachEvents can take the lock during
    // the notification.
    getServerSession().newEvents(this);
  }


  /**
   * Files are first checked for read permission with a null context. The parent chain is then
   * walked inside doPrivileged, and a node counts only when the walk reaches targetNode by
   * identity. A null node, or any node before init sets targetNode, returns false.
   */
  private boolean isNavNodeSupported(BINavNode node)
  {
    // files without read permission are not supported
    if (node instanceof BIFile && !hasReadPermissions((BIFile) node, null))
    {
      return false;
    }
    return AccessController.doPrivileged(
      (PrivilegedAction<Boolean>) () ->
      {
        for (BINavNode n = node; n != null; n = n.getNavParent())
        {
          if (n == targetNode)
          {
            return true;
          }
        }
        return false;
      });
  }

  /////////////////////////////////////////////////////////////////////////
  // PROPERTIES
  /////////////////////////////////////////////////////////////////////////

  /**
   * The Nav Node Ord that spawned this session
   * baja:Ord
   */
  public static final Property spaceOrd = newProperty(0, BOrd.DEFAULT, null);

  public BOrd getSpaceOrd()
  {
    return (BOrd) get(spaceOrd);
  }

  public void setSpaceOrd(BOrd v)
  {
    set(spaceOrd, v, null);
  }

  /////////////////////////////////////////////////////////////////////////
  // BClass DEFINITIONS
  /////////////////////////////////////////////////////////////////////////
  //region BClass defintions
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNavNodeSessionHandler.class);
  //endregion

  /////////////////////////////////////////////////////////////////////////
  // MEMBERS
  /////////////////////////////////////////////////////////////////////////

  private Context cx;
  private BINavNode targetNode;

  /////////////////////////////////////////////////////////////////////////
  // statics
  /////////////////////////////////////////////////////////////////////////


  private static final BOrd[] supportedTargetNodes =
    {BOrd.make("history:"), BOrd.make("file:^"), BOrd.make("alarm:")};

  private static final Logger log = Logger.getLogger("box.spacenode");
  /**
   * Pending event objects, in arrival order, waiting for detachEvents; every access synchronizes
   * on this list.
   */
  private final ArrayList<JSONObject> navEvents = new ArrayList<>();
}
