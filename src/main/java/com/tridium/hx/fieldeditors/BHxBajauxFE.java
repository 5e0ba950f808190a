package com.tridium.hx.fieldeditors;

import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.hx.BHxWebWidget;
import com.tridium.hx.util.BenchmarkCommand;
import com.tridium.ux.NiagaraEnv;
import com.tridium.ux.WbWebWidgetServlet;
import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.BWebWidget;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BWidget;
import javax.baja.util.BTypeSpec;
import javax.baja.web.WebDev;
import javax.baja.web.js.BIJavaScript;

/**
 * Field editor that hosts a bajaux editor for the value.
 */
public class BHxBajauxFE
  extends BHxFieldEditor
{

////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////

  /**
   * Singleton instance.
   */
  public static final BHxBajauxFE INSTANCE = new BHxBajauxFE();

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

  /**
   * Protected constructor.
   */
  protected BHxBajauxFE() { super(); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Return the Type object associated with this instance.
   */
  public static final Type TYPE = Sys.loadType(BHxBajauxFE.class);

////////////////////////////////////////////////////////////////
// HxFieldEditor
////////////////////////////////////////////////////////////////

  @Override
  public void write(HxOp op) throws Exception
  {
    BValue value = (BValue)op.get();

    BComponent component = op.getComponent();
    boolean bound = true;

    // need to pass in enabled value to HxBajaUxFe editor
    boolean enabled = getEnabled(op);

    HtmlWriter out = op.getHtmlWriter();

    // Obtain the path to the actual property we are editing.
    Property[] properties = op.getPropertyPathInComponent();

    //  compose the data ord and slot name for the Bajaux widget.
    BOrd dataOrd = component != null ? component.getNavOrd() : null;
    //define the slot name
    Slot slot = op.getSlotInComponent();
    // An empty name means the editor has no slot.
    String slotName = slot != null ? slot.getName() : "";


    // Multiple properties are passed in when the slotInComponent is a component.
    //      The code here normalizes the parent/slot concept for bajaux.  It also
    //      ensures the slot is actually a Property.

    if(properties != null && properties.length > 1)
    {
      // Joins every property except the last onto the component's ord, using "|slot:" first and
      // "/" after that. For ord O and properties p0, p1, p2 this gives O|slot:p0/p1, and the slot
      // becomes p2.
      for (int i = 0; i < properties.length - 1; i++)
      {
        String divider = "/";
        if ( i==0 ) divider = "|slot:";
        if ( dataOrd !=null )
          dataOrd = BOrd.make(dataOrd.toString() + divider + properties[i].getName());
      }
      slot = properties[properties.length - 1];
      slotName = slot.getName();

    }

    // Only a Property can be bound, so any other slot kind is dropped.
    if ( !(slot instanceof Property) )
    {
      slot = null;
      slotName = "";
    }

    //not bound if component does not contain a property.  This is the case
    //   in configuration like inspected properties where slotInComponent and
    //   component is the same.
    if ( ( slot == null && component != value )
            || ( dataOrd == null || dataOrd.isNull()) )
    {
      // When unbound, the client gets the value itself, marshalled inline, instead of null.
      bound = false;
    }

    //each scoped div needs its own context which changes with the position.

    op.jQuery();
    if (!op.isBindResources())
    {
      op.addStyleSheet(BHxWebWidget.coreThemeCss);
    }
    BHxWebWidget.addUxThemeStyleSheet(op);

    // The scoped id keeps each editor's container distinct on the page. The same id is passed to
    // buildFor.
    String id = op.scope("bajaux");
    out.w("<div class='hx-bajaux-fe bajaux-container' id='").w(id).w("'>");
    out.w("  <div class='bajaux-toolbar-outer'><div class='bajaux-toolbar'>" +
            "</div></div>");
    out.w("  <div class='bajaux-widget-container'>" +
            "<div class='bajaux-widget'></div></div>");
    out.w("  <div class='bajaux-error'></div>");
    out.w("</div>");

    // Create the data widget using the value at this point in path.

    BIJavaScript editor =  getUxEditor(value,op);
    WbWebWidgetServlet.WebWidgetInitInfo info = WbWebWidgetServlet.getWebWidgetInitInfo(editor,op);

    Writer onloadWriter = HxUtil.startOnloadWriter(op);
    try
    {

      HtmlWriter js = op.getHtmlWriter();
      createNiagaraOptions(js,op);

      // With bajaux web dev enabled, the built bundles are not required, so the modules load
      // separately.
      boolean bajauxWebDev = WebDev.get("bajaux").isEnabled();

      List<String> deps = new ArrayList<>();
      if (!bajauxWebDev)
      {
        deps.add("bajaux/bajaux.built.min");
        deps.add("nmodule/hx/rc/container/hxContainer.built.min");
      }
      Collections.addAll(deps, info.getBuiltJsIds());

      boolean benchmark = BenchmarkCommand.isActive();
      // In benchmark mode the script is wrapped so that hx.waitForLoadTime can poll until buildFor
      // settles.
      if ( benchmark ){ js.w("(function() {var complete; hx.waitForLoadTime(function(){ return complete;});"); }
      js.w("require([");
      js.w(deps.stream().map(depId -> '\'' + depId + '\'').collect(Collectors.joining(",")));
      js.w("], function () {");
        String jsId = info.getJsId();
        js.w("  require(['baja!', 'Promise', 'nmodule/webEditors/rc/fe/fe', 'jquery', 'nmodule/hx/rc/container/hxContainer', '")
                .w(jsId).w("'], ");
        js.w("function (baja, Promise, fe, $, container, Widget) {");

        js.w(   "    container.buildFor(")
                .w("'").w(HxUtil.escapeJsStringLiteral(String.valueOf(dataOrd))).w("',")
                .w("'").w(slotName).w("',");
        if (!bound)
        {
          js.w("'").w(HxUtil.escapeJsStringLiteral(BsonEncoderPlugin.marshal(value))).w("',");
        }
        else
        {
          js.w("null,");
        }
        js.w("'").w(HxUtil.escapeJsStringLiteral(id)).w("',");
        js.w("'").w(HxUtil.escapeJsStringLiteral(BsonEncoderPlugin.marshal(getFacets(op)))).w("'");
        boolean readonly=!op.canWrite();
        // readonly and enabled are positional arguments that follow the facets.
        js.w("," + (readonly));
        js.w("," + enabled);
        js.w(")");
        if ( benchmark ){ js.w(".finally(function(){ complete=new Date();})"); }
        js.w(";");
        js.w(   "    });");
        js.w(   "  });");
        if ( benchmark ){ js.w("})();"); }
      }
      finally
      {
        // The onload writer is finished even if writing the script throws.
        HxUtil.finishOnloadWriter(onloadWriter, op);
      }
    }

  /**
   * Helper to check server side to see if the enabled property is true
   */
  private static boolean getEnabled(HxOp op)
  {
    boolean enabled = true;
    // Defaults to enabled. A config value that is not a BBoolean also leaves it enabled.
    BValue enabledValue = op.getConfig("enabled", BBoolean.TRUE);
    if (enabledValue instanceof BBoolean)
    {
      enabled = ((BBoolean)enabledValue).getBoolean();
    }
    return enabled;
  }

  private static void createNiagaraOptions(HtmlWriter out, HxOp op)
  {
    new NiagaraEnv(NiagaraEnv.EnvType.HX).withProfile(op.getProfile().getType()).withWebOp(op)
            .withCustomProperty("profileBrowser", BWebBrowser.profileLog.isLoggable(Level.FINE))
            .toJavaScript(out);
  }

  @Override
  public BObject save(HxOp op) throws Exception
  {
    //there is a hidden INPUT field that contains encoded data for generic bajaUx editor
    String valueEncoding = op.getUnsafeFormValue("bajaux.value");
    // The client posts the editor's BSON-encoded value in the hidden bajaux.value field. If that
    // field is absent, the value is unchanged.
    if (valueEncoding != null) {
      BValue value;
      value = BsonDecoderPlugin.unmarshal(valueEncoding);
      return value;
    }

    return op.get();
  }

  @Override
  public void update(HxOp op) throws Exception 
  {
    BWidget widget = new BWidget();
    // A throwaway widget carries only the enabled state, using the flags of BWebWidget.enabled.
    widget.setFlags(BWidget.enabled, BWebWidget.enabled.getDefaultFlags());
    widget.setEnabled(getEnabled(op));
    BHxWebWidget.sendWebPropertiesToClient(null, widget, op);
  }

  public BFacets getFacets(HxOp op)
  {
    // Subclasses override this method to add facets.
    return op.getFacets();
  }


  public BIJavaScript getUxEditor(BObject obj, Context cx)
          throws NoSuchAgentException, TypeNotFoundException
  {
    //Get the requested type for the editor
    String specific = cx != null ? cx.getFacets().gets("uxFieldEditor", null ) : null;

    //if something is set use that
    if ( specific != null)
    {
      // A uxFieldEditor type spec in the context's facets takes precedence over agent lookup. A
      // null context skips it.
      return (BIJavaScript)  BTypeSpec.make(specific).getResolvedType().getInstance();
    }

    //resolve the agent for this object type
    AgentList list = obj.getAgents(cx).filter(miniUxType);
    // Otherwise the default agent that implements web:IFormFactorMini is used.
    return (BIJavaScript) list.getDefault().getInstance();
  }

  ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private static final AgentFilter miniUxType = AgentFilter.is(Sys.getRegistry().getType("web:IFormFactorMini"));
    private static final String scopedId = "bajaux";
}
