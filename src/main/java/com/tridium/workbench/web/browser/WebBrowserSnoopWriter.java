package com.tridium.workbench.web.browser;

import com.tridium.util.Href2Ord;
import com.tridium.web.SnoopHtmlWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Base64;
import java.util.Optional;

import javax.baja.file.BFileScheme;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.types.image.BIImageFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.FileUtil;

public class WebBrowserSnoopWriter extends SnoopHtmlWriter
{
  public WebBrowserSnoopWriter(BOrd ord, Writer out)
  {
    super(out);
    this.ord = ord;
  }

  public static void pipe(BOrd ord, InputStream in, Writer out) throws IOException
  {
    Reader reader = new InputStreamReader(new BufferedInputStream(in));
    WebBrowserSnoopWriter snoop = new WebBrowserSnoopWriter(ord, out);
    snoop.pipe(reader);
  }

  protected String hrefToUri(String href, Optional<String> tag)
  {
    // Don't convert http, https, ftp, or mailto references
    if (href.startsWith("http:")) return href;
    if (href.startsWith("https:")) return href;
    if (href.startsWith("ftp:")) return href;
    if (href.startsWith("mailto:")) return href;

    try {
      // Replace File images with a data URI so the image is loaded in the browser. The
      // image must be accessed via the File ORD so it functions in the app as well
      if (href.startsWith("file:") && tag.isPresent() && tag.get().equalsIgnoreCase("img")) {
        BIFile file = (BIFile)BOrd.make(href).get();
        if (file instanceof BIImageFile) {
          try (InputStream in = file.getInputStream()) {
            byte[] data = FileUtil.read(in, file.getSize());
            // Example: a PNG file becomes "data:image/png;base64,..." holding the whole file
            // content.
            return "data:" + file.getMimeType() +";base64," + Base64.getEncoder().encodeToString(data);
          }
        }
      }
    }
    catch (Exception ignore) {}

    // A fragment-only href is merged onto the file path of the current ORD.
    if (href.startsWith("#")) {
      // drop href under ORD in Browser
      return BrowserUtil.mergeFilePathFragment(ord, href).encodeToString();
    }

    // Allow combining classes, transforming Navs, and ORDs
    String url;
    Href2Ord href2Ord = new Href2Ord(ord);
    try {
      BOrd o = href2Ord.isAlreadyOrd(href) ? BOrd.make(href) : href2Ord.hrefToOrd(href);
      OrdQuery[] queries = o.parse();
      for (int i = 0; i < queries.length; i++)
      {
        // The first file-scheme query wins and is returned as an HTTP URI instead of a
        // session-relative ORD.
        if( queries[i].getScheme().equals(BFileScheme.INSTANCE.getId()) )
        {
          // handle http file link so File's object instance will navigate relative to the hDoc
          return BrowserUtil.getOrdFilePathAsHttpObject((FilePath)queries[i]).getUri();
        }
      }
      url = BOrd.make(queries).relativizeToSession().toString();
    }
    catch (Exception e)
    {
      url = href;
    }
    return url;
  }

  BOrd ord;
}
