/*
 * Hosts a single web widget inside a pane and ties it to a dashboard service found through the
 * nearest shell with an active ord target. When the pane starts outside design time, init hooks
 * the widget's load callback and runs syncProperties. That call leases the service, records its
 * lastClear time, marks the widget as a dashboard and applies stored JSON properties keyed by a
 * formatted dashboard id. Once the page loads, onLoaded runs a script that initializes the client
 * dashboard module with that id and with whether stored properties were applied. The errorStarting
 * flag and the content type decide which message paint overlays, and fw reports whether the
 * service's lastClear differs from the recorded one.
 */
package com.tridium.dashboard.ui;

import com.tridium.dashboard.BDashboardService;
import com.tridium.json.JSONObject;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WidgetTheme;
import com.tridium.util.CompUtil;
import com.tridium.workbench.web.browser.BWebWidget;

import java.util.Iterator;
import java.util.Optional;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BIActiveOrdShell;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.naming.BWidgetScheme;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.util.WebProperty;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * An editable container for one child {@link BWebWidget} that is aware (at runtime) of other, adjacent views and their {@link BDashboardPane.IdFormat#getOrd() location}, {@link BDashboardPane.IdFormat#getViewId() view id}, {@link BDashboardPane.IdFormat#getWidgetOrd() web widget id} and {@link BDashboardPane.IdFormat#getJsOrd() js path}.
 * 
 */
  @NiagaraType
@NiagaraSlots(
  properties =
  {
    @NiagaraProperty(
      name = "id",
      type = "baja:Format",
      defaultValue = "BFormat.make(\"%ord%;%viewId%;%widgetOrd%;%jsOrd%\")", 
      flags = 0
    ),
    @NiagaraProperty(
      name = "content",
      type = "baja:Widget",
      defaultValue = "new BNullWidget()", 
      flags = 0
    ),
  }  
)
  public class BDashboardPane extends BPane
{
  public BDashboardPane() {}
  
  @Override
  public void computePreferredSize()
  {
    // The pane's preferred size is exactly its content's, so a null widget content yields whatever
    // size that widget computes.
    final BWidget w = getContent();
    w.computePreferredSize();
    setPreferredSize(w.getPreferredWidth(), w.getPreferredHeight());
  }
  
  @Override
  public void doLayout(final BWidget[] children) {
    // The content always fills the whole pane, whatever children are passed in.
    getContent().setBounds(0, 0, getWidth(), getHeight());
  }
  
  /**
   * Overlays the message for the current state, if there is one.
   */
  @Override
  public void paint(final Graphics g)
  {
    super.paint(g);
    final String key = getMessageLexKey();
    // An empty key means no message, so a working web widget is painted without an overlay.
    if (!key.isEmpty()) drawText(key, g);
  }
    static private final double indent = 5.0;
    private void drawText(final String key, final Graphics g)
    {
      // The key is resolved through this class's lexicon, so the shown text comes from lexicon
      // entries such as dashboardPane.errorStarting.
      final String txt = lex.get(key);
      final double width = getWidth(), height = getHeight();
      final WidgetTheme theme = Theme.label();
      g.setBrush(theme.getTextBrush());
      final BFont font;
      g.setFont(font = theme.getTextFont());
  
        // locate string center over all
        double w = font.width(txt), h = font.getDescent(), x, y;
      
        // Centers only when there is more than 10 units of spare width. For example, a pane 200
        // wide with text 80 wide gives x = 60, drawn at 65 after the indent. A pane 85 wide gives
        // x = 0, drawn at 5.
        if (width > w + 10) x = (width - w) / 2;
        else x = 0;
        
        // y is a baseline, so the descent is added to the midpoint. For example, height 40 and
        // descent 3 give y = 23. If the pane is no taller than the descent, the text sits one font
        // height from the top.
        if (height > h) y = height / 2 + h;
        else y = font.getHeight();
      
      g.drawString(txt, x + indent, y);
    }

  @Override
  public final boolean isChildLegal(final BComponent child) {
    // Non-widget children such as plain components stay legal. Among widgets, only a null widget
    // or a web widget may be added.
    return (!(child instanceof BWidget)) ||
            (child instanceof BNullWidget) || 
            (child instanceof BWebWidget);
  }

  ////////////////////////////////////////////////////////////////
  // fw
  ////////////////////////////////////////////////////////////////

  @Override
  public final Object fw(final int id, final Object a, final Object b, final Object c, final Object d)
  {
    switch (id)
    {
      case 11:
        // Sync runs only at runtime and only when the content is a web widget. The call is then
        // passed on to the superclass like any other id.
        if (!isDesignTime()) getWebWidget().ifPresent(ww -> init());
        return super.fw(id, a, b, c, d);
      
      case 308:  // reports whether the dashboard service's lastClear has changed
        // Without a service, which happens when no shell was found or the lookup failed, this
        // answers false.
        return service.map(srv -> BBoolean.make(!srv.getLastClear().equals(lastClear))).orElse(BBoolean.FALSE);
    }
    return super.fw(id, a, b, c, d);
  }
    protected final void init()
    {
      getWebWidget().ifPresent(ww ->
      {
        // The callback is registered before syncing, so onLoaded can later read the
        // dashboardPropsSet value stored on the next line.
        ww.setOnLoaded(this::onLoaded);
        dashboardPropsSet = syncProperties();
      });
    }

    public final boolean syncProperties()
    {
      final Optional<BWebWidget> wwOpt = getWebWidget();
      // Without a web widget there is nothing to sync, and the service and lastClear stay
      // unchanged.
      if (!wwOpt.isPresent()) return false;
      final BWebWidget ww = wwOpt.get();
      final Optional<BIActiveOrdShell> shell = findActiveOrdShell(this);
      
      boolean dashboardPropSet = false;
      
      if (shell.isPresent())
      {   
        final OrdTarget target = shell.get().getActiveOrdTarget();
        // lookup ord to service
        try
        {
          // The service ord is resolved relative to the object of the shell's active target, then
          // leased. If it is not operational, that is handled like a failed lookup.
          service = Optional.of((BDashboardService) BOrd.make("service:dashboard:DashboardService").get(target.get()));
          service.get().lease();
          if (!service.get().isOperational()) throw new Exception("Not operational!");
          // This recorded time is what fw compares against to detect a later clear.
          lastClear = service.get().getLastClear();
        }
        catch (Exception err)
        {
          // Any lookup failure hides the widget and sets errorStarting, so paint shows the error
          // message after relayout. The method then returns false without reading properties.
          ww.setVisible(false);
          errorStarting = true;
          relayout();
          return false;
        }
        
        // Sync widget property ...
        CompUtil.setOrAdd(ww, "dashboard", BBoolean.TRUE, 1073741831, BFacets.DEFAULT, null);
        // Sync .json property ...
        final String contents = service.get().invoke(BDashboardService.readDashboard, BString.make(getDashboardId(shell.get())), target).toString();
        // An empty response means no stored properties, so the widget keeps its values and the
        // method returns false.
        if (!contents.isEmpty())
        {
          final JSONObject obj = new JSONObject(contents);
          final Iterator<?> it = obj.keys();
          while (it.hasNext())
          {
            final Object o = it.next();
            final String name = o.toString(), value = obj.get(name).toString();
            // Each value is passed as its string form, nested JSON included. The result is true if
            // at least one key was accepted by WebProperty.setProperty.
            if (WebProperty.setProperty(ww, name, value) != null) dashboardPropSet = true;
          }
        }
      }
      return dashboardPropSet;
    }
    
    private void onLoaded()
    {
      // In design time the page is never initialized as a dashboard.
      if (isDesignTime()) return;
      getWebWidget().ifPresent(ww ->
        findActiveOrdShell(BDashboardPane.this).ifPresent(shell ->
          {
            // The require call is deferred with a zero timeout. It passes the dashboard id as a
            // single-quoted string and the stored-properties flag to initialize on the first
            // widget element in the page body.
            final String js = String.format("setTimeout(function () { require(['jquery', 'nmodule/dashboard/rc/dashboard'], function($, db) {db.initialize($('body > .bajaux-container > .bajaux-widget-container > .bajaux-widget:first'), '%s', %b);})}, 0);",
                                            getDashboardId(shell), dashboardPropsSet);
            ww.executeScript(js);
          }));
    }

  /**
   * Formats the {@link #id} property with the shell's active ord, its view id, the web widget's ord and its js ord.
   * @param shell if not already available, can be retrieved via {@link #findActiveOrdShell(BComplex)}.
   * @return the formatted dashboard id.
   */
  public final String getDashboardId(final BIActiveOrdShell shell)
  {
    final OrdTarget target = shell.getActiveOrdTarget();
    // The view query is dropped and the ord is made session-relative; the active view id goes into
    // its own field instead.
    final BOrd ord = target.getOrdWithoutViewQuery().relativizeToSession();
    final String viewId = shell.getActiveViewId();
    // Requires the content to be a web widget, because Optional.get throws when it is absent.
    BWebWidget widget = getWebWidget().get();
    final BOrd widgetOrd = BWidgetScheme.makeWidgetOrd(widget);
    // The id property is formatted against an IdFormat, whose getters supply the %ord%, %viewId%,
    // %widgetOrd% and %jsOrd% fields.
    return getId().format(new IdFormat(ord, viewId, widgetOrd, widget.getJs()));
  }
  
    static public final class IdFormat
    {
      private IdFormat(final BOrd ord, final String viewId, final BOrd widgetOrd, final BOrd jsOrd)
      {
        super();
        this.ord       = SlotPath.escape(ord.toString());
        // Each value is escaped with SlotPath.escape, and a null view id becomes empty. With the
        // default format, that gives "ord;;widgetOrd;jsOrd". The other three arguments must be
        // non-null because toString is called on them.
        this.viewId    = viewId != null ? SlotPath.escape(viewId) : "";
        this.widgetOrd = SlotPath.escape(widgetOrd.toString());
        this.jsOrd     = SlotPath.escape(jsOrd.toString());
      }

      public String getOrd()
      {
        return ord;
      }
      
      public String getViewId()
      {
        return viewId;
      }
      
      public String getWidgetOrd()
      {
        return widgetOrd;
      }
      
      public String getJsOrd()
      {
        return jsOrd;
      }

      private String ord, viewId, widgetOrd, jsOrd;
    }
    
  /**
   * Walks up from the given object to the first shell that has an active ord target.
   */
  static public Optional<BIActiveOrdShell> findActiveOrdShell(final BComplex c)
  {
    if (c == null) return Optional.empty();
    if (c instanceof BIActiveOrdShell)
    {
      final BIActiveOrdShell activeShell = (BIActiveOrdShell) c;
      // A shell without an active target ends the search here with an empty result instead of
      // trying further ancestors.
      return activeShell.getActiveOrdTarget() == null ? Optional.empty() : Optional.of(activeShell);
    }
    if (c instanceof BWidget)
    {
      final BWbShell shell = BWbShell.getWbShell((BWidget) c);
      // A widget inside a workbench shell answers with that shell. A widget outside one falls
      // through and the walk continues at its parent.
      if (shell != null) return shell.getActiveOrdTarget() == null ? Optional.empty() : Optional.of(shell);
    }
    // Recursion ends at a null parent with an empty result.
    return findActiveOrdShell(c.getParent());
  }
                    
  public final String getMessageLexKey()
  {
    // The error message takes priority over the prompt to add a web widget.
    if (errorStarting) return "dashboardPane.errorStarting";
    else if (!getWebWidget().isPresent()) return "dashboardPane.addToContent";
    return "";
  }

  protected Optional<BWebWidget> getWebWidget()
  {
    final BWidget w = getContent();
    return w instanceof BWebWidget ? Optional.of((BWebWidget) w) : Optional.empty();
  }

  // These fields are volatile so that values written by syncProperties are visible to threads that
  // later read them in paint, fw and onLoaded.
  private volatile boolean errorStarting, dashboardPropsSet;
  private volatile BAbsTime lastClear = BAbsTime.DEFAULT;
  private volatile Optional<BDashboardService> service = Optional.empty();
  private static final Lexicon lex = Lexicon.make(BDashboardPane.class);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Property "id"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code id} property.
   * @see com.tridium.dashboard.ui.BDashboardPane#getId
   * @see com.tridium.dashboard.ui.BDashboardPane#setId
   */
  public static final Property id = newProperty(0, BFormat.make("%ord%;%viewId%;%widgetOrd%;%jsOrd%"),null);

  /**
   * Get the {@code id} property.
   * @see com.tridium.dashboard.ui.BDashboardPane#id
   */
  public BFormat getId() { return (BFormat) get(id); }
  
  /**
   * Set the {@code id} property.
   * @see com.tridium.dashboard.ui.BDashboardPane#id
   */
  public void setId(BFormat v) { set(id, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "content"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code content} property.
   * @see com.tridium.dashboard.ui.BDashboardPane#getContent
   * @see com.tridium.dashboard.ui.BDashboardPane#setContent
   */
  public static final Property content = newProperty(0, new BNullWidget(),null);
  // This may be a null widget, which makes getWebWidget empty and paint show the add-to-content
  // message.
  public BWidget getContent() { return (BWidget) get(content); }
  public void setContent(BWidget v) { set(content, v, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDashboardPane.class);

  /*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
}
