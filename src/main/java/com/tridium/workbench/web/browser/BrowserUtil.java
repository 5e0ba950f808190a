package com.tridium.workbench.web.browser;

import com.tridium.fox.sys.BFoxScheme;
import com.tridium.fox.sys.BFoxsScheme;
import com.tridium.net.BHttpObject;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.spy.BSpy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbShell;

public final class BrowserUtil
{
  private BrowserUtil()
  {
  }

  /**
   * Finds and returns the nearest parent BWbShell by inspecting
   * the specified complex's containment hierarchy.
   * <p>
   * This method is static.
   *
   * @param c the component to query
   * @return A WbShell, or null if none is found.
   */
  public static BWbShell findWbShell(BComplex c)
  {
    // Only widget parents are asked for a shell; failing that, the search goes on from the parent.
    if(c == null) return null;
    BComplex p = c.getParent();
    if(p == null) return null;

    if(p instanceof BWidget)
    {
      BWbShell shell = BWbShell.getWbShell((BWidget)p);
      if(shell != null) return shell;
    }

    return findWbShell(p);
  }

  public static String createSpyHtml(BSpy spy, Context cx) throws Exception
  {
    StringWriter sout = new StringWriter();
    SpyWriter out = new SpyWriter(sout, spy.getPath(), cx);
    out.w("<!DOCTYPE html>");
    out.w("<html><head>");
    out.w("<link rel='stylesheet' href='module://web/rc/spy/spy.css' type='text/css'/>");
    out.w("</head><body><div class='spy-container'>");
    writeSpyHeader(spy, out, cx);
    spy.get().write(out);
    out.w("</div></body></html>");
    return sout.toString();
  }

  private static void writeSpyHeader(BSpy spy, SpyWriter out, Context cx)
  {
    String header = "Local Workbench";
    // The header becomes "Remote Station" only when the activeOrd facet is a BString holding a
    // session query that is not a host.
    BObject ord = cx == null ? null : cx.getFacet("activeOrd");
    if(ord != null && ord instanceof BString)
    {
      BOrd activeOrd = BOrd.make(ord.toString());
      for(OrdQuery query : activeOrd.parse())
      {
        if(!query.isHost() && query.isSession())
        {
          header = "Remote Station";
          break;
        }
      }
    }
    out.w("<div class='spy-nav-container'>").w("<table width='100%' class='spy-nav'><tr><td class='spy-nav-index'>");
    FilePath path = spy.getPath();
    out.a("/", header);
    // Builds cumulative links, e.g. path a/b yields "/a" then "/a/b".
    String x = "";
    for(int i = 0; i < path.depth(); ++i)
    {
      x += "/" + path.nameAt(i);
      out.w(" | ").a(x, path.nameAt(i));
    }
    out.w("<td></tr></table></div><hr>");
  }

  /**
   * Returns the specified ord file path as a BHttpObject.
   */
  public static BHttpObject getOrdFilePathAsHttpObject(FilePath path)
    throws MalformedURLException
  {
    // Only local file paths are converted; authority and station home paths return null.
    return
      (path.isAuthorityAbsolute() || path.isStationHomeAbsolute() || path.isProtectedStationHomeAbsolute()) ?
      null :
      new BHttpObject(
        BFileSystem.INSTANCE.pathToLocalFile(path).toURI().toURL().toString()
      );
  }

  /**
   *  Merge the specified relative filePath (like "/module:/CAPS" or "local:$2fView.txt")
   *  into the first file scheme in the specified ord.
   */
  public static BOrd mergeFilePathFragment(BOrd ord, String fragment)
  {
    // Only the first file or module query is merged; with none, the ord is rebuilt unchanged,
    // apart from being relativized to the session.
    OrdQuery[] queries = ord.parse();
    for(int i = 0; i < queries.length; i++)
    {
      String scheme = queries[i].getScheme();
      if("file".equals(scheme) || "module".equals(scheme))
      {
        queries[i] = ((FilePath)queries[i]).merge(fragment);
        break;
      }
    }
    return BOrd.make(queries).relativizeToSession();
  }

  public static String getScheme(BOrd ord)
  {
    if(ord == null)
      return null;

    for(OrdQuery query : ord.parse())
    {
      if(isScheme(query))
        return query.getScheme();
    }

    return null;
  }

  public static String getHostname(BOrd ord)
  {
    if(ord == null)
      return null;

    for(OrdQuery query : ord.parse())
    {
      // A local host reports "localhost"; other hosts return the query body as the name.
      if(query.isHost())
        return "local".equals(query.getScheme()) ? "localhost" : query.getBody();
    }

    return null;
  }

  public static Integer getPort(BOrd ord)
  {
    if(ord == null)
      return null;

    for(OrdQuery query : ord.parse())
    {
      String body = query.getBody();
      // The first fox, foxs, http or https query decides the port; http and https default to 80
      // and 443 when the body has no explicit port.
      switch(query.getScheme())
      {
        case "fox":
          return ((BFoxScheme.FoxQuery)query).getPort();
        case "foxs":
          return ((BFoxsScheme.FoxQuery)query).getPort();
        case "http":
          return parseHttpPort(body).orElse(80);
        case "https":
          return parseHttpPort(body).orElse(443);
        default:
      }
    }

    return null;
  }

  private static Optional<Integer> parseHttpPort(String body)
  {
    Matcher m = HTTP_PORT_PATTERN.matcher(body);
    // For "//host:8080/x" the group is "8080"; digits past int range make parseInt throw.
    return Optional.ofNullable(m.find() ? Integer.parseInt(m.group(1)) : null);
  }

  /**
   * Gets the Ord from the context.
   * Throws {@link IllegalStateException} if not found.
   * @param cx the context.
   * @return the active Ord.
   */
  public static BOrd getActiveOrd(Context cx)
  {
    if(cx != null)
    {
      BObject activeOrd = cx.getFacet("activeOrd");
      if(activeOrd != null)
      {
        return BOrd.make(activeOrd.toString());
      }
      else
      {
        throw new IllegalStateException("No activeOrd available in context");
      }
    }
    else
    {
      throw new IllegalStateException("No context available");
    }
  }

  private static boolean isScheme(OrdQuery query)
  {
    switch(query.getScheme())
    {
      case "http":
      case "https":
      case "workbench":
      case "fox":
      case "foxs":
        return true;
    }
    return false;
  }

  /**
   * Matches an optional leading "//", a host without slashes, then ":" and digits.
   */
  private static Pattern HTTP_PORT_PATTERN = Pattern.compile("/?/?[^/]+:(\\d+)");
}
