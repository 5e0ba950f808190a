/*
 * Discovers schedules on an oBIX server by reading one href and turning the returned object tree
 * into BObixScheduleDiscoveryResult components. doDiscover reads the href given as the job's args
 * and stores the tree under the slot "result". Child refs are kept only as href strings, which the
 * fetch action, run through doFetch, reads on demand. The result builder recurses into nested
 * objects that carry their own href. It drops any branch that has no usable children and is not
 * itself a schedule.
 */
package com.tridium.obix.driver.schedule;

import com.tridium.obix.driver.util.BObixDiscoveryJob;

import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Uri;

/**
 *  OBIX Schedule Discovery Job
 */
public class BObixScheduleDiscoveryJob
  extends BObixDiscoveryJob
{
  /**
   * Action wrapper around doFetch; the default argument is an empty href string.
   */
  public BObixScheduleDiscoveryResult fetch(BString href) { return (BObixScheduleDiscoveryResult)invoke(fetch, href, null); }
  public static final Action fetch = newAction(0, BString.make(""), null);

  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixScheduleDiscoveryJob.class);

  public BObixScheduleDiscoveryJob() { }

  public BObixScheduleDiscoveryJob(BObixScheduleDeviceExt ext, BValue args)
  {
    super(ext.getObixNetwork());
    
    this.ext = ext;
    this.args = args;
  }

  @Override
public void doDiscover()
  {
    try
    {
      // Progress is set to 25 before the network read and 75 after it; success is reported only if
      // the read and the tree build both return without throwing.
      progress(25);
      
      // The job's args value is converted to its string form and used as the href to read.
      final BObixScheduleDiscoveryResult res = read(args.toString(null), Context.decoding);

      progress(75);
      
      addResult("result", res);
      success();
    }
    catch (Throwable t)
    {
      failed(t);
    }
  }
  
  public BObixScheduleDiscoveryResult doFetch(BString href)
  {
    try
    {
      // On any failure the whole job is marked failed and null is returned.
      return read(href.getString(), Context.decoding);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      failed(t);
      return null;
    }
  }
  
  public BObixScheduleDiscoveryResult getResult()
  {
    return (BObixScheduleDiscoveryResult)get("result");
  }

  /**
   * Reads the object at the given href and converts it into a discovery result.
   */
  protected BObixScheduleDiscoveryResult read(final String href, final Context cx)
    throws Exception
  {
    final Obj obj = ext.getObixClient().obixRead(new Uri(href));
    return result(obj);
  }

  private BObixScheduleDiscoveryResult result(Obj obj)
    throws Exception
  {
    final BObixClient client = ext.getObixClient();

    final BObixScheduleDiscoveryResult res = new BObixScheduleDiscoveryResult();

    // The href is stored relative to the client, taken from the object's normalized href.
    res.setHref(client.getRelativeUri(obj.getNormalizedHref()).get());
    // Naming order: the object's name, else "lobby" if it implements obix:Lobby, else the property
    // keeps its empty default.
    if (obj.getName() != null)
      res.setObixName(obj.getName());
    else if (obj.is(lobby))
      res.setObixName("lobby");
    
    // schedule is set only when the object's contract list contains the extension's schedule
    // contract.
    if (obj.getIs() != null)
      res.setSchedule(obj.getIs().contains(ext.getScheduleContract()));

    final Obj[] kids = obj.list();
    final BComponent children = res.getKids();

    int count = 0;
    for (int i = 0; i < kids.length; i++)
    {
      // Operations and feeds are skipped, so only data objects and refs are considered.
      if (kids[i].isOp() || kids[i].isFeed())
        continue;

      String name = kids[i].getName();

      // Fallbacks: name, then display name, then element name.
      if ((name == null) || name.equals("")) name = kids[i].getDisplayName();
      if ((name == null) || name.equals("")) name = kids[i].getElement();

      // The chosen name is escaped and then "?" is appended; for example "my sched" becomes
      // "my$20sched?".
      name = SlotPath.escape(name);
      name += "?";

      // Refs are stored only as their href string, to be read later through fetch; a ref with no
      // href is dropped.
      if (kids[i].isRef())
      {
        final Uri uri = kids[i].getNormalizedHref();
        if (uri != null)
        {
          children.add(name, BString.make(uri.get()));
          count++;
        }
      }
      
      else if ((kids[i].getHref() != null))
      {
        // A non-ref child that has its own href is built recursively; a null return means its
        // subtree held nothing kept.
        BObixScheduleDiscoveryResult hr = result(kids[i]);
        if (hr != null)
        {
          children.add(name, hr);
          count++;
        }
      }
    }

    // Example: an object with no kept children whose contracts lack the schedule contract returns
    // null, so its parent leaves it out.
    if ((count == 0) && !res.getSchedule())
      return null;
    return res;
  }

  private static Uri lobby = new Uri("obix:Lobby");
  protected BValue args;
  protected BObixScheduleDeviceExt ext;

}
