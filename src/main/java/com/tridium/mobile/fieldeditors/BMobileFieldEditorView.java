/*
 * Serves a javascript file through a Velocity template, merged with field editor type specs taken
 * from view parameters. makeVelocityContext reads typeSpecs and feTypeSpec and hands them, along
 * with the file that the op's ord resolves to, to MobileFieldEditorUtil. doGet builds that
 * context, sets the javascript content type and cache headers from the file, then either answers
 * not-modified or writes the merged template. useProfile answers false for every profile, and the
 * template is always the fixed mobilefieldeditor.vm resource.
 */
package com.tridium.mobile.fieldeditors;

import com.tridium.web.HttpHeaderUtil;

import java.io.PrintWriter;

import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.velocity.BVelocityView;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class BMobileFieldEditorView extends BVelocityView
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public static final BMobileFieldEditorView INSTANCE = new BMobileFieldEditorView();

////////////////////////////////////////////////////////////////
// Velocity
////////////////////////////////////////////////////////////////

  @Override
  public VelocityContext makeVelocityContext(WebOp op, BIWebProfile profile) throws Exception
  {
    // Both parameters are null when absent. extendVelocityContext then throws
    // IllegalArgumentException, so a request missing either one fails before anything is written.
    String typeSpecs = op.getViewParameter("typeSpecs", null);
    String feTypeSpec = op.getViewParameter("feTypeSpec", null);
    VelocityContext context = super.makeVelocityContext(op, profile);
    // The cast assumes the ord resolves to a javascript file; any other target throws
    // ClassCastException.
    BJavascriptFile file = (BJavascriptFile)op.getOrd().get();
    return MobileFieldEditorUtil.extendVelocityContext(context, file, feTypeSpec, typeSpecs);
  }
////////////////////////////////////////////////////////////////
// BWebView
////////////////////////////////////////////////////////////////

  /**
   * Writes the merged field editor script to the response, using the
   * cache headers of the javascript file and answering 304 when it
   * has not been modified.
   */
  public void doGet(WebOp op)
    throws Exception
  {
    HttpServletRequest req = op.getRequest();
    HttpServletResponse res = op.getResponse();
    BJavascriptFile file = (BJavascriptFile)op.getOrd().get();

    BIWebProfile profile = (BIWebProfile) op.getProfileConfig().make();
    // The context is built before the modification check, so missing parameters fail even on a
    // request that would otherwise get 304.
    VelocityContext context = makeVelocityContext(op, profile);

    boolean modified = HttpHeaderUtil.isModifiedSince(req, file);
    res.setContentType("text/javascript");
    // Files that qualify for an Expires header get a three-day max age with revalidation; other
    // files get a one-day cache header.
    if (HttpHeaderUtil.shouldAddExpires(file))
      HttpHeaderUtil.cacheAndRevalidateAfter(res, HttpHeaderUtil.MAX_AGE_THREE_DAYS);
    else
      HttpHeaderUtil.setCacheHeader(res, HttpHeaderUtil.MAX_AGE_ONE_DAY);
    // Headers are set before this branch, so the 304 reply carries them too.
    if (!modified)
    {
      res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
    }
    else
    {
      res.setStatus(HttpServletResponse.SC_OK);
      PrintWriter out = res.getWriter();
      Template template = getVelocityEngine().getTemplate(getTemplateFileOrd(op).toString());
      // Merging streams the file's lines into the output through the Renderable stored under
      // contents.
      template.merge(context, out);
      out.flush();
    }
  }

  protected boolean useProfile(BIWebProfile profile, WebOp op)
    throws InvalidProfileException
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// BVelocityView
////////////////////////////////////////////////////////////////

  /**
   * Default view ord is simply returned.
   */
  @Override
  public BOrd getTemplateFileOrd(WebOp op)
  {
    return BOrd.make("module://mobile/rc/fieldeditors/mobilefieldeditor.vm");
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileFieldEditorView.class);
}
