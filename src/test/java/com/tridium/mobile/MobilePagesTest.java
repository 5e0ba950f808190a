package com.tridium.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.mobile.alarm.BMobileAlarmConsoleAppView;
import com.tridium.mobile.propsheet.BMobilePropertySheetApp;
import com.tridium.mobile.propsheet.BMobilePropertySheetAppView;
import com.tridium.web.stub.StubWebOp;

/**
 * The mobile apps under the stand-in licence manager: the "mobile" feature is not licensed, so each
 * app faults and its pages refuse to be written; behind that check the default mobile profile writes the
 * property sheet and alarm console pages through its page template.
 */
class MobilePagesTest
{
  static BNiagaraMobileWebApps apps;

  @BeforeAll
  static void station()
  {
    apps = new BNiagaraMobileWebApps();
    Sys.getStation().getServices().add("MobilePagesTestApps", apps);
  }

  @AfterAll
  static void remove() { Sys.getStation().getServices().remove("MobilePagesTestApps"); }

  @Test
  void mobileFeatureRefusesTheApps() throws Exception
  {
    BMobilePropertySheetApp app = apps.getPropSheetApp();
    assertEquals(BStatus.fault, app.getStatus());
    assertTrue(app.getFaultCause().contains("mobile is not licensed"), app.getFaultCause());
    StubWebOp op = new StubWebOp(BOrd.make("station:|slot:/Services").resolve());
    BajaRuntimeException e = assertThrows(BajaRuntimeException.class,
      () -> new BDefaultMobileWebProfile().makeVelocityContext(BMobilePropertySheetAppView.INSTANCE, op));
    assertTrue(e.getMessage().startsWith("App not Operational"), e.getMessage());
  }

  @Test
  void profileWritesThePropertySheetPage() throws Exception
  {
    String html = write(BMobilePropertySheetAppView.INSTANCE, "station:|slot:/Services/MobilePagesTestApps/propSheetApp");
    assertTrue(html.startsWith("<!DOCTYPE html>"), html);
    assertTrue(html.contains("<td class=\"name\">faultCause</td><td class=\"value\">unlicensed: tridium:mobile is not licensed</td>"), html);
  }

  @Test
  void profileWritesTheAlarmConsolePage() throws Exception
  {
    String html = write(BMobileAlarmConsoleAppView.INSTANCE, "station:|slot:/Services/MobilePagesTestApps/alarmApp");
    assertTrue(html.contains("<div class=\"alarms\" data-recipient=\"station:|slot:/Services/MobilePagesTestApps/alarmApp\">"), html);
    assertTrue(html.contains("data-keep-alive=\"true\""), html);
  }

  /** The page of the view on the target as the profile writes it, from the view's own context. */
  static String write(BVelocityMobileView view, String ord) throws Exception
  {
    StubWebOp op = new StubWebOp(BOrd.make(ord).resolve());
    BDefaultMobileWebProfile profile = new BDefaultMobileWebProfile();
    VelocityContext context = view.makeVelocityContext(op, profile);
    context.put("viewTemplate", view.getTemplateFileOrd(op));
    context.put("keepAlive", view.keepViewAlive());
    profile.write(view, context, op);
    return op.getResponseText();
  }
}
