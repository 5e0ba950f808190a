/*
 * Renders a spy page for one Fox connection, or only the default state property when no connection
 * is given. For a connection, write emits the title, current time, interests, every property and
 * the session in one property block, then closes it before the interest log opens its own table.
 * The interest sections appear only for client connections, and toTime turns their tick stamps
 * into wall-clock text.
 */
package com.tridium.nd.spy;

import com.tridium.fox.session.FoxSession;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxServerConnection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

public class SpyConnection
  extends Spy
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public SpyConnection(String title, BFoxConnection conn)
  {
    this.title = title;
    this.conn = conn;
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void write(SpyWriter out) throws Exception
  {
    out.startProps();
    // The title row spans two columns, like the other section rows of this property block.
    out.trTitle(title, 2);
    out.prop("currentTime", Clock.time());
    if (conn == null)
    {
      out.trTitle("Properties", 2);
      // With no connection there are no live slots, so the server connection's declared state
      // default stands in the Properties section.
      out.prop(BFoxServerConnection.state.getName(), BFoxServerConnection.state.getDefaultValue());
      out.endProps();
    }
    else
    {
      // Interests go before the Properties section; for non-client connections it writes nothing.
      writeInterests(out);
      out.trTitle("Properties", 2);
      SlotCursor<Property> c = conn.loadSlots().getProperties();
      while(c.next()) out.prop(c.property().getName(), c.get());

      out.trTitle("Session", 2);
      FoxSession session = conn.session();
      // A connection without a session shows a single "null" row rather than an empty section.
      if (session == null) out.prop("null", "");
      else session.dumpProps(out);
      // The property block must be closed here because writeInterestLog starts a separate
      // four-column table.
      out.endProps();

      writeInterestLog(out);
    }
  }

  private void writeInterests(SpyWriter out) throws Exception
  {
    if (!(conn instanceof BFoxClientConnection)) return;
    // The local shadows the field so the rest of the method uses the client type without further
    // casts.
    BFoxClientConnection conn = (BFoxClientConnection)this.conn;

    BFoxClientConnection.Interest[] interests = conn.getInterests();
    out.trTitle("Interests [" + interests.length + "] (see log below)", 2);
    for (int i=0; i<interests.length; ++i)
      out.prop("interest[" + i + "]", interests[i]);
  }

  private void writeInterestLog(SpyWriter out)
  {
    if (!(conn instanceof BFoxClientConnection)) return;
    BFoxClientConnection conn = (BFoxClientConnection)this.conn;

    BFoxClientConnection.InterestLogItem[] log = conn.getInterestLog();
    out.startTable(true);
    out.trTitle("Interest Log [" + log.length + "]", 4);
    out.w("<tr>").th("Interest").th("Engage").th("Disengage").th("Duration").w("</tr>\n");
    for (int i=0; i<log.length; ++i)
    {
      // Current ticks are read for each row and are needed only for entries still active.
      long ticks      = Clock.ticks();
      long start      = log[i].startTicks;
      long end        = log[i].endTicks;
      String engage   = toTime(start);
      String disengage, duration;

      // An end of zero marks an interest that has not disengaged, so its duration runs up to now.
      if (end == 0L)
      {
        disengage = "Active";
        duration  = BRelTime.toString(ticks - start);
      }
      else
      {
        disengage = toTime(end);
        duration  = BRelTime.toString(end - start);
      }

      out.tr(log[i].interest, engage, disengage, duration);
    }
    out.endTable();
  }

  static String toTime(long ticks)
  {
    synchronized (format)
    {
      // Ticks are moved onto the wall clock by the present gap between millis and ticks: with
      // millis 1,000,000, ticks 5,000 and a stamp of 3,000, the date is 998,000 ms, two seconds
      // before now.
      return format.format(new Date(Clock.millis() - Clock.ticks() + ticks));
    }
  }
  /**
   * Shared SimpleDateFormat; that class is not thread safe, so toTime formats under its lock.
   */
  static DateFormat format = new SimpleDateFormat("HH:mm:ss dd-MMM-yy z");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final String title;
  public final BFoxConnection conn;
}
