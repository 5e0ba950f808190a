/*
 * Serves HTTP GET requests for hierarchy level elements as JSON. doGet checks the Accept header
 * and protocol version, rejects nested paths that have no query string, then calls load, which the
 * hierarchy box channel also uses. load returns the root elements for an empty path and the child
 * elements otherwise, decoding the URL-encoded facet strings for context params and tags. Each
 * element is written as an object whose key "o" holds the BSON-marshalled element. POST is always
 * answered with 406.
 */
package com.tridium.hierarchy;

import com.tridium.box.json.AllPermissionsContext;
import com.tridium.box.json.BoxString;
import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.nre.util.Version;
import com.tridium.web.RestUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.hierarchy.BHierarchyService;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HierarchyServlet implements the hierarchy REST protocol
 *
 */
public final class HierarchyServlet extends HttpServlet
{
  ////////////////////////////////////////////////////////////////
  // HttpServlet
  ////////////////////////////////////////////////////////////////

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    RestUtil w = new RestUtil(req, resp);
    // Returns 406 Not Acceptable when the client does not accept JSON.
    if (!w.acceptJson()) { resp.sendError(406); return; }

    // match protocol+version
    RestUtil.Accept a = w.getJsonAccept();
    // Accepts either a plain JSON media type, or a custom one naming protocol "hierarchy" at
    // version "1". Because && binds tighter than ||, the protocol and version checks apply only to
    // custom types. A null Accept falls through to 406.
    if (a != null && (!a.isCustomMediaType() || a.getCustomProtocol().equals("hierarchy") && a.getCustomVersion().equals(version)))
    {
      // a nested path requires a query string
      final String pathInfo = req.getPathInfo();
      final String queryString = req.getQueryString();
      // indexOf('/', 1) looks for a slash after the leading one. For example, "/myHier" passes,
      // but "/myHier/floor1" with no query string gets 406.
      if (pathInfo != null && pathInfo.indexOf('/', 1) > 0 && queryString == null)
      {
        resp.sendError(406);
        return;
      }

      // prepare response;
      w.respond(a, "application/json").respondNoCache();

      try
      {
        // A null path info, meaning a request to the servlet root, becomes "", which load treats
        // as a request for the root elements.
        final String path = Objects.toString(pathInfo, "");
        final String contextParams = Objects.toString(req.getParameter("contextParams"), "");
        final String tags = Objects.toString(req.getParameter("tags"), "");
        load(
          new BoxWriter(resp.getWriter()),
          path,
          contextParams,
          tags,
          (Context)req.getAttribute("niagara.context")
        );
      }
      catch (ServiceNotFoundException snfe)
      {
        // A missing hierarchy service is reported as 404 Not Found.
        resp.sendError(404);
      }
      catch (Throwable e)
      {
        Logger.getLogger("web.reg").log(Level.SEVERE, "Error processing Hierarchy Level GET request: " + toDebugString(req), e);
        // Any other failure, including errors decoding the facets, is logged with the full request
        // URL and answered with 400.
        resp.sendError(400);
      }
      return;
    }

    // not acceptable
    resp.sendError(406);
  }

  static void load(
    final BoxWriter out,
    final String path,
    final String contextParamsStr,
    final String tagsStr,
    final Context cx
  ) throws IOException
  {
    final BHierarchyService service = (BHierarchyService)Sys.getService(BHierarchyService.TYPE);
    final BLevelElem[] elems;
    if (path.isEmpty())
    {
      elems = service.getHierarchyRootElems(cx);
    }
    else
    {
      BFacets contextParams = BFacets.NULL;
      if (!contextParamsStr.isEmpty())
      {
        // The value is URL-decoded here even though it came from a request parameter, so it is
        // decoded twice. For example, a literal '+' that reaches this point becomes a space.
        final String encodedContextParams = URLDecoder.decode(contextParamsStr, "UTF-8");
        // decodeFromString is called on the BFacets.NULL instance only to parse the string. Its
        // result replaces the default.
        contextParams = (BFacets)contextParams.decodeFromString(encodedContextParams);
      }

      BFacets tags = BFacets.NULL;
      if (!tagsStr.isEmpty())
      {
        final String encodedTags = URLDecoder.decode(tagsStr, "UTF-8");
        tags = (BFacets)tags.decodeFromString(encodedTags);
      }

      elems = service.getChildElems(path, contextParams, tags, cx);
    }

    // Writes [{"o": ...}, ...]; an empty elems array produces [].
    out.array();
    for (final BLevelElem elem : elems)
    {
      out.object();
      // Marshalling uses AllPermissionsContext rather than cx; the request context is passed only
      // to the service calls above.
      out.key("o").value(new BoxString(BsonEncoderPlugin.marshal(elem, new AllPermissionsContext(null))));
      out.endObject();
    }
    out.endArray();
  }

  /** Note: write requests not supported, only GET */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // Writes are not supported, so every POST is answered with 406.
    resp.sendError(406);
  }

  /**
   * Rebuilds the full request URL, with the query string if there is one, for the error log.
   */
  private static String toDebugString(HttpServletRequest req)
  {
    StringBuffer buff = req.getRequestURL();
    String query = req.getQueryString();
    if (query != null) buff.append('?').append(query);
    return buff.toString();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /** Version we support */
  private static final Version version = new Version("1");
}
