package com.tridium.velocity.px;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.baja.agent.BDynamicPxView;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BOrd;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;
import javax.baja.velocity.BVelocityView;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * BVelocityPxView represents a Velocity-based page macro instance.
 *
 */
public final class BVelocityPxView
    extends BDynamicPxView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.velocity.px.BVelocityPxView(1743704995)1.0$ @*/
  
////////////////////////////////////////////////////////////////
// Property "pxvmFile"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>pxvmFile</code> property.
   * @see #getPxvmFile
   * @see #setPxvmFile
   */
  public static final Property pxvmFile = newProperty(0, BOrd.NULL, BFacets.make("targetType","axvelocity:VelocityPxMacroFile"));
  
  /**
   * Get the <code>pxvmFile</code> property.
   * @see #pxvmFile
   */
  public BOrd getPxvmFile() { return (BOrd)get(pxvmFile); }
  
  /**
   * Set the <code>pxvmFile</code> property.
   * @see #pxvmFile
   */
  public void setPxvmFile(BOrd v) { set(pxvmFile, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Return the type for this instance.
   */
  public Type getType() { return TYPE; }
  /**
   * This static initializer will trigger the Type's resolution by the Sys environment.
   */
  public static final Type TYPE = Sys.loadType(BVelocityPxView.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @NiagaraRpc(
    transports = {
      @Transport(type=TransportType.fox)
    },
    permissions="r")
  public String generateXml(Object arg, Context cx)
  {
    // A mounted component passed as the argument is the target; anything else, including null,
    // falls back to the parent component of this view.
    BComponent c = arg instanceof BComponent && ((BComponent)arg).isMounted() ?
                   (BComponent)arg :
                   getParentComponent();

    // Leasing keeps the target component's values current while the template reads them.
    c.lease();

    // Check license
    try
    {
      // An unlicensed station gets the bundled not-licensed page instead of an error, so the view
      // still renders.
      Sys.getLicenseManager().checkFeature("tridium", "axvelocity");
    }
    catch (FeatureNotLicensedException e)
    {
      try
      {
        return BajaFileUtil.readString((BIFile)notLicensedPx.get());
      }
      catch (Exception e2)
      {
        // A failure to read the bundled fallback page is rethrown unchecked, since this RPC method
        // declares no checked exceptions.
        throw new BajaRuntimeException(e2);
      }
    }

    try
    {
      // Check if property value is null
      if(getPxvmFile().isNull())
      {
        // With no macro file set, the bundled invalid-file page is returned rather than resolving
        // a null ord.
        return BajaFileUtil.readString((BIFile)invalidPxVmFilePx.get());
      }

      // The macro file ord is made relative to the component's nav ord, so a relative pxvmFile
      // resolves against the target component.
      BOrd fileOrd = BOrd.make(c.getNavOrd(), getPxvmFile()).normalize();
      // Generate a new VelocityContext object
      VelocityContext velocityCx = makeVelocityContext(c, cx);
    
      // Create a StringWriter object to hold the velocity
      // output and merge the template file with the velocity context
      StringWriter strOut = new StringWriter();
      // The engine is looked up by the ord's string form, so the same file always maps to the same
      // template name.
      Template template = BVelocityView.getVelocityEngineInstance().getTemplate(fileOrd.toString());
      template.merge(velocityCx, strOut);
      strOut.flush();
    
      // Slurp output into XML Px Decoder
      ByteArrayInputStream inStr = new ByteArrayInputStream(strOut.toString().getBytes("UTF-8"));
      // The merged output is parsed as Px and encoded again, so malformed template output fails
      // here and surfaces as a runtime exception.
      BWidget root = new PxDecoder(c.getNavOrd(), inStr, cx).decodeDocument();
    
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new PxEncoder(out).encodeDocument(root);
      // The encoded bytes are turned into a String with UTF-8, matching the decode step above.
      return new String(out.toByteArray(), "UTF-8");
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Builds the default context and adds this view under "pxView" in the "ax" map, so templates can
   * call the media checks below.
   */
  private VelocityContext makeVelocityContext(BObject obj, Context cx)
  {
    VelocityContext context = BVelocityView.makeDefaultVelocityContext(obj, cx);

    // Relies on the default context holding a Map under "ax"; if it does not, the cast or put
    // fails.
    Map ax = (Map)context.get("ax");
    ax.put("pxView", this);

    return context;
  }
  
  /**
   * Return whether or not the current media is mobile.
   */
  public boolean isMobileMedia()
  {
    // Media checks compare the resolved type's "module:Type" string, so a renamed media type stops
    // matching without a compile error.
    return getMedia().getResolvedType().toString().equals("mobile:MobilePxMedia");
  }
  
  /**
   * Return whether or not the current media is hx.
   */
  public boolean isHxMedia()
  {
    return getMedia().getResolvedType().toString().equals("hx:HxPxMedia");
  }
  
  /**
   * Return whether or not the current media is workbench.
   */
  public boolean isWorkbenchMedia()
  {
    return getMedia().getResolvedType().toString().equals("workbench:WbPxMedia");
  }
  
  /**
   * Return whether or not the current media is report.
   */
  public boolean isReportMedia()
  {
    return getMedia().getResolvedType().toString().equals("report:ReportPxMedia");
  }
  
  private static final BOrd invalidPxVmFilePx = BOrd.make("module://axvelocity/rc/invalidPxVmFile.px");
  private static final BOrd notLicensedPx = BOrd.make("module://axvelocity/rc/notLicensed.px");

}
