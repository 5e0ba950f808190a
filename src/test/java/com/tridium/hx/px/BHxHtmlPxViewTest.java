/*
 * Adds a numeric point with a fallback of 21.5, writes a px file with one label bound to it, and
 * renders the file through the hx px view in a stub op. The assertions search the content and the
 * onload scripts together for the label's element id, for the bound text, and for the inline
 * styles derived from the label's layout. cleanUp removes the point after each test.
 */
package com.tridium.hx.px;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.control.BNumericWritable;
import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hx px view writes a px page's HTML: a label bound to a point shows the point's value. */
class BHxHtmlPxViewTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().get("pxTemp") != null) Sys.getStation().remove("pxTemp");
  }

  @Test
  void labelShowsBoundValue(@TempDir Path dir)
    throws Exception
  {
    BNumericWritable point = new BNumericWritable();
    Sys.getStation().add("pxTemp", point);
    // The fallback value of 21.5 is what the bound label is expected to show.
    point.getFallback().setValue(21.5);
    Path px = dir.resolve("label.px");
    // The label's layout "10,10,200,20" is x, y, width and height, and its binding text reads the
    // point's out value.
    Files.writeString(px, "<px version='1.0'><content><CanvasPane name='content' viewSize='300,100'>"
      + "<Label name='temp' layout='10,10,200,20' text='?'>"
      + "<ValueBinding ord='station:|slot:/pxTemp' text='%out.value%'/></Label></CanvasPane></content></px>");

    StubWebOp.Request req = new StubWebOp.Request();
    // The contentGeom header gives the view a 640 by 400 area to lay the page out in.
    req.headers.put("contentGeom", "0,0,640,400");
    HxOp op = new HxOp(new StubWebOp(BOrd.make("file:" + px).resolve(), req));
    BHxHtmlPxView.INSTANCE.write(op);
    // The values are set by scripts, so the onload lines are appended to the HTML before
    // searching.
    String page = op.getContent() + String.join("", op.getOnload());

    assertTrue(page.contains("id='root.temp'"), page);
    assertTrue(page.contains("hx.setProperties(\"root.temp.text\",{\"innerHTML\":\"21.5\"})"), page);
    // The layout 10,10,200,20 becomes left 10px, top 10px, width 200px and height 20px.
    assertTrue(page.contains("hx.setStyles(\"root.temp\",{\"width\":\"200px\",\"height\":\"20px\",\"top\":\"10px\",\"left\":\"10px\""), page);
  }
}
