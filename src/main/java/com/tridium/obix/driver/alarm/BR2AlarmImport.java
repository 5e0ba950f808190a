/*
 * Turns an incoming oBIX alarm object into a local alarm record, for an import that may only sit
 * under a BR2AlarmDeviceExt. setSource names the alarm after the client plus this import, then
 * tries to map the alarm's href to a local control point under the client's points extension. On a
 * match, that point's name and proxy-extension source replace the defaults. shouldRoute drops an
 * ack notification for a record already acknowledged.
 */
package com.tridium.obix.driver.alarm;

import com.tridium.obix.driver.point.BObixPointDeviceExt;
import com.tridium.obix.driver.point.BObixProxyExt;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;

/**
 * BR2AlarmImport represents an alarm instance imported from a BR2 alarm server.
 *
 */
public class BR2AlarmImport
  extends BObixAlarmImport
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BR2AlarmImport.class);

////////////////////////////////////////////////////////////////
// Attribute overrides
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BR2AlarmDeviceExt;
  }

////////////////////////////////////////////////////////////////
// BObixAlarmImport
////////////////////////////////////////////////////////////////

  protected void setSource(BAlarmRecord alarm, Obj obj)
    throws Exception
  {
    // Default source name, e.g. client "br2" and import "alarms" give "br2-alarms".
    BString alarmSourceName = BString.make(getObixClient().getName() + '-' + getName());
    BOrdList sourceList = asSource();

    String relativeHref = getObixClient().getRelativeUri(obj.getHref()).get();
    // Null when the href does not start with subscribedHref or no point matches, so the defaults
    // stay.
    BControlPoint pt = getSource(relativeHref);
    if(pt != null)
    {
      alarmSourceName = BString.make(getObixClient().getName() + '-' + pt.getName());
      sourceList = makeSource(pt.getProxyExt());
    }

    alarm.addAlarmFacet("sourceName", alarmSourceName);
    alarm.setSource(sourceList);
  }

  /**
   * Returns false only when the existing record is acknowledged and the incoming notifyType facet
   * is "ack_notification". A missing facet or any other type routes.
   */
  protected boolean shouldRoute(BAlarmRecord existing, BAlarmRecord incoming)
  {
    BString notifyType = (BString)incoming.getAlarmFacet("notifyType");
    if ((existing.isAcknowledged())
      && notifyType != null 
      && notifyType.getString().equals("ack_notification")
      )
    {
      return false;
    }
  
    return true;
  }

////////////////////////////////////////////////////////////////
// Internals
////////////////////////////////////////////////////////////////

  private BControlPoint getSource(String href)
  {
    if(href.indexOf(subscribedHref) == 0)
      {
      // this looks like it will match, lets go find the real source
      int ndx = href.indexOf("/", subscribedHref.length());
      ndx = href.indexOf("/", ndx+1);
      // Three slash searches step past the device path segments. If the last search finds no
      // slash, ndx is -1 and null is returned.
      ndx = href.indexOf("/", ndx+1); // remove /obix/*dev/*folder/device/
      if(ndx >= 0)
      {
        BObixPointDeviceExt points = getObixClient().getPoints();
        href = "/obix/config" + href.substring(ndx); // add /obix/config back onto the front
        SlotCursor<Property> sc = points.getProperties();
        while(sc.next(BControlPoint.class))
        {
          BControlPoint pt = (BControlPoint)sc.get();
          if(pt.getProxyExt() instanceof BObixProxyExt)
          {
            BObixProxyExt ext = (BObixProxyExt)pt.getProxyExt();
            // Matches in either direction, with one href a prefix of the other. The first such
            // point in slot order wins.
            if((href + '/').startsWith(ext.getHref()))
              return pt;
            if(ext.getHref().startsWith(href))
              return pt;
          }
        }
      }
    }

    return null;
  }


}
