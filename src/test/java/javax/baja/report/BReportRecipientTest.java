/*
 * Checks that routing a report through a recipient reaches its handleRoute override, that a report
 * survives its string encoding unchanged, and that a failure thrown inside handleRoute comes back
 * out of route as an unchecked BajaRuntimeException.
 */
package javax.baja.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

class BReportRecipientTest
{
  /** Keeps the last routed report; fails on an empty one. */
  public static class BKeepRecipient extends BReportRecipient
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BKeepRecipient.class);

    public void handleRoute(BReport x) throws Exception
    {
      // The test's last assertion depends on this throw, so a report built with no arguments must
      // have zero-length content.
      if (x.getContent().length == 0) throw new Exception("empty report");
      last = x;
    }

    BReport last;
  }

  @Test
  void routeHandsTheReportOnAndRethrowsFailures()
  {
    BKeepRecipient r = new BKeepRecipient();
    BReport report = new BReport("Plant", "Plant.csv", "text/csv", new byte[] { 'a', ',', 'b' });
    r.route(report);
    assertEquals("Plant.csv", r.last.getFileName());
    assertArrayEquals(report.getContent(), r.last.getContent());

    // the report survives its string encoding (action arguments are encoded across fox)
    assertEquals(report, report.decodeFromString(report.encodeToString()));

    // handleRoute throws a checked Exception here, and route is expected to hand it on wrapped as
    // BajaRuntimeException.
    assertThrows(BajaRuntimeException.class, () -> r.route(new BReport()));
  }
}
