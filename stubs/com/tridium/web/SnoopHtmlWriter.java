// Stand-in for the framework's web module (com.tridium.web.SnoopHtmlWriter): copies an HTML document
// to a writer, passing the link of each href and src attribute through hrefToUri.
package com.tridium.web;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnoopHtmlWriter
{
  public SnoopHtmlWriter(Writer out) { this.out = out; }

  /** Copy the document, its links rewritten; the writer is flushed. */
  public void pipe(Reader in)
    throws IOException
  {
    StringBuilder doc = new StringBuilder();
    char[] buf = new char[4096];
    for (int n; (n = in.read(buf)) > 0; ) doc.append(buf, 0, n);
    Matcher tag = TAG.matcher(doc);
    int last = 0;
    while (tag.find())
    {
      out.write(doc.substring(last, tag.start(2)));
      Matcher attr = LINK.matcher(tag.group(2));
      StringBuffer attrs = new StringBuffer();
      while (attr.find())
      {
        String value = attr.group(3);
        String quote = value.startsWith("\"") || value.startsWith("'") ? value.substring(0, 1) : "";
        String href = quote.isEmpty() ? value : value.substring(1, value.length() - 1);
        String uri = hrefToUri(href, Optional.of(tag.group(1)));
        attr.appendReplacement(attrs, Matcher.quoteReplacement(attr.group(1) + attr.group(2) + quote + uri + quote));
      }
      attr.appendTail(attrs);
      out.write(attrs.toString());
      last = tag.end(2);
    }
    out.write(doc.substring(last));
    out.flush();
  }

  /** The link to write in place of the href of the tag; by default the href itself. */
  protected String hrefToUri(String href, Optional<String> tag) { return href; }

  protected final Writer out;

  private static final Pattern TAG = Pattern.compile("<([A-Za-z][A-Za-z0-9]*)([^>]*)>");
  private static final Pattern LINK = Pattern.compile("(\\b(?:href|src))(\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>\"']+)", Pattern.CASE_INSENSITIVE);
}
