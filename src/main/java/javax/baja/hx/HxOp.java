package javax.baja.hx;

import java.io.BufferedReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.baja.web.UserAgent;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HxOp is the hx operation, one of the project's own classes of the hx package, written from its
 * callers: one view being written, processed, updated or saved for one request.  An op has a
 * target, a path (the child ops of a view are named below it, and scope() names form fields and
 * element ids under it), facets, a readonly flag, and shares the request, the profile and the one
 * HtmlWriter the page is written to.
 */
public class HxOp
  extends WebOp
  implements Context
{
  /** The root op of a request, on the web op's target. */
  public HxOp(WebOp op)
  {
    super(op.getRequest(), op.getResponse(), op.getTarget());
    this.webOp = op;
    this.name = "";
    this.path = "";
    this.page = new Page();
  }

  /** A child op, named below the parent, on the given target. */
  protected HxOp(String name, OrdTarget base, HxOp parent)
  {
    this(parent, parent.path.isEmpty() ? name : parent.path + "." + name, name, base);
  }

  private HxOp(HxOp from, String path, String name, OrdTarget base)
  {
    super(from.webOp.getRequest(), from.webOp.getResponse(), base);
    this.webOp = from.webOp;
    this.name = name;
    this.path = path;
    this.page = from.page;
    this.facets = from.facets;
    this.readonly = from.readonly;
    this.target = base;
    this.config = from.config;
    this.settings.putAll(from.settings);
  }

  /** An op like the given one (same name, path and target), for subclasses that add to it. */
  protected HxOp(HxOp op) { this(op, op.path, op.name, op.getTarget()); }

  /** A child op below this one; subclasses override for their own type. */
  public HxOp make(String name, OrdTarget base) { return new HxOp(name, base, this); }

  /** A child op on a value, with facets added to this op's. */
  public HxOp make(String name, javax.baja.sys.BObject value, BFacets facets)
  {
    HxOp op = make(name, new OrdTarget(getTarget(), value));
    return facets == null ? op : op.mergeFacets(facets);
  }

  /**
   * An op on another target: a child op named by its slot when the target is a slot of this op's
   * object (a child widget or binding), else an op of the same name and path as this one.
   */
  public HxOp make(OrdTarget base)
  {
    BObject o = base.get();
    if (o instanceof javax.baja.sys.BComplex && ((javax.baja.sys.BComplex)o).getParent() != null
        && ((javax.baja.sys.BComplex)o).getParent() == get())
      return make(((javax.baja.sys.BComplex)o).getPropertyInParent().getName(), base);
    return new HxOp(this, path, name, base);
  }

////////////////////////////////////////////////////////////////
// Request
////////////////////////////////////////////////////////////////

  public WebOp getWebOp() { return webOp; }
  public HttpServletRequest getRequest() { return webOp.getRequest(); }
  public HttpServletResponse getResponse() { return webOp.getResponse(); }

  /** The web environment the hx pages find their views in. */
  public javax.baja.web.IWebEnv getWebEnv() { return BHxProfile.webEnv(); }

  public UserAgent getUserAgent() { return new UserAgent(getRequest() == null ? null : getRequest().getHeader("User-Agent")); }
  public BUser getUser() { return webOp.getUser(); }

  public BHxProfile getProfile() { return page.profile; }
  /** The settings of the user's web profile (empty when the user has none). */
  public javax.baja.web.BWebProfileConfig getProfileConfig() { return page.profileConfig; }
  public void setProfile(BHxProfile profile) { page.profile = profile; }

  /** The value of the scoped form field, with the HTML special characters escaped; null when absent. */
  public String getFormValue(String key)
  {
    String v = getUnsafeFormValue(key);
    return v == null ? null : HtmlWriter.escape(v);
  }

  /** The value of the scoped form field as posted; null when absent. */
  public String getUnsafeFormValue(String key)
  {
    return getRequest() == null ? null : getRequest().getParameter(scope(key));
  }

  /** The names of the posted form fields of this op (unscoped: those that scope() names here). */
  public String[] getFormKeys()
  {
    List<String> keys = new ArrayList<>();
    if (getRequest() == null) return new String[0];
    String prefix = path.isEmpty() ? "" : path + ".";
    for (String k : Collections.list(getRequest().getParameterNames()))
      if (k.startsWith(prefix) && k.indexOf('.', prefix.length()) < 0) keys.add(k.substring(prefix.length()));
    return keys.toArray(new String[0]);
  }

  /** Makes the page's form a multipart form, so that file fields upload their files. */
  public void setMultiPartForm() { page.multiPartForm = true; }
  public boolean isMultiPartForm() { return page.multiPartForm; }

  /**
   * The file posted in the scoped field of a multipart form, kept in a temporary file; null when
   * no file was posted.
   */
  public javax.baja.file.BIFile getFile(String key)
    throws Exception
  {
    javax.servlet.http.Part part = getRequest() == null ? null : getRequest().getPart(scope(key));
    if (part == null || part.getSize() == 0) return null;
    java.io.File f = java.io.File.createTempFile("hxUpload", ".tmp");
    f.deleteOnExit();
    try (java.io.InputStream in = part.getInputStream())
    {
      java.nio.file.Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    return new javax.baja.file.BDataFile(new javax.baja.file.BLocalFileStore(f));
  }

  /** The body of a posted request. */
  public String getUnsafePostBody()
  {
    try
    {
      StringWriter s = new StringWriter();
      BufferedReader in = getRequest().getReader();
      if (in != null) in.transferTo(s);
      return s.toString();
    }
    catch (java.io.IOException e)
    {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /** Answer the request with a server error; the exception is logged. */
  public void sendError(Exception ex) { sendError(500, ex); }

  /** Answer the request with an error status; the exception is logged. */
  public void sendError(int sc, Exception ex)
  {
    BHxView.log.log(java.util.logging.Level.WARNING, "hx request failed (" + sc + ")", ex);
    if (getResponse() != null) getResponse().setStatus(sc);
  }

////////////////////////////////////////////////////////////////
// Target
////////////////////////////////////////////////////////////////

  public OrdTarget getTarget() { return target == null ? webOp.getTarget() : target; }
  public BOrd getOrd() { return getTarget() == null ? BOrd.NULL : getTarget().getOrd(); }
  public ViewQuery getViewQuery() { return webOp.getTarget() == null ? null : webOp.getTarget().getViewQuery(); }
  public boolean canRead() { return getTarget() == null || getTarget().canRead(); }
  public boolean canWrite() { return !readonly && (getTarget() == null || getTarget().canWrite()); }
  public void setReadonly(boolean readonly) { this.readonly = readonly; }

  public BFacets getFacets() { return facets; }
  public BObject getFacet(String name) { return facets.get(name); }
  /** Merge the facets into this op's facets; returns this op. */
  public HxOp mergeFacets(BFacets f)
  {
    if (f != null) facets = BFacets.make(facets, f);
    return this;
  }

////////////////////////////////////////////////////////////////
// Page
////////////////////////////////////////////////////////////////

  /** The op's path: the names of the ops above it and its own, joined by dots. */
  public String getPath() { return path; }
  /** The name of a form field or element of this op. */
  public String scope(String name) { return path.isEmpty() ? name : path + "." + name; }

  public HtmlWriter getHtmlWriter() { return page.out; }
  /** The page's writer. */
  public java.io.PrintWriter getWriter() { return page.out; }
  /** Write the page into the given writer from now on. */
  public void setHtmlWriter(HtmlWriter out) { page.out = out; }

  /** What has been written to the page so far. */
  public StringBuffer getContent()
  {
    page.out.flush();
    return page.buffer.getBuffer();
  }

  public void setContentType(String type) { if (getResponse() != null) getResponse().setContentType(type); }

  /** The page is made for each request (not cached). */
  public void setDynamic() { page.dynamic = true; }

  public void addOnload(String js) { page.onload.add(js); }
  /** Script run at the page's global scope. */
  public void addGlobal(String js) { page.globals.append(js); }
  public String getGlobals() { return page.globals.toString(); }
  /** The page uses the jQuery script. */
  public void jQuery() { addJavaScript("/module/js/rc/jquery/jquery.min.js"); }
  public javax.baja.util.Lexicon getLexicon(String module) { return javax.baja.util.Lexicon.make(module, this); }
  /** The response is written raw (a file, not a page). */
  public void setRaw() { page.raw = true; }
  public boolean isRaw() { return page.raw; }
  public java.io.OutputStream getOutputStream() throws java.io.IOException { return getResponse().getOutputStream(); }
  /** Values shared by the ops of one request. */
  public Object getAttribute(String key) { return page.attributes.get(key); }
  public void setAttribute(String key, Object value) { page.attributes.put(key, value); }
  /** The onload scripts added so far, in order. */
  public String[] getOnload() { return page.onload.toArray(new String[0]); }
  /** The onload script so far, which is then cleared. */
  String takeOnload() { String s = String.join("", page.onload); page.onload.clear(); return s; }
  /** Script run when the page is resized. */
  public void addOnresize(String js) { page.onresize.add(js); }
  public String[] getOnresize() { return page.onresize.toArray(new String[0]); }

  /** Whether the request is a poll for the script that brings a written page up to date. */
  public boolean isUpdate() { return getRequest() != null && HxConst.UPDATE.equals(getRequest().getContentType()); }

  /** Whether the page binds its script and style resources itself (a whole page, not a fragment). */
  public boolean isBindResources() { return !mounted; }

  /** The object that configures the op's view (a widget that hosts it, say); null when none. */
  public BObject getConfig() { return config; }
  public void setConfig(BObject config) { this.config = config; }

  /** A named setting of the op's view: set on the op, else a slot of its config object, else the default. */
  public javax.baja.sys.BValue getConfig(String name, javax.baja.sys.BValue def)
  {
    javax.baja.sys.BValue v = settings.get(name);
    if (v != null) return v;
    if (config instanceof javax.baja.sys.BComplex && ((javax.baja.sys.BComplex)config).getSlot(name) instanceof javax.baja.sys.Property)
      return ((javax.baja.sys.BComplex)config).get(name);
    return def;
  }
  public void setConfig(String name, javax.baja.sys.BValue value) { settings.put(name, value); }

  /** The op of the page's root scope (path ""), on this op's target. */
  public HxOp getRootOp() { return new HxOp(this, "", "", getTarget()); }

  /** A name for a child op that no other op of the page has. */
  public String getUniqueName() { return "u" + (++page.names); }

  /** The user's permissions on the op's target. */
  public javax.baja.security.BPermissions getPermissionsForTarget() { return getTarget().getPermissionsForTarget(); }
  public void addJavaScript(BOrd ord) { addJavaScript(ord.toString()); }
  public void addJavaScript(String uri) { if (!page.scripts.contains(uri)) page.scripts.add(uri); }
  public void addStyleSheet(BOrd ord) { addStyleSheet(ord.toString()); }
  public void addStyleSheet(String uri) { if (!page.styles.contains(uri)) page.styles.add(uri); }

  /** The URI of an ord on this web server. */
  public String toUri(BOrd ord)
  {
    String s = ord.toString();
    if (s.startsWith("station:|")) s = s.substring("station:|".length());
    return "/ord?" + URLEncoder.encode(s, StandardCharsets.UTF_8).replace("%2F", "/").replace("%3A", ":").replace("%7C", "|");
  }

  /** What the page shares between the ops of one request. */
  private static final class Page
  {
    final StringWriter buffer = new StringWriter();
    HtmlWriter out = new HtmlWriter(buffer);
    BHxProfile profile;
    javax.baja.web.BWebProfileConfig profileConfig = new javax.baja.web.BWebProfileConfig();
    boolean dynamic;
    int names;
    final List<String> onload = new ArrayList<>();
    final List<String> onresize = new ArrayList<>();
    final StringBuilder globals = new StringBuilder();
    final java.util.Map<String, Object> attributes = new java.util.HashMap<>();
    boolean raw;
    boolean multiPartForm;
    final List<String> scripts = new ArrayList<>();
    final List<String> styles = new ArrayList<>();
  }

  private final WebOp webOp;
  private final String name;
  private final String path;
  private final Page page;
  private OrdTarget target;
  private BFacets facets = BFacets.NULL;
  private boolean readonly;
  private BObject config;
  private final java.util.Map<String, javax.baja.sys.BValue> settings = new java.util.HashMap<>();
  /** The view is mounted in a page shell. */
  protected boolean mounted;
}
