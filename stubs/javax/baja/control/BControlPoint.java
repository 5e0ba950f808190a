// Stand-in for the framework's control points (javax.baja.control): a point computes its out in
// onExecute(out, cx) when it executes: on the execute action, and when an input (any property but out)
// changes while it runs. Its extensions then see the new out.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BControlPoint extends BComponent implements BIStatus, javax.baja.status.BIStatusValue
{
  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);
  /** The point's facets; each kind of point declares its own default. */
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Action execute = newAction(Flags.HIDDEN, null);

  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt)get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  public void execute() { invoke(execute, null, null); }

  public void doExecute()
  {
    if (executing) return;
    executing = true;
    try
    {
      BStatusValue out = getOutStatusValue();
      onExecute(out, null);
      for (BPointExtension ext : getChildren(BPointExtension.class)) ext.onExecute(out, null);
    }
    finally { executing = false; }
  }

  /** Computes out; the default takes the value the proxy extension read. */
  public void onExecute(BStatusValue out, Context cx)
  {
    BStatusValue read = getProxyExt().getReadValue();
    if (read != null) out.setValueAndStatus(read);
  }

  public void started() throws Exception { execute(); }

  /** The point's extensions (its proxy extension among them). */
  public BPointExtension[] getExtensions() { return getChildren(BPointExtension.class); }

  /**
   * Asks the extensions again whether one needs the point subscribed all the time: while one does,
   * the proxy extension reads as for a watched point.
   */
  public void checkExtensionsRequireSubscription()
  {
    boolean need = false;
    for (BPointExtension e : getExtensions()) need |= e.requiresPointSubscription();
    if (need == extSubscribed) return;
    extSubscribed = need;
    if (need) getProxyExt().pointSubscribed();
    else if (!isSubscribed()) getProxyExt().pointUnsubscribed();
  }
  private boolean extSubscribed;

  /** Tells the proxy extension that the point is watched, so that it reads its value. */
  public void subscribed() { getProxyExt().pointSubscribed(); }
  public void unsubscribed() { getProxyExt().pointUnsubscribed(); }

  public void changed(Property p, Context cx)
  {
    if (!isRunning() || p == getOutProperty() || (getFlags(p) & Flags.READONLY) != 0) return;
    execute();
  }

  public Property getOutProperty() { return (Property)getSlot("out"); }
  public BStatusValue getOutStatusValue() { return (BStatusValue)get(getOutProperty()); }
  public BStatusValue getStatusValue() { return getOutStatusValue(); }
  public BStatus getStatus() { return getOutStatusValue().getStatus(); }

  public BFacets getFacets() { Slot s = getSlot("facets"); return s == null ? BFacets.NULL : (BFacets)get((Property)s); }
  public void setFacets(BFacets v) { set((Property)getSlot("facets"), v, null); }

  public BFacets getSlotFacets(Slot slot)
  {
    if (slot == getOutProperty()) return getFacets();
    return super.getSlotFacets(slot);
  }

  public boolean isWritablePoint() { return this instanceof BIWritablePoint; }

  public String toString(Context cx) { return getOutStatusValue().toString(cx); }

  /**
   * The priority scheme of the writable points: the first of in1..in16 whose status is not null
   * sets out, else fallback; the level that won is the status facet activeLevel (17 = fallback).
   */
  void executePriority(BStatusValue out)
  {
    BStatusValue win = (BStatusValue)get("fallback");
    int level = 17;
    for (int i = 1; i <= 16; i++)
    {
      BStatusValue in = (BStatusValue)get("in" + i);
      if (in != null && !in.getStatus().isNull()) { win = in; level = i; break; }
    }
    out.setValueValue(win.getValueValue());
    out.setStatus(BStatus.make(BStatus.make(win.getStatus().getBits()), "activeLevel",
                               javax.baja.control.enums.BPriorityLevel.make(level)));
  }

  public static final Type TYPE = Sys.loadType(BControlPoint.class);
  public Type getType() { return TYPE; }

  private boolean executing;
}
