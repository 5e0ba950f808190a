/*
 * Keeps the state for one watched href. watchInit checks the href, records its component and slot,
 * and links the entry into the owning watch's Subscription, whose component events set the changed
 * flag. watchChanges encodes the re-resolved target only when that flag is set, watchRefresh
 * always encodes it, and both clear the flag. watchCleanup unlinks the entry from the
 * subscription.
 */
package com.tridium.obix.watch;

import com.tridium.obix.util.BadUriErr;

import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.io.BIObixWatchable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BWatchEntry is an internal class used by BObixWatch to help
 * contain the state for a watched entity.
 *
 *
 */
@NiagaraType
public class BWatchEntry
  extends BObject
  implements BIObixWatchable
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BWatchEntry.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  BObixWatch watch;
  boolean   changed;
  BComponent comp;
  String   href;
  /**
   * Null when the target is a whole component. In that case markChanges flags this entry for every
   * matching event on that component.
   */
  Slot     slot;
  /**
   * Next entry watching the same component, in the singly linked chain kept by the watch's
   * Subscription.
   */
  BWatchEntry next;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BWatchEntry()
  {
  }

  /**
   * Every method beyond the plain getters goes through watch. An entry that is initialized or
   * polled therefore needs to be built with this constructor.
   */
  public BWatchEntry(BObixWatch w)
  {
    this.watch = w;
  }
  
////////////////////////////////////////////////////////////////
// State 
////////////////////////////////////////////////////////////////

  public BComponent getComponent()
  { 
    return comp;
  }

  public String getWatchHref()
  { 
    return href; 
  }

  public Slot getSlot()
  { 
    return slot; 
  }

////////////////////////////////////////////////////////////////
// BIObixWatchable
////////////////////////////////////////////////////////////////

  public OrdTarget getWatchTarget(Context cx)
  { 
    return watch.getServer().resolve(href, cx);
  }

  public void watchInit(XElem uri, OrdTarget target)
  {
    String str = uri.get("val");
    // A value such as "a/b" is rejected before any field is set or a subscription is made; "a/b/"
    // passes.
    if (!str.endsWith("/")) throw new BadUriErr("Watched URI must end with '/' - " + str);
    this.href = str;
    this.comp = target.getComponent();
    this.slot = target.getSlotInComponent();
    this.watch.subscriber.subscribe(this);
  }

  public void watchCleanup()
  {
    watch.subscriber.unsubscribe(this);
  }

  public void watchChanges(ObixEncoder out, Context cx)
  {
    if (!changed) return;
    // The flag is cleared before encoding. A change that lands while encoding is in progress sets
    // it again, so that change is reported on the next poll.
    changed = false;
    out.setHref(href);
    // The href is resolved again on every poll instead of reusing the target given to watchInit.
    out.encode(watch.getServer().resolve(href, cx));
    out.commit();
  }

  public void watchRefresh(ObixEncoder out, Context cx)
  {
    changed = false;
    out.setHref(href);
    out.encode(watch.getServer().resolve(href, cx));
    out.commit();
  } 

}
