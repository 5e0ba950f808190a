// Stand-in for the template-engine module's view (javax.baja.velocity.BVelocityView): a web view whose
// page is a Velocity template (a file named by ord) merged with a context made for the request; a
// velocity web profile writes it through its own page template, else the view's template is written
// alone. Also the shared Velocity engine, whose templates are files named by ord (resolved and read
// through the ord), and the default template context: the target object as "object", and an "ax" map
// ("object", "context") that views add to.
package javax.baja.velocity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public abstract class BVelocityView
  extends javax.baja.sys.BSingleton
  implements javax.baja.agent.BIAgent
{
  protected BVelocityView() {}

  public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BVelocityView.class);

  /** A web profile the view cannot be shown under. */
  public static class InvalidProfileException extends Exception
  {
    public InvalidProfileException(javax.baja.sys.Type profileType) { super("the view needs the profile " + profileType); }
  }

  /** The ord of the view's template. */
  public abstract BOrd getTemplateFileOrd(javax.baja.web.WebOp op);

  public VelocityEngine getVelocityEngine() throws Exception { return getVelocityEngineInstance(); }

  /** The default context of the op's object, with what the view adds (initVelocityContext). */
  public VelocityContext makeVelocityContext(javax.baja.web.WebOp op, javax.baja.web.BIWebProfile profile) throws Exception
  {
    VelocityContext context = makeDefaultVelocityContext(op.get(), op);
    initVelocityContext(context, op, profile);
    return context;
  }

  /** Adds the view's values to its context. */
  protected void initVelocityContext(VelocityContext context, javax.baja.web.WebOp op, javax.baja.web.BIWebProfile profile) throws Exception {}

  /** Whether the view is written through the profile's page (it may refuse the profile). */
  protected boolean useProfile(javax.baja.web.BIWebProfile profile, javax.baja.web.WebOp op) throws InvalidProfileException
  {
    return profile instanceof BIVelocityWebProfile;
  }

  /** Writes the page: through the op's velocity profile when the view uses it, else its template alone. */
  public void doGet(javax.baja.web.WebOp op) throws Exception
  {
    BObject p = op.getProfileConfig() == null ? null : op.getProfileConfig().make();
    javax.baja.web.BIWebProfile profile = p instanceof javax.baja.web.BIWebProfile ? (javax.baja.web.BIWebProfile)p : null;
    if (profile != null && useProfile(profile, op))
    {
      BIVelocityWebProfile vp = (BIVelocityWebProfile)profile;
      vp.write(this, vp.makeVelocityContext(this, op), op);
      return;
    }
    op.setContentType("text/html");
    java.io.PrintWriter out = op.getWriter();
    getVelocityEngine().getTemplate(getTemplateFileOrd(op).toString()).merge(makeVelocityContext(op, profile), out);
    out.flush();
  }

  public void doPost(javax.baja.web.WebOp op) throws Exception { doGet(op); }

  /** The engine (made once). */
  public static synchronized VelocityEngine getVelocityEngineInstance()
    throws Exception
  {
    if (engine != null) return engine;
    VelocityEngine e = new VelocityEngine();
    e.setProperty("resource.loader", "ord");
    e.setProperty("ord.resource.loader.class", OrdResourceLoader.class.getName());
    e.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
    e.init();
    engine = e;
    return e;
  }
  private static VelocityEngine engine;

  /** The context a template of the object starts with. */
  public static VelocityContext makeDefaultVelocityContext(BObject obj, Context cx)
  {
    VelocityContext context = new VelocityContext();
    Map<String, Object> ax = new HashMap<>();
    ax.put("object", obj);
    ax.put("context", cx);
    context.put("ax", ax);
    context.put("object", obj);
    return context;
  }

  /** Reads the template of a name that is an ord of a file. */
  public static final class OrdResourceLoader extends ResourceLoader
  {
    public void init(ExtendedProperties configuration) {}

    public InputStream getResourceStream(String source)
    {
      try
      {
        BIFile file = (BIFile)BOrd.make(source).get();
        return new ByteArrayInputStream(file.read());
      }
      catch (Exception e)
      {
        throw new ResourceNotFoundException("Cannot read template " + source + ": " + e);
      }
    }

    public boolean isSourceModified(Resource resource) { return true; }
    public long getLastModified(Resource resource) { return 0; }
  }
}
