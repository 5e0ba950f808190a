package com.tridium.obix.watch;

import com.tridium.obix.server.BObixAgent;
import com.tridium.obix.server.BObixOp;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.PermissionErr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixServer;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.xml.XElem;

/**
 * BObixWatch is an oBIX watch owned by a single user, holding a set
 * of watched hrefs that can be polled for changes or refreshed.
 *
 */
@NiagaraType
@NiagaraProperties({
  // Flag values 256 and 260 differ only in bit 4, so expires carries one extra flag beyond the
  // other op and lease slots.
  @NiagaraProperty(
    name = "lease",
    type = "baja:RelTime",
    defaultValue = "BRelTime.makeSeconds(15)",
    flags = 256
  ),
  @NiagaraProperty(
    name = "expires",
    type = "baja:AbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 260
  ),
  @NiagaraProperty(
    name = "add",
    type = "obixDriver:ObixOp",
    defaultValue = "new BObixOp(\"add\",WATCH_IN,WATCH_OUT)",
    flags = 256
  ),
  @NiagaraProperty(
    name = "remove",
    type = "obixDriver:ObixOp",
    defaultValue = "new BObixOp(\"remove\",WATCH_IN,URN_NIL)",
    flags = 256
  ),
  @NiagaraProperty(
    name = "pollChanges",
    type = "obixDriver:ObixOp",
    defaultValue = "new BObixOp(\"pollChanges\",URN_NIL,WATCH_OUT)",
    flags = 256
  ),
  @NiagaraProperty(
    name = "pollRefresh",
    type = "obixDriver:ObixOp",
    defaultValue = "new BObixOp(\"pollRefresh\",URN_NIL,WATCH_OUT)",
    flags = 256
  ),
  @NiagaraProperty(
    name = "delete",
    type = "obixDriver:ObixOp",
    defaultValue = "new BObixOp(\"delete\",URN_NIL,URN_NIL)",
    flags = 256
  )
})
public class BObixWatch extends BObixAgent implements BObixOp.Parent
{

  // The contract names used by the add, remove and poll ops; doAdd and the poll methods write
  // WATCH_OUT literally, so both must stay in step.
  public static final String WATCH_IN = "obix:WatchIn";
  public static final String WATCH_OUT = "obix:WatchOut";

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /*
  This property is used to implement the lease concept for a watch object.
  It is set when the watch is created.
  */
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "lease"

  /**
   * Slot for the {@code lease} property.
   * This property is used to implement the lease concept for a watch object.
   * It is set when the watch is created.
   * @see com.tridium.obix.watch.BObixWatch#getLease
   * @see com.tridium.obix.watch.BObixWatch#setLease
   */
  public static final Property lease = newProperty(256, BRelTime.makeSeconds(15), null);

  /**
   * Get the {@code lease} property.
   * This property is used to implement the lease concept for a watch object.
   * It is set when the watch is created.
   * @see com.tridium.obix.watch.BObixWatch#lease
   */
  public BRelTime getLease() { return (BRelTime)get(lease); }

  /**
   * Set the {@code lease} property.
   * This property is used to implement the lease concept for a watch object.
   * It is set when the watch is created.
   * @see com.tridium.obix.watch.BObixWatch#lease
   */
  public void setLease(BRelTime v) { set(lease, v, null); }

  //endregion Property "lease"

  //region Property "expires"

  /**
   * Slot for the {@code expires} property.
   * @see com.tridium.obix.watch.BObixWatch#getExpires
   * @see com.tridium.obix.watch.BObixWatch#setExpires
   */
  public static final Property expires = newProperty(260, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code expires} property.
   * @see com.tridium.obix.watch.BObixWatch#expires
   */
  public BAbsTime getExpires() { return (BAbsTime)get(expires); }

  /**
   * Set the {@code expires} property.
   * @see com.tridium.obix.watch.BObixWatch#expires
   */
  public void setExpires(BAbsTime v) { set(expires, v, null); }

  //endregion Property "expires"

  //region Property "add"

  /**
   * Slot for the {@code add} property.
   * @see com.tridium.obix.watch.BObixWatch#getAdd
   * @see com.tridium.obix.watch.BObixWatch#setAdd
   */
  public static final Property add = newProperty(256, new BObixOp("add",WATCH_IN,WATCH_OUT), null);

  /**
   * Get the {@code add} property.
   * @see com.tridium.obix.watch.BObixWatch#add
   */
  public BObixOp getAdd() { return (BObixOp)get(add); }

  /**
   * Set the {@code add} property.
   * @see com.tridium.obix.watch.BObixWatch#add
   */
  public void setAdd(BObixOp v) { set(add, v, null); }

  //endregion Property "add"

  //region Property "remove"

  /**
   * Slot for the {@code remove} property.
   * @see com.tridium.obix.watch.BObixWatch#getRemove
   * @see com.tridium.obix.watch.BObixWatch#setRemove
   */
  public static final Property remove = newProperty(256, new BObixOp("remove",WATCH_IN,URN_NIL), null);

  /**
   * Get the {@code remove} property.
   * @see com.tridium.obix.watch.BObixWatch#remove
   */
  public BObixOp getRemove() { return (BObixOp)get(remove); }

  /**
   * Set the {@code remove} property.
   * @see com.tridium.obix.watch.BObixWatch#remove
   */
  public void setRemove(BObixOp v) { set(remove, v, null); }

  //endregion Property "remove"

  //region Property "pollChanges"

  /**
   * Slot for the {@code pollChanges} property.
   * @see com.tridium.obix.watch.BObixWatch#getPollChanges
   * @see com.tridium.obix.watch.BObixWatch#setPollChanges
   */
  public static final Property pollChanges = newProperty(256, new BObixOp("pollChanges",URN_NIL,WATCH_OUT), null);

  /**
   * Get the {@code pollChanges} property.
   * @see com.tridium.obix.watch.BObixWatch#pollChanges
   */
  public BObixOp getPollChanges() { return (BObixOp)get(pollChanges); }

  /**
   * Set the {@code pollChanges} property.
   * @see com.tridium.obix.watch.BObixWatch#pollChanges
   */
  public void setPollChanges(BObixOp v) { set(pollChanges, v, null); }

  //endregion Property "pollChanges"

  //region Property "pollRefresh"

  /**
   * Slot for the {@code pollRefresh} property.
   * @see com.tridium.obix.watch.BObixWatch#getPollRefresh
   * @see com.tridium.obix.watch.BObixWatch#setPollRefresh
   */
  public static final Property pollRefresh = newProperty(256, new BObixOp("pollRefresh",URN_NIL,WATCH_OUT), null);

  /**
   * Get the {@code pollRefresh} property.
   * @see com.tridium.obix.watch.BObixWatch#pollRefresh
   */
  public BObixOp getPollRefresh() { return (BObixOp)get(pollRefresh); }

  /**
   * Set the {@code pollRefresh} property.
   * @see com.tridium.obix.watch.BObixWatch#pollRefresh
   */
  public void setPollRefresh(BObixOp v) { set(pollRefresh, v, null); }

  //endregion Property "pollRefresh"

  //region Property "delete"

  /**
   * Slot for the {@code delete} property.
   * @see com.tridium.obix.watch.BObixWatch#getDelete
   * @see com.tridium.obix.watch.BObixWatch#setDelete
   */
  public static final Property delete = newProperty(256, new BObixOp("delete",URN_NIL,URN_NIL), null);

  /**
   * Get the {@code delete} property.
   * @see com.tridium.obix.watch.BObixWatch#delete
   */
  public BObixOp getDelete() { return (BObixOp)get(delete); }

  /**
   * Set the {@code delete} property.
   * @see com.tridium.obix.watch.BObixWatch#delete
   */
  public void setDelete(BObixOp v) { set(delete, v, null); }

  //endregion Property "delete"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixWatch.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Constructor
   */
  public BObixWatch()
  {
    // Starts the lease at construction so that a fresh watch is not already expired under the
    // default absolute time.
    renewLease();
  }

////////////////////////////////////////////////////////////////
// Agent callbacks
////////////////////////////////////////////////////////////////

  @Override
  public void stopped() { doCleanup(); }
  
  // Any read of the watch counts as activity and extends its lease.
  @Override
  public String processAttr(String name, String value)
  {
    renewLease();
    if (name.equals("is")) return "obix:Watch";
    return value;
  }

////////////////////////////////////////////////////////////////
// Obix callbacks
////////////////////////////////////////////////////////////////

  public void invoke(BObixOp op, ObixDecoder in, ObixEncoder out)
  {
    // Every failure, including the permission check, goes back to the client as an encoded error
    // rather than being thrown.
    try
    {
      // Checked before taking the lock, so a foreign user cannot block the owner.
      checkUser(in.getUser());
      // Serializes all ops on one watch so entries and change flags are never updated by two
      // requests at once.
      synchronized (mutex)
      {
        // The lease is renewed both before and after the op, so a slow poll cannot leave the watch
        // expiring just as it returns.
        renewLease();
        switch(op.getOpName())
        {
          case "add":        doAdd(in, out);            break;
          case "remove":     doRemove(in, out);        break;
          case "pollChanges": doPollChanges(out, in);    break;
          case "pollRefresh": doPollRefresh(out, in);    break;
          // The null response is encoded first; removing the watch from its parent then triggers
          // stopped, which cleans up all entries.
          case "delete":
            out.encodeNull();
            getParent().asComponent().remove(getName());
            break;
        }
        renewLease();
      }
    }
    catch(Exception e)
    {
      out.encode(e);
    }
  }


////////////////////////////////////////////////////////////////
// Lease management
////////////////////////////////////////////////////////////////

  public boolean  isExpired()              { return getExpires().isBefore(Clock.time()); }
  // With the default 15 second lease the watch expires 15 seconds after the last request;
  // BObixWatchService overrides this with its own default.
  public  void  renewLease()          { setExpires(Clock.time().add(getLease())); }
  public void     setUser(BUser u) { this.user = u; }

////////////////////////////////////////////////////////////////
// Add
////////////////////////////////////////////////////////////////

  protected void doAdd(ObixDecoder in, ObixEncoder out)
  {
    try
    {
      // A malformed request body fails here before any output is written, so the whole response
      // becomes a single error.
      XElem[] hrefs = getHrefs(in);

      //write watch out object
      Obj obj = new Obj().setIs("obix:WatchOut");
      // The watch-out header and the values list are written open, so the entries below are nested
      // inside them.
      obj.write(out, true);

      //write watch values
      obj.initList("values", "obix:obj").write(out, true);

      //commit the header before encoding any kids
      out.commit();

    //walk hrefs and add to watch
    BObixServer server = getServer();

      // Duplicate hrefs in one request are resolved only once, because the first one is cached in
      // entries.
      for(XElem hrefElem : hrefs)
      {
        String href = hrefElem.get("val", null);

        // Items without a val attribute are skipped silently.
        if(href == null)
        {
          continue;
        }

        //check if already being watched
        BIObixWatchable  watched = entries.get(href);
        if (watched == null)
        {
          //resolve href to its OrdTarget
          try
          {
            // A failure to resolve or initialise is reported for that href only, and the remaining
            // hrefs are still processed.
            OrdTarget target = server.resolve(href, in);

            //get agent for this target
            watched = getAgent(target);

            //let watch entry initialize itself
            watched.watchInit(hrefElem, target);

            //cache in entries table
             entries.put(href, watched);
          }
          catch(Exception ex)
          {
            // The href is set before the error so the client can match the error to the item it
            // requested.
            out.setHref(href);
            out.encode(ex);
          }
        }

        //if we have a watch entry, then encode its current value
        if (watched != null)
        {
          try
          {
            // A newly added or already watched href always gets its current value in the add
            // response.
            watched.watchRefresh(out, in);
          }
          catch(Exception ex)
          {
            out.setHref(href);
            out.encode(ex);
          }
        }

        //commit to force any errors through
        out.commit();
      }

      // Closes the values list and then the watch-out object, in the reverse order they were
      // opened.
      obj.setElement("list").endElem(out);
      obj.reset().endElem(out);
    }
    catch(Exception x)
    {
      out.encode(x);
    }
  }

////////////////////////////////////////////////////////////////
// Poll Changes
////////////////////////////////////////////////////////////////

  protected void doPollChanges(ObixEncoder out, Context cx)
  {
    //walk entries and invoke watchChanges()
    Obj obj = new Obj().setIs("obix:WatchOut");
    // The same WatchOut framing as doAdd; only entries flagged since the last poll write anything,
    // so the list may be empty.
    obj.write(out, true);

    //write watch values
    obj.initList("values", "obix:obj").write(out, true);

    //enum through entries
    for (BIObixWatchable w : entries.values())
    {
      // Each entry clears its own flag when it reports, so a change is reported once.
      w.watchChanges(out, cx);
    }

    obj.setElement("list").endElem(out);
    obj.reset().endElem(out);
  }

////////////////////////////////////////////////////////////////
// Poll Refresh
////////////////////////////////////////////////////////////////

  protected void doPollRefresh(ObixEncoder out, Context cx)
  {
    //walk entries and invoke watchRefresh()
    Obj obj = new Obj().setIs("obix:WatchOut");
    // Unlike pollChanges, every entry reports its current value whether or not it changed.
    obj.write(out, true);

    //write watch values
    obj.initList("values", "obix:obj").write(out, true);

    //enum through entries
    for (BIObixWatchable w : entries.values())
    {
      w.watchRefresh(out, cx);
    }

    obj.setElement("list").endElem(out);
    obj.reset().endElem(out);
  }

  ////////////////////////////////////////////////////////////////
  // Remove
  ////////////////////////////////////////////////////////////////

protected void doRemove(ObixDecoder in, ObixEncoder out)
  {
    // Hrefs that are not being watched are ignored, so removing twice succeeds.
    try
    {
      XElem[] hrefs = getHrefs(in);
      for(XElem hrefElem : hrefs)
      {
        String href = hrefElem.get("val", null);
        if(href == null) continue;

        //lookup and cleanup watch entry
        BIObixWatchable  e = entries.remove(href);
        if (e != null)
          e.watchCleanup();
      }

      //return empty on success
      out.encodeNull();
    }
    catch(Exception x)
    {
      out.encode(x);
    }
  }

////////////////////////////////////////////////////////////////
// Cleanup
////////////////////////////////////////////////////////////////

    void doCleanup()
    {
        // Entries stay in the map after cleanup; only their subscriptions are released.
        entries.values().forEach(BIObixWatchable::watchCleanup);
    }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  BObixServer getServer()
  {
    // The enclosing server is found once by walking parents and then cached; it stays null if
    // there is no server ancestor.
    if (server == null)
    {
      for (BComplex o = this; o != null && server == null; o = o.getParent())
      {
        if (o instanceof BObixServer)
          server = (BObixServer)o;
      }
    }
    return server;
  }

  // Prefers the target itself, then the first watchable agent on it, and otherwise falls back to a
  // generic entry bound to this watch.
  private BIObixWatchable getAgent(OrdTarget tgt)
  {
    BObject obj = tgt.get();
    if(obj instanceof BIObixWatchable)
    {
      return (BIObixWatchable)obj;
    }
    AgentList list = obj.getAgents(tgt);
    int size = list.size();
    for (int i = 0; i < size; ++i)
    {
      AgentInfo info = list.get(i);
      if (info.getAgentType().is(BIObixWatchable.TYPE.getTypeInfo()))
      {
        return (BIObixWatchable)info.getInstance();
      }
    }

    // fall back to a generic watch entry
    return new BWatchEntry(this);
  }

  //region getHrefs
  protected XElem[] getHrefs(ObixDecoder in) throws Exception {
    // Expects the request body to contain a list of items, each carrying the href in its val
    // attribute.
    XElem e = in.getDocument();
    e = e.elem("list");
    return e.elems();
  }
  //endregion

  private void checkUser(BUser requestUser) {

    // Users are compared by reference, so only the very user object recorded at creation passes.
    if (requestUser != user) {
      throw new PermissionErr("Cannot access/modify another user's watch");
    }
  }


////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  static class Subscription extends Subscriber
  {
    /**
     * Entries watching the same component form a singly linked chain through next, with the newest
     * at the head of the map.
     */
    public void subscribe(BWatchEntry e)
    {
      // only targets within a component can be subscribed
      BComponent c = e.getComponent();
      if (c == null) return;

      // put on subscriptions list
      if (subscriptions == null) subscriptions = new ConcurrentHashMap<>();
      BWatchEntry x = subscriptions.get(c);
      // Links the new entry ahead of any existing chain before replacing the head.
      if (x != null) e.next = x;
      subscriptions.put(c, e);

      // subscribe in component space
      subscribe(c);
    }

    /**
     * The component subscription is released only when the last entry for that component is
     * removed.
     */
    public void unsubscribe(BWatchEntry e)
    {
      // remove from subscription mapping
      if (subscriptions == null) return;
      
      BComponent c = e.getComponent();
      if (c == null) return;

      BWatchEntry x = subscriptions.get(c);
      if (x == null) return;
      
      // Removing the head either promotes the next entry or empties the chain.
      if (x == e)
      {
        x = x.next;
        if (x == null)
        {
          unsubscribe(c);
          subscriptions.remove(c);
        }
        else
        {
          subscriptions.put(c, x);
        }
      }
      else
      {
        // Otherwise walks the chain and unlinks the entry in place; an entry not found is left
        // untouched.
        BWatchEntry prev = x;
        x = x.next;
        while(x != null)
        {
          if (x == e) { prev.next = x.next; return;  }
          prev = x;
          x = x.next;
        }
      }
    }

    public void event(BComponentEvent event)
    {
      switch(event.getId())
      {
        // Only these event ids mark entries changed; every other component event is ignored.
        case 0:
        case 1:
        case 3:
        case 4:
          markChanges(event);
          break;
      }
    }

    public void markChanges(BComponentEvent event)
    {
      BComponent c = event.getSourceComponent();
      Slot s = event.getSlot();
      // A watch on the whole component, where the slot is null, is marked by a change to any slot.
      for(BWatchEntry e = subscriptions.get(c); e != null; e = e.next)
      {
        // if the entry is for all slots, or slot matches
        if (e.getSlot() == null || e.getSlot() == s) e.changed = true;
      }
    }

    /**
     * Created lazily on the first subscribe; markChanges assumes it exists, which holds because
     * events arrive only after a subscribe.
     */
    Map<BComponent, BWatchEntry> subscriptions;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  Map<String, BIObixWatchable> entries = new ConcurrentHashMap<>();
  // Private lock object, so outside code cannot synchronize on the watch and stall its ops.
  private final Object mutex = new Object();
  BObixServer server;
  Subscription subscriber = new Subscription();
  BUser user;

}
