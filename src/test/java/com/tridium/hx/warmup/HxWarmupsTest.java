/*
 * Runs the px warmup against a one-label px page written to a temp directory and reads its debug
 * output from a redirected System.out. It then runs the app warmup and looks up its files in the
 * heap file cache. Debug is switched on so the content the warmup writes and updates appears on
 * standard output for the assertions.
 */
package com.tridium.hx.warmup;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.tridium.web.filters.cache.HeapMemoryFileCache;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hx warmups: the px warmup writes and updates each target page; the app warmup puts the app files in the web file cache. */
class HxWarmupsTest
{
  @Test
  void pxWarmupWritesAndUpdatesTheTargetAndAppWarmupCachesTheAppFiles(@TempDir Path dir) throws Exception
  {
    Path px = dir.resolve("warm.px");
    Files.writeString(px, "<px version='1.0'><content><CanvasPane name='content' viewSize='300,100'>"
      + "<Label name='hello' layout='10,10,200,20' text='Hello'/></CanvasPane></content></px>");
    BHxPxWarmup pxWarmup = new BHxPxWarmup();
    pxWarmup.setTargets(BOrdList.make(new BOrd[] { BOrd.make("file:" + px) }));
    pxWarmup.setDebug(true);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Standard output is swapped for a buffer and restored in finally even if runWarmup throws, so
    // later tests print normally.
    System.setOut(new PrintStream(buf, true));
    try { pxWarmup.runWarmup(); }
    finally { System.setOut(old); }
    String out = buf.toString();
    // The label named "hello" inside the pane is expected under the id "root.hello", which shows
    // the write pass reached the page's components.
    assertTrue(out.contains("Content for HxView.write for 'file:" + px + "'") && out.contains("id='root.hello'"), out);
    assertTrue(out.contains("Content for HxView.update for 'file:" + px + "'"), out);

    new BHxAppWarmup().runWarmup();
    // Both files are looked up by their vfile paths under the cache name "vFileWebCache".
    assertNotNull(HeapMemoryFileCache.get("vFileWebCache", "/vfile/hx/app.js"));
    assertNotNull(HeapMemoryFileCache.get("vFileWebCache", "/vfile/hx/app.css"));
  }
}
