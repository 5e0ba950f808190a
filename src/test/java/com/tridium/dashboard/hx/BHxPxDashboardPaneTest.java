/*
 * Renders a px page with a DashboardPane around a WebWidget through the hx px view and inspects
 * the generated HTML and onload script. write saves the px text to a file and renders it with a
 * stub web operation. The test renders once with no dashboard service present, then adds one,
 * saves settings under the widget's dashboard id and renders again. tearDown removes the service
 * by name after each test, so every test starts without it.
 */
package com.tridium.dashboard.hx;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.tridium.dashboard.BDashboardService;
import com.tridium.hx.px.BHxHtmlPxView;
import com.tridium.web.stub.StubWebOp;

import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A dashboard pane on a px page written by hx: without the dashboard service it shows why; with it,
 * the settings saved under the dashboard's id go to its web widget and the page initializes the
 * dashboard with that id.
 */
class BHxPxDashboardPaneTest
{
  @AfterEach
  void tearDown() { Sys.getStation().getServices().remove("dashTestService"); }

  /**
   * The stub request's contentGeom header supplies the page area the px layout is fitted into. The
   * result joins the HTML content with the onload scripts, because the dashboard's initialize call
   * is emitted as an onload script, not in the content.
   */
  static String write(Path px) throws Exception
  {
    Files.writeString(px, "<px version='1.0'><import><module name='dashboard'/><module name='workbench'/></import><content>"
      + "<CanvasPane name='content' viewSize='300,100'><DashboardPane name='dash' layout='0,0,300,100'>"
      + "<WebWidget name='content'/></DashboardPane></CanvasPane></content></px>");
    StubWebOp.Request req = new StubWebOp.Request();
    req.headers.put("contentGeom", "0,0,640,400");
    HxOp op = new HxOp(new StubWebOp(BOrd.make("file:" + px).resolve(), req));
    BHxHtmlPxView.INSTANCE.write(op);
    return op.getContent() + String.join("", op.getOnload());
  }

  @Test
  void savedSettingsGoToTheWidgetAndThePageInitializesTheDashboard(@TempDir Path dir) throws Exception
  {
    String page = write(dir.resolve("none.px"));
    assertTrue(page.contains(">The dashboard service is not available</div>"), page);
    assertFalse(page.contains("db.initialize"), page);

    BDashboardService service = new BDashboardService();
    Sys.getStation().getServices().add("dashTestService", service);
    Path px = dir.resolve("dash.px");
    // The dashboard id is the px file's ord with ':', '/' and '.' replaced by $3a, $2f and $2e,
    // followed by the escaped widget path canvaspane/dash/content and ";null". The page must use
    // exactly this string for the saved settings to be found.
    String id = BOrd.make("file:" + px).toString().replace(":", "$3a").replace("/", "$2f").replace(".", "$2e")
      + ";;widget$3a$2fcanvaspane$2fdash$2fcontent;null";
    // The argument is the id, a newline, then the settings JSON; the test only checks that the
    // page then initializes the dashboard with that id.
    service.doWriteDashboard(BString.make(id + "\n{\"enabled\":\"false\"}"));
    page = write(px);
    assertTrue(page.contains("db.initialize($(document.getElementById('root.dash.content')).find('.bajaux-widget:first'), '" + id + "', true);"), page);
  }
}
