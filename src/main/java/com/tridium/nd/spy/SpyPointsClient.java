/*
 * Lists the control points of a point device extension as an HTML table and resolves a row's link
 * back to a spy for that point. write puts each point's path below the extension, its value,
 * status colour, proxy ids, tuning, time since last read and subscription state in a row. Each
 * link has its slashes turned into dots, which is the form find splits on to walk back down from
 * the same extension.
 */
package com.tridium.nd.spy;

import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;

import java.io.IOException;

import javax.baja.control.BControlPoint;
import javax.baja.gx.BColor;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

public class SpyPointsClient
  extends SpyDir
{

  /**
   * Constructor.
   */
  public SpyPointsClient(BNiagaraPointDeviceExt points)
  {
    this.points = points;
  }

  public Spy find(String name)
  {
    // A name like "a.b.pt" walks child slots a, b, pt from the points extension; a missing slot is
    // not found, a non-point ends in an exception.
    String[] path = TextUtil.split(name, '.');
    BComplex points = this.points;
    // The loop also stops early once a lookup returns null, and the null check below then reports
    // the name as not found.
    for(int i=0; i<path.length && points != null; ++i)
      points = (BComponent)((BComponent)points).get(path[i]);
    if (points == null) return null;
    BControlPoint pt = (BControlPoint)points;
    BNiagaraProxyExt ext = (BNiagaraProxyExt)pt.getProxyExt();
    // The point's proxy extension is cast and wrapped, so the returned spy describes the proxy
    // side of the point.
    return new SpyPoint(ext);
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startTable(true);
    out.w("<tr>"); // head row
    out.thTitle("Path");
    out.thTitle("Value");
    out.thTitle("PointId");
    out.thTitle("MsgId");
    out.thTitle("Tuning");
    out.thTitle("LastRead");
    out.thTitle("Subscribed");
    out.thTitle("Subscription");
    out.thTitle("SubError");
    out.w("</tr>");

    //spy table contents
    String base = points.getSlotPath().toString();
    BControlPoint[] points = this.points.getPoints();
    for(int i = 0; i < points.length; i++)
    {
      BControlPoint pt = points[i];
      String path = pt.getSlotPath().toString();
      path = path.substring(base.length()+1);
      BNiagaraProxyExt ext = (BNiagaraProxyExt)pt.getProxyExt();
      // A null background means no row colour; otherwise the colour goes into the bgcolor
      // attribute.
      Object bg = pt.getStatus().getBackgroundColor(null);
      String lastReadDur = "-";
      long lastReadTicks = ext.getTuning().getLastReadTicks();
      // Zero last-read ticks means the point was never read, so the column keeps "-".
      if (lastReadTicks != 0L)
        lastReadDur = BRelTime.toString(Clock.ticks() - lastReadTicks);

      out.w("<tr");
      if (bg != null) out.w(" bgcolor='").w(colorToHtmlString(bg)).w('\'');
      out.w(">");
      // The link text keeps slashes while the href uses dots, giving "a.b" for find to split.
      out.td("<a href='"+path.replace('/','.')+"'>"+path+"</a>");
      out.td(pt.getOutStatusValue().toString(pt.getFacets()));
      out.td(ext.getPointId());
      out.td(Integer.toString(ext.getMessageId()));
      out.td(ext.getTuningPolicyName());
      out.td(lastReadDur);
      // Shown as subscribed flag, knob count and subscriber count, for example "true/1/2".
      out.td(pt.isSubscribed() + "/" + pt.getKnobCount() + "/"+ pt.getSubscribers().length);
      out.td(ext.getSubscriptionState());
      out.td(ext.getSubscriptionError());
      out.w("</tr>\n");
    }
    out.endTable();
  }

  static String colorToHtmlString(Object color)
  {
    return ((BColor)color).toHtmlString();
  }

  public final BNiagaraPointDeviceExt points;

}
