package com.tridium.obix.driver.schedule;

import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixScheduleDiscoveryResult
  extends BComponent
{
  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixScheduleDiscoveryResult.class);

  public BObixScheduleDiscoveryResult() { }

  /**
   * Children are built once and cached; later calls ignore the job argument and return the same
   * array.
   */
  public BObixScheduleDiscoveryResult[] getChildren(BObixScheduleDiscoveryJob job)
  {
    if (children != null)
      return children;

    final BComponent kids = getKids();
    final int len = kids.getSlotCount();
    final Vector<BObixScheduleDiscoveryResult> v = new Vector<>(len);

    final SlotCursor<Property> c = kids.getProperties();
    // Walks exactly slotCount properties, assuming every slot of kids is a property.
    for (int i = 0; i < len; i++) 
    {
      BObixScheduleDiscoveryResult res;

      c.next();
      
      // A BString child is an unresolved ref and is fetched now through the job; a null fetch is
      // dropped.
      if (c.get() instanceof BString)
        res = job.fetch((BString)c.get());
      else
        res = (BObixScheduleDiscoveryResult)c.get();

      if (res != null)
      {
        v.addElement(res);
        // Results with no obix name take the slot name, which still carries the "?" suffix.
        if (res.getObixName().equals(""))
          res.setObixName(c.slot().getName());
      }
    }

    children = new BObixScheduleDiscoveryResult[v.size()];
    v.copyInto(children);

    return children;
  }
  /**
   * Null means not yet built; an empty array means built with no children.
   */
  private BObixScheduleDiscoveryResult[] children = null;
  
  /** Slot for the "obixName" property */
  public static final Property obixName = newProperty(0, "", null);

  /** Get the "obixName" property */
  public String getObixName() { return getString(obixName); }

  /** Set the "obixName" property */
  public void setObixName(String v) { setString(obixName, v, null); }


  /** Slot for the "href" property */
  public static final Property href = newProperty(0, "", null);

  /** Get the "href" property */
  public String getHref() { return getString(href); }

  /** Set the "href" property */
  public void setHref(String v) { setString(href, v, null); }


  /** Slot for the "schedule" property */
  public static final Property schedule = newProperty(0, false, null);

  /** Get the "schedule" property */
  public boolean getSchedule() { return getBoolean(schedule); }

  /** Set the "schedule" property */
  public void setSchedule(boolean v) { setBoolean(schedule, v, null); }


  /** Slot for the "kids" property */
  public static final Property kids = newProperty(0, new BComponent (), null);

  /** Get the "kids" property */
  public BComponent getKids() { return (BComponent )get(kids); }

  /** Set the "kids" property */
  public void setKids(BComponent v) { set(kids, v, null); }
}
