package com.tridium.workbench.web.browser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.baja.naming.BOrd;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A document the browser shows from an ord gets its links rewritten for the browser. */
class WebBrowserSnoopWriterTest
{
  @Test
  void rewritesLinksOfAFileDocument(@TempDir Path dir)
    throws Exception
  {
    byte[] png = { (byte)0x89, 'P', 'N', 'G', 1, 2, 3 };
    Files.write(dir.resolve("pic.png"), png);
    String page = "<html><body>"
      + "<a href='http://example.com/x'>web</a>"
      + "<a href=\"b.html\">next</a>"
      + "<a href='station:|slot:/Drivers'>drivers</a>"
      + "<img src='file:" + dir.resolve("pic.png") + "'/>"
      + "</body></html>";
    StringWriter out = new StringWriter();
    WebBrowserSnoopWriter.pipe(BOrd.make("file:" + dir.resolve("page.html")),
      new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), out);
    String html = out.toString();

    assertTrue(html.contains("href='http://example.com/x'"), html);
    // a relative link names the file beside the document, as the browser loads it
    assertTrue(html.contains("href=\"" + dir.resolve("b.html").toFile().toURI().toURL() + "\""), html);
    // an ord stays an ord, relative to the session it is shown in
    assertTrue(html.contains("href='slot:/Drivers'"), html);
    // a file image is put in the page, as the browser cannot read the file ord
    assertTrue(html.contains("src='data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "'"), html);
  }
}
