/*
 * Implements the default mobile web profile, which turns velocity views into one HTML page. It
 * holds six configuration values, a theme type spec and five show/hide flags, read and written by
 * name through getConfig and setConfig. hasView decides which agents are offered as views.
 * makeVelocityContext fills a context with profile CSS, a script defining niagara.view (the
 * profile flags and field editor metadata), and the stylesheet and script links that registered
 * view extensions contribute; write then merges that context into the profile.vm template on the
 * response. The context reflects whatever flag and theme values are set when it is built.
 */
package com.tridium.mobile;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.mobile.theme.BDefaultJQueryMobileTheme;
import com.tridium.mobile.util.MobileUtil;
import com.tridium.ux.NiagaraEnv;
import com.tridium.web.session.NiagaraWebSession;
import com.tridium.web.session.WebSessionUtil;

import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.log.Log;
import javax.baja.mobile.fieldeditor.BMobileFieldEditor;
import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.velocity.BIVelocityWebProfile;
import javax.baja.velocity.BVelocityView;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;
import javax.baja.web.mobile.BMobileWebViewExt;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public final class BDefaultMobileWebProfile 
  extends BMobileWebProfile
  implements BIVelocityWebProfile
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
                    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultMobileWebProfile.class);

////////////////////////////////////////////////////////////////
// Conifg 
////////////////////////////////////////////////////////////////

  @Override
  public BValue getConfig(String propName)
  {
    // Each config name maps to its current value, with flags wrapped by BBoolean.make; an unknown
    // name yields null, and a null propName throws NullPointerException because equals is called
    // on it.
    if (propName.equals(themeName))
      return themeTypeSpec;
    else if (propName.equals(showHeaderName))
      return BBoolean.make(showHeader);
    else if (propName.equals(showBackName))
      return BBoolean.make(showBack);
    else if (propName.equals(showViewsName))
      return BBoolean.make(showViews);
    else if (propName.equals(showHomeName))
      return BBoolean.make(showHome);
    else if (propName.equals(showLogoutCommandName))
      return BBoolean.make(showLogoutCommand);
    else
      return null;
  }

  @Override
  public void setConfig(String propName, BValue value)
  {
    // A value of the wrong type is ignored without error, so the field keeps its previous value.
    if (propName.equals(themeName))
    {
      if (value instanceof BDynamicEnum)
      {
        try
        {
          // The enum tag is used as a type spec string; if making the spec throws anything, the
          // theme falls back to the default jQuery mobile theme.
          themeTypeSpec = BTypeSpec.make(((BDynamicEnum) value).getTag());
        }
        catch (Throwable t)
        {
          themeTypeSpec = BTypeSpec.make(BDefaultJQueryMobileTheme.TYPE);
        }
      }
      else if (value instanceof BTypeSpec)
        themeTypeSpec = (BTypeSpec) value;
    }
    else if (propName.equals(showHeaderName))
    {
      if (value instanceof BBoolean)
        showHeader = ((BBoolean) value).getBoolean();
    }
    else if (propName.equals(showBackName))
    {
      if (value instanceof BBoolean)
        showBack = ((BBoolean) value).getBoolean();
    }
    else if (propName.equals(showViewsName))
    {
      if (value instanceof BBoolean)
        showViews = ((BBoolean) value).getBoolean();
    }
    else if (propName.equals(showHomeName))
    {
      if (value instanceof BBoolean)
        showHome = ((BBoolean) value).getBoolean();
    }
    else if (propName.equals(showLogoutCommandName))
    {
      if (value instanceof BBoolean)
        showLogoutCommand = ((BBoolean) value).getBoolean();
    }
  }
  
  @Override
  public String[] listConfig()
  {
    // Returns the shared static array itself, ordered theme, header, back, views, home, logout.
    return configList;
  }
  
  @Override
  public BFacets getConfigFacets(String propName)
  {
    // All five boolean flags share facets that label true as show and false as hide through
    // lexicon keys.
    if (propName.equals(showHeaderName) || propName.equals(showBackName) || propName.equals(showViewsName) ||
        propName.equals(showHomeName) || propName.equals(showLogoutCommandName))
    {
      return showHideFacets;
    }
    else if (propName.equals(themeName))
      return themeFacets;
    
    // Names with no special editor facets get the default facets.
    return BFacets.DEFAULT;
  }
  

////////////////////////////////////////////////////////////////
// Velocity Views
////////////////////////////////////////////////////////////////

  private boolean isPxMediaSupported(BAbstractPxView pxView)
  {
    // Media is identified by comparing its type spec string.
    String typeSpec = pxView.getMedia().toString();
    
    // Mobile px media is always accepted. Hx or workbench px media is accepted only when the
    // mobile px app type resolved at class load, a service of that type is found, and its showHxPx
    // property is true.
    if ("mobile:MobilePxMedia".equals(typeSpec))
      return true;
    else if (("hx:HxPxMedia".equals(typeSpec) || "workbench:WbPxMedia".equals(typeSpec)) &&
              mobilePxAppType != null)
    {
      Optional<BIService> app = Sys.findService(mobilePxAppType);
      return app.isPresent() ? 
        ((BBoolean)((BComponent)app.get()).get("showHxPx")).getBoolean() :
        false;
    }
    else
      return false;
  }
  
  private boolean isMobilePxAppView(AgentInfo agentInfo)
  {
    String typeSpec = agentInfo.getAgentType().toString();
    return "mobile:MobilePxAppView".equals(typeSpec);
  }
  
  @Override
  public boolean hasView(BObject target, AgentInfo agentInfo)
  {
    // Px views are filtered by media and the MobilePxAppView agent is hidden; every other agent is
    // offered for any target.
    if (agentInfo instanceof BAbstractPxView)
      return isPxMediaSupported((BAbstractPxView) agentInfo);
    else if (isMobilePxAppView(agentInfo))
      return false;  
    else
      return true;
  }
  

////////////////////////////////////////////////////////////////
// Velocity Writer methods
////////////////////////////////////////////////////////////////

  public VelocityContext makeVelocityContext(BVelocityView view, WebOp op) throws Exception 
  {
    // The view builds the base context, and the profile then layers its own entries on top of it.
    final VelocityContext vContext = view.makeVelocityContext(op, this);
    
    vContext.put("viewTemplate", view.getTemplateFileOrd(op));
    vContext.put("profileCss", generateProfileCss(view, op));
    
    vContext.put("view", view);
    vContext.put("viewPortZoom", Boolean.FALSE);

    // viewInfo becomes the niagara.view object: ord and type spec first, then the profile flags
    // and field editor maps, then any entries a BVelocityMobileView adds.
    final JSONObject viewInfo = new JSONObject();
    viewInfo.put("ord", op.getOrd());
    viewInfo.put("typeSpec", view.getType().toString());
    
    initNiagaraViewInfo(viewInfo, view, op);
    if (view instanceof BVelocityMobileView)
    {
      ((BVelocityMobileView) view).initNiagaraViewInfo(viewInfo, op);
      vContext.put("keepAlive", ((BVelocityMobileView)view).keepViewAlive());
    }
    
    // The bajaux theme name comes from the request's profile config and is stored on the HTTP
    // session, which is created if absent; a null name leaves the session untouched.
    String themeName = getBajauxThemeName(op.getProfileConfig(op));
    if (themeName != null)
    {
      NiagaraWebSession session = WebSessionUtil.getSession(op.getRequest(), true);
      session.setAttribute("themeName", themeName);
    }
    
    // The script first emits the mobile NiagaraEnv bootstrap, then assigns niagara.view. Because
    // viewInfo is a JSONObject, its string form is a valid JavaScript literal.
    vContext.put("viewInfo",
        "<script type='text/javascript'>"+ new NiagaraEnv(NiagaraEnv.EnvType.MOBILE).withWebOp(op).withThemeName(themeName).toJavaScript() +
        "niagara.view="+viewInfo.toString()+";</script>\n"
        );
    
    ///////////////////////////////
    // ViewExtensions
    ///////////////////////////////
    
    final StringBuilder viewExtBuff = new StringBuilder();
    // Only agents of type BMobileWebViewExt registered on this profile contribute resources.
    final AgentList list = getAgents().filter(viewExtFilter);
    if (list.size() > 0)
    {
      // The sets are created only when a non-null ord appears. LinkedHashSet drops repeats across
      // extensions while keeping first-seen order, so if two extensions both return the same CSS
      // ord, one link tag is written.
      Set<BOrd> cssSet = null;
      Set<BOrd> jsSet = null;
      BOrd[] ords;
      
      for(int i=0; i<list.size(); i++)
      {
        BMobileWebViewExt ext = (BMobileWebViewExt)list.get(i).getInstance();
        
        // The view is cast to BIMobileWebView, so a view that does not implement it raises
        // ClassCastException here.
        ords = ext.getCssResources(this, (BIMobileWebView)view, op);
        for(int j=0; j<ords.length; j++)
        {
          if(ords[j].isNull()) continue;
          if(cssSet == null) cssSet = new LinkedHashSet<BOrd>();
          cssSet.add(ords[j]);
        }

        ords = ext.getJavaScriptResources(this, (BIMobileWebView)view, op);
        for(int j=0; j<ords.length; j++)
        {
          if(ords[j].isNull()) continue;
          if(jsSet == null) jsSet = new LinkedHashSet<BOrd>();
          jsSet.add(ords[j]);
        }
      }
      
      // All stylesheet links are written before all script tags, whatever order the extensions
      // come in.
      if (cssSet != null)
      {
        for (BOrd ord : cssSet)
        {
          viewExtBuff.append("<link rel='stylesheet' href='/ord?");
          viewExtBuff.append(ord.toString());
          viewExtBuff.append("'/>");
        }
      }
      
      if (jsSet != null)
      {
        for (BOrd ord : jsSet)
        {
          viewExtBuff.append("<script type='text/javascript' src='/ord?");
          viewExtBuff.append(ord.toString());
          viewExtBuff.append("'></script>");
        }
      }
    }
    // The entry is an empty string when no extension contributes a resource.
    vContext.put("viewExt", viewExtBuff.toString());

    return vContext;
  }
  
  public String getBajauxThemeName(BWebProfileConfig mobileConfig)
  {
    // The theme is read from the supplied config, not from this profile's themeTypeSpec field; it
    // is instantiated and asked for its bajaux name.
    BTypeSpec spec = (BTypeSpec)mobileConfig.get("theme");
    BMobileTheme profile = (BMobileTheme)spec.getInstance();
    return profile.getBajauxThemeName(mobileConfig);
  }

  public void write(BVelocityView view, VelocityContext vContext, WebOp op) throws Exception 
  {
    HttpServletResponse response = op.getResponse();
    // These no-cache headers stop browsers and proxies from reusing the rendered page.
    response.setCharacterEncoding("UTF-8");
    response.setStatus(HttpServletResponse.SC_OK);
    response.addHeader("Pragma", "no-cache");
    response.addHeader("Expires", "-1");
    response.addHeader("Cache-Control", "no-store");

    op.setContentType("text/html");
    PrintWriter out = op.getWriter();
    
    // The profile's template is what gets merged; the view's own template reaches the page only
    // through the viewTemplate entry in the context.
    final Template template = BVelocityView.getVelocityEngineInstance().getTemplate(getTemplateFileOrd().toString());
    template.merge(vContext, out);
    
    out.flush();
  }
  
  
////////////////////////////////////////////////////////////////
// Velocity Initialization Methods
////////////////////////////////////////////////////////////////

  private BOrd getTemplateFileOrd()
  {
    return BOrd.make("module://mobile/rc/profile.vm");
  }


  /**
   * Scans every concrete BMobileFieldEditor type in the registry and builds two maps.
   * customFieldEditors lists, for each type an editor is an agent on, the editors for it;
   * fieldEditorResources gives each editor its js, css and agentOn lists. For example, editor E
   * agent on types A and B gives customFieldEditors {E:[], A:[E], B:[E]} and fieldEditorResources
   * E:{js, css, agentOn:[A,B]}.
   */
  private void addAvailableFieldEditors(JSONObject viewInfo, BVelocityView view, Context cx)
    throws JSONException
  {
    final JSONObject typeToFE = new JSONObject();
    final JSONObject feToResource = new JSONObject();

    final TypeInfo[] feTypes = Sys.getRegistry().getConcreteTypes(BMobileFieldEditor.TYPE.getTypeInfo());
    for (int i = 0; i < feTypes.length; i++)
    {
      final TypeInfo feType = feTypes[i];
      // An instance is created for each editor type only to ask it for its resources.
      final BMobileFieldEditor feInstance =(BMobileFieldEditor) feType.getInstance();
      final String feTypeName = feType.getTypeSpec().toString();

      final JSONObject resourceObj = new JSONObject();
      
      JSONArray arr;
      JSONArray agentOnArr = new JSONArray();
      // Each editor's own type name is entered with an empty array.
      typeToFE.put(feTypeName, new JSONArray());
      
      final TypeInfo[] agentOn = feType.getAgentInfo().getAgentOn();
      for (int j = 0; j < agentOn.length; j++)
      {
        final String typeName = agentOn[j].getTypeSpec().toString();
        // An existing array is reused, so several editors that are agents on the same type collect
        // under one key.
        if (typeToFE.has(typeName))
          arr = typeToFE.getJSONArray(typeName);
        else
        {
          arr = new JSONArray();
          typeToFE.put(typeName, arr);
        }
        arr.put(feTypeName);
        agentOnArr.put(typeName);
      }
      
      final BOrd[] jsResources = feInstance.getJavaScriptResources(this, (BIMobileWebView)view, cx);
      JSONArray jsArray = new JSONArray();
      // A null resource array becomes an empty JSON array instead of being left out.
      if (jsResources != null)
      {
        for (int j=0; j<jsResources.length; j++)
        {
          BOrd ord = jsResources[j];
          jsArray.put(ord.toString());
        }
      }
      resourceObj.put("js", jsArray);
      
      final BOrd[] cssResources = feInstance.getCssResources(this, (BIMobileWebView)view, cx);
      JSONArray cssArray = new JSONArray();
      if (cssResources != null)
      {
        for (int j=0; j<cssResources.length; j++)
        {
          BOrd ord = cssResources[j];
          cssArray.put(ord.toString());
        }
      }
      resourceObj.put("css", cssArray);
      
      resourceObj.put("agentOn", agentOnArr);
      feToResource.put(feTypeName, resourceObj);
    }

    viewInfo.put("customFieldEditors", typeToFE);
    viewInfo.put("fieldEditorResources", feToResource);
  }
  
  private void initNiagaraViewInfo(JSONObject viewInfo, BVelocityView view, WebOp op)
    throws Exception
  {
    JSONObject profile = new JSONObject();
    profile.put("showHeader", showHeader);
    profile.put("showBack", showBack);
    profile.put("showViews", showViews);
    profile.put("showHome", showHome);
    profile.put("showLogoutCmd", showLogoutCommand);
    
    viewInfo.put("profile", profile);
    
    // The context is passed as null, so editors work out their resources without one.
    addAvailableFieldEditors(viewInfo, view, null);
  }
  
  private String generateProfileCss(BVelocityView view, WebOp op)
  {
    StringBuffer buff = new StringBuffer();
    buff.append("<style>\n");
    
    buff.append("  .profileHeader {");
    // A hidden part gets display:none !important so theme rules cannot show it again; a shown part
    // gets an empty rule. The views, home and logout flags reach the page only through the JSON
    // profile object.
    if (!showHeader)
      buff.append("display: none !important;");
    buff.append("}\n");

    buff.append("  .profileHeaderBack {");
    if (!showBack)
      buff.append("display: none !important;");
    buff.append("}\n");
    

    buff.append("</style>\n");
    
    // add in appropriate css files
    String[] cssResources = MobileUtil.getThemeCssResources(
        (BMobileTheme)themeTypeSpec.getInstance(), this, (BIMobileWebView)view, op);
    if (cssResources != null && cssResources.length > 0)
    {
      for (int i = 0; i < cssResources.length; i++)
        buff.append("<link rel='stylesheet' href='").append(cssResources[i]).append("'/>\n");
    }
    else
      buff.append("<link rel='stylesheet' href='/module/js/com/tridium/js/ext/jquery/mobile/jquery.mobile.theme-1.1.1.min.css' />\n");
    
    return buff.toString();
  }
  

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  @Deprecated
  private BTypeSpec themeTypeSpec = BTypeSpec.make(BDefaultJQueryMobileTheme.TYPE);
  
  /**
   * Resolved once at class load; it stays null when the type cannot be resolved, and then Hx and
   * workbench px media are rejected.
   */
  private static final Type mobilePxAppType = typeInfo("mobile:MobilePxApp");
  
  /**
   * All flags start true, so every part is shown until setConfig turns it off.
   */
  private boolean showHeader = true;
  private boolean showBack = true;
  private boolean showViews = true;
  private boolean showHome = true;
  private boolean showLogoutCommand = true;
  
  /**
   * These strings are the external config names, which setConfig, getConfig and getConfigFacets
   * match against.
   */
  private final static String themeName = "theme";
  private final static String showHeaderName = "showHeader";
  private final static String showBackName = "showHeaderBackButton";
  private final static String showViewsName = "showSelectViews";
  private final static String showHomeName = "showHome";
  private final static String showLogoutCommandName = "showLogoutCommand";
  
  private static final BFacets showHideFacets = BFacets.make("trueText", BString.make("%lexicon(mobile:show)%"), "falseText", BString.make("%lexicon(mobile:hide)%"));
  private static final BFacets themeFacets = BFacets.make("targetType", "mobile:MobileTheme");
  
  /**
   * This order is the order in which listConfig reports the config names.
   */
  private static final String[] configList = { 
    themeName, showHeaderName, showBackName, showViewsName, showHomeName, showLogoutCommandName };
  
  private static final Log log = Log.getLog("mobile");
  
  private final static AgentFilter viewExtFilter =
    AgentFilter.is(BMobileWebViewExt.TYPE);
  
  private static Type typeInfo(String typeSpec)
  {
    // Any exception while looking up or resolving the type yields null.
    try{ return Sys.getRegistry().getType(typeSpec).getTypeSpec().getResolvedType(); }
    catch(Exception e) { return null; }
  }
  
}
