/*
 * Runs two command-line checkers and captures what they print to System.out. The dependency
 * checker must list a module's transitive dependencies once each, sorted, without hx-rt. The link
 * checker must count exactly the two bad links of a small page and name the line of each.
 */
package com.tridium.devkit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The command-line checks: a module's dependency list, and the broken links of a module's pages. */
class DevkitToolsTest
{
  /**
   * Swaps System.out for a UTF-8 buffer while r runs and restores the old stream in finally, even
   * if r throws. Autoflush is on, so the buffer holds all printed text.
   */
  private static String run(Runnable r)
  {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try { r.run(); }
    finally { System.setOut(old); }
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void listsTransitiveDependenciesOfAModule()
  {
    String out = run(() -> DependencyChecker.main(new String[] { "hx" }));
    assertTrue(out.contains("Dependencies for hx:"), out);
    assertTrue(out.contains("    baja-rt\n"), out);
    assertFalse(out.contains("    hx-rt\n"), out);
    // parts print once each, sorted by name
    String[] parts = out.substring(out.indexOf("hx:") + 3).trim().split("\\s+");
    // Requiring each name to be strictly greater than the one before checks both the sort order
    // and that no name repeats.
    for (int i = 1; i < parts.length; i++) assertTrue(parts[i - 1].compareTo(parts[i]) < 0, out);
  }

  @Test
  void countsLinksThatAreNotFileNamesOrSchemes()
    throws Exception
  {
    // errorCount is static and keeps counts from earlier runs, so only the increase is checked.
    int before = HrefCheck.errorCount;
    // file names, relative paths and the schemes the modules use pass; absolute paths do not
    String html = "<a href=\"index.html#top\">ok</a> <a href=\"sub/page.html\">ok</a>\n<a href=\"module://web/x.html\">ok</a>\n"
      + "<a href=\"/docs/x.html\">bad</a>\n<p style=\"background: url(//host/a.png)\"/>\n";
    String out = run(() -> {
      try { HrefCheck.process("demo:doc.html", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))); }
      catch (Exception e) { throw new IllegalStateException(e); }
    });
    assertEquals(2, HrefCheck.errorCount - before, out);
    assertTrue(out.contains("demo:doc.html line[3]"), out);
    assertTrue(out.contains("demo:doc.html line[4]"), out);
  }
}
