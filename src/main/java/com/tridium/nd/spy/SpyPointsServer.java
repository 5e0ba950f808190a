/*
 * Shows the server-side subscriptions of a point device extension as a sorted table and resolves a
 * row's link to an object spy of the subscribed component. Both methods read the extension's
 * server worker and do nothing useful while it is null. write builds each link as "h" plus the
 * message id, and find strips that first character and looks the number up as an entry handle.
 */
package com.tridium.nd.spy;

import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.ServerEntry;
import com.tridium.nd.point.ServerWorker;

import java.io.IOException;

import javax.baja.nre.util.SortUtil;
import javax.baja.spy.ObjectSpy;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;

public class SpyPointsServer
  extends SpyDir
{

  /**
   * Constructor.
   */
  public SpyPointsServer(BNiagaraPointDeviceExt points)
  {
    this.points = points;
  }

  public Spy find(String name)
  {
    // The first character is dropped and the rest parsed as the handle, so "h42" gives 42; a
    // non-numeric rest throws NumberFormatException.
    int handle = Integer.parseInt(name.substring(1));
    ServerWorker sw = points.serverWorker;
    ServerEntry entry = (sw == null) ? null : sw.getEntry(handle);
    // An unknown handle or a missing worker both report the name as not found.
    if (entry == null) return null;
    return new ObjectSpy(entry.component);
  }

  public void write(SpyWriter out) throws IOException
  {
    ServerWorker sw = points.serverWorker;
    // Without a worker the page stays empty, with no table at all.
    if (sw == null) return;
    int subCount = sw.getSubscriptionCount();
    ServerEntry[] entries = sw.getAllEntries();
    // The header compares the worker's subscription count with its entry count, for example "5
    // matched" or "unmatched 4 != 5".
    String countStr = (subCount==entries.length) ?
      subCount + " matched" :
      "unmatched " + subCount + " != " + entries.length;
    // The entries are sorted before any row is written, so the table follows their sort order.
    SortUtil.sort(entries);

    out.startTable(true);
    // The title spans all eleven columns of the header row below.
    out.trTitle("Subscriptions [" + countStr + "]", 11);
    out.w("<tr>")
       .th("MsgId")
       .th("Component")
       .th("PathIn")
       .th("Type")
       .th("MinSend")
       .th("MaxSend")
       .th("LastSent")
       .th("SubDuration")
       .th("Changed")
       .th("Permissions")
       .th("Match")
       .w("</tr>\n");
    for(int i=0; i<entries.length; ++i)
    {
      ServerEntry e = entries[i];
      BComponent c = e.component;
      out.w("<tr>");
      out.td(String.valueOf(e.messageId));
      out.td("<a href='h" + e.messageId + "'>" + c.toPathString() + "</a>");
      out.td(e.pathToString());
      out.td(c.getType());
      out.td(BRelTime.toString(e.minSendTime));
      out.td(BRelTime.toString(e.maxSendTime));
      out.td(e.lastSentToString());
      out.td(e.subscribeDurationToString());
      out.td(String.valueOf(e.changed));
      out.td(String.valueOf(e.permissions));
      // Match repeats the worker's subscription check for this row's component.
      out.td(String.valueOf(sw.isSubscribed(c)));
      out.w("</tr>");
    }
    out.endTable();
  }

  public final BNiagaraPointDeviceExt points;

}
