/*
 * Renders a bajaui widget tree as nested HTML divs for the Hx web view, then restyles it on later
 * polls and routes form processing and saving through the same tree. doWrite emits a root div
 * scoped "hxPx" and recursively writes each widget through its BHxPxWidget agent and each binding
 * through its BHxPxBinding agent. It also registers onload and onresize script that seeds a
 * "_lastUpdated" form value and adds it to polling. doUpdate reads that value back: a missing
 * value forces a full restyle, otherwise each agent's needsUpdate decides whether its widget is
 * laid out and restyled again. doProcess and doSave walk the same order of widget, bindings, then
 * children, and all of them cast the widget shell to BHxWidgetShell for modification times and
 * sync checks.
 */
package com.tridium.hx.px;

import com.tridium.ui.theme.Theme;

import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;
import java.util.logging.Level;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.gx.IRectGeom;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxView;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.hx.px.binding.BHxPxBinding;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.workbench.view.BWbView;

/**
 * BHxHtmlPxView is used to support displaying bajaui px files.
 * 
 */
public class BHxHtmlPxView
    extends BHxPxView
{
  public static final BHxHtmlPxView INSTANCE = new BHxHtmlPxView();
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxHtmlPxView.class);
  
  public BHxHtmlPxView() {}
  public BHxHtmlPxView(BAbstractPxView v) { super(v); }
  
  /**
   * Loads hxPx.js and jQuery, wraps the widget tree in a div whose id is the scoped "hxPx", and
   * registers onload script that stores a timestamp in "_lastUpdated". Without content geometry
   * the div is zero-sized and the stored timestamp is 0 rather than the current server time.
   */
  protected void doWrite(BWidget root, HxOp op) throws Exception
  {
    op.addJavaScript(BOrd.make("module://hx/com/tridium/hx/px/hxPx.js"));
    op.jQuery();
    BDynamicEnum theme = (BDynamicEnum)op.getProfileConfig().get("selectedHxTheme");

    String userThemeName = Objects.toString(theme != null ? theme.getTag() : null, "");
    // The flag is static, so this warning is logged at most once for all users and sessions while
    // the class stays loaded, and only when the user's theme tag is non-empty and differs from the
    // installed theme.
    if(!warnedMismatchTheme && !userThemeName.isEmpty() && !userThemeName.equals(Theme.getInstalledThemeName()))
    {
      log.log(Level.WARNING, "Station Theme differs from Selected Hx Theme for " + op.getUser().getUsername() + ": " + Theme.getInstalledThemeName() + " != " + userThemeName);
      warnedMismatchTheme = true;
    }

    HtmlWriter out = op.getHtmlWriter();
    IRectGeom geom = getContentGeom(op);

    try
    {
      // doUpdate, doProcess and doSave each build the same "root" op from the widget, so element
      // ids written from op paths here match the paths built on later requests.
      HxOp hxpxOp = op.make("root", root, op.getFacets());
      if(geom == null)
      {
        out.w("<div ").attr("id", op.scope("hxPx")).attr(" class", "hxPx").attr(" style", "width:0px;height:0px;").w(">");
      }
      else
      {
        //INIT GEOM
        root.setBounds(geom.x(), geom.y(), geom.width(), geom.height());
        String style = "width:"+(int)geom.width()+"px;height:"+(int)geom.height()+"px;visibility:inherit;overflow:hidden;";
        out.w("<div").attr(" id", op.scope("hxPx")).attr(" class", "hxPx").attr(" style", style).w(">");
      }
      try
      {
        // A failure while writing the tree is reported through sendError, but the closing div
        // below is still written, so the surrounding markup stays balanced.
        doWriteWidget(hxpxOp);
      }
      catch (Exception e)
      {
        op.sendError(e);
      }
      
      out.w("</div>");
      if(geom != null)
      {
        // The server time in milliseconds becomes the baseline that getLastUpdate parses on the
        // next poll.
        op.addOnload("hx.setFormValue(\""+op.scope("_lastUpdated")+"\", " + Clock.time().getMillis() + "); hx.addFormElementToPoll(\"" + op.scope("_lastUpdated")+"\");");
      }
      else
      {
        op.addOnload("hx.setFormValue(\""+op.scope("_lastUpdated")+"\", 0); hx.addFormElementToPoll(\""+op.scope("_lastUpdated")+"\");");
      }
      
      // With geometry x=10, y=20, width=300, height=200 this becomes the quoted scoped id followed
      // by ",310,220", the right and bottom edges of the content.
      String resizeArguments = "\"" + op.scope("_lastUpdated") + "\"";
      if(geom!=null)
      {
        resizeArguments += "," + (geom.width() + geom.x()) + "," + (geom.height() + geom.y());
      }
      
      op.addOnresize("px.resize("+resizeArguments+");");
    }
    catch(Exception e)
    {
      // Any other failure is printed and swallowed, so doWrite returns normally with whatever
      // output was written so far.
      e.printStackTrace();
    }
  }
   
  /**
   * Writes one widget and then, recursively, its children, so each child's div nests inside its
   * parent's. A widget without an agent still gets its div and bindings, but no agent markup, no
   * events and no children, because its child list is empty.
   */
  void doWriteWidget(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    BWidget widget = (BWidget)op.get();
    // A BNullWidget writes nothing, not even a div, and none of its children are visited.
    if(widget instanceof BNullWidget) return;
    BHxPxWidget hxPxWidget = null;
    
    try
    {
      hxPxWidget = BHxPxWidget.makeFor(widget, op);
    }
    catch(NoSuchAgentException e)
    {
      //Fall through
      log.warning("No BHxPxWidget for "+widget.getTypeDisplayName(op)+" ("+widget.getType()+")");
    }
    
    // Children come from the agent rather than the widget, so each agent decides which sub-widgets
    // are rendered at all.
    BWidget[] children =
      hxPxWidget != null ?
        hxPxWidget.getChildWidgets(widget, op) :
        new BWidget[0];
    
    if(log.isLoggable(Level.FINE))
    {
      out.w("\n\n");
      out.w("<!-- path: ").w(op.getPath()).w(" -->\n");
      if(hxPxWidget != null)
      {
        out.w("<!-- view: ").w(hxPxWidget.getType()).w(" -->\n");
      }
      out.w("<!-- widget: ").w(widget.getType()).w(" -->\n");
    }
    
     
    // Wrapping divs start hidden; doUpdateWidget later sets their visibility to inherit or hidden
    // once the geometry is known. BLabelPane gets no wrapper, and BCanvasPane gets an extra inner
    // div with a scoped "scale" id.
    if(!(widget instanceof BLabelPane))
    {
      out.w("<div style='visibility:hidden;' ").attr(" id", op.getPath()).w(">");
      if(widget instanceof BCanvasPane)
      {
        out.w("<div ").attr(" id", op.scope("scale")).w(">");
      }
    }
    for(BBinding binding : widget.getBindings())
    {
      HxOp bindingOp = op.make(new OrdTarget(op, binding));
      if(log.isLoggable(Level.FINE))
      {
        out.w("\n\n");
        out.w("<!-- binding:").w(binding.getType()).w(" -->\n");
        out.w("<!-- binding.path:").w(bindingOp.getPath()).w(" -->\n");
      }
      
      // A binding with no agent is skipped; at FINE logging only an HTML comment marks it.
      try
      {
        BHxPxBinding hxBinding = BHxPxBinding.makeFor(binding, bindingOp);
        if(log.isLoggable(Level.FINE))
        {
          out.w("<!-- binding.agent:").w(hxBinding.getType()).w(" -->\n");
        }
        hxBinding.write(bindingOp);
      }
      catch(NoSuchAgentException nsae)
      {
        if(log.isLoggable(Level.FINE))
        {
          out.w("<!-- binding.agent: none -->\n");
        }
      }
    }
    
    if(hxPxWidget != null)
    {
      hxPxWidget.write(op);
      out.w("\n");
      
      // Event attributes are written through the onload writer, and the finally block restores
      // normal output even if an agent throws.
      Writer onloadWriter = HxUtil.startOnloadWriter(op);
      try
      {
        MouseEventCommand mouseHandler = hxPxWidget.getMouseEventHandler();
        PropertiesCollection events = new PropertiesCollection.Events();
        
        if(mouseHandler != null)
        {
          // With a handler, onmousedown is added only when the command is registered, passing the
          // handler's invoke code. Without a handler, mousedown only stops propagation, and the
          // context menu is suppressed in both cases.
          hxPxWidget.registerEvent(hxPxWidget.getMouseEventHandler(), "mouseEventHandler");
          if (hxPxWidget.isEventRegistered(hxPxWidget.mouseEventCommand))
          {
            // 501 is the mouse pressed event id
            events.add("onmousedown", mouseHandler.getInvokeCode(501, op));
          }
        }
        else
        {
          events.add("onmousedown", "hx.stopEventPropagation(event);");
        }
        
        events.add("oncontextmenu", "return hx.stopEventPropagation(event);");
        events.write(op);
      }
      finally
      {
        HxUtil.finishOnloadWriter(onloadWriter, op);
      }
    }
    
    for(BWidget kid : children)
    {
      HxOp childOp = op.make(new OrdTarget(op, kid));
      doWriteWidget(childOp);
    }
    
    if(!(widget instanceof BLabelPane))
    {
      out.w("</div>");
      if(widget instanceof BCanvasPane)
      {
        out.w("</div>");
      }
    }
    out.w("\n");

    // For the top-level widget, whose parent is the shell, a forced styling pass over the whole
    // tree is emitted as onload script. fromWrite=true keeps that pass from emitting hx.poll()
    // when geometry is still missing.
    Writer onloadWriter = HxUtil.startOnloadWriter(op);
    try
    {
      if(widget.getParentWidget() instanceof BWidgetShell)
      {
        doUpdateWidget(op.getHtmlWriter(), true, true, true, BAbsTime.NULL, op);
      }
    }
    finally
    {
      HxUtil.finishOnloadWriter(onloadWriter, op);
    }
  }
  
  /**
   * True only when the op target is a BWbView whose Hx agent for the current profile is not a
   * BHxPxWbView. doUpdateWidget ORs this with the agent's own check to choose overflow auto over
   * hidden.
   */
  private boolean needsOverflowAuto(HxOp op)
  {
    if(op.get() instanceof BWbView)
    {
      BWbView wbView = (BWbView)op.get();
      BHxView hxView = BHxPxWbView.getAgent(wbView, op.getProfile(), op);
      
      return !(hxView instanceof BHxPxWbView);
    }
    return false;
  }
 
  /**
   * Returns BAbsTime.NULL on a first request or when the form carries no "_lastUpdated" value. A
   * non-numeric value makes Long.parseLong throw, and the exception leaves doUpdate.
   */
  private BAbsTime getLastUpdate(HxOp op)
  {
    BAbsTime lastUpdate = BAbsTime.NULL;
    
    if(op.isUpdate())
    {
      String lastUpdateStr = op.getFormValue("_lastUpdated");
      if(lastUpdateStr != null)
      {
        lastUpdate = BAbsTime.make(Long.parseLong(lastUpdateStr));
      }
    }
    
    return lastUpdate;
  }
  
  /**
   * Emits script for a poll; with no content geometry nothing is written at all. The root
   * container is resized only on a forced update, and the timestamp is written last so that it
   * covers both passes.
   */
  protected void doUpdate(BWidget widget, HxOp op) throws Exception
  {
    BAbsTime lastUpdate = getLastUpdate(op);
    // With no previous timestamp, every widget is restyled regardless of what its agent's
    // needsUpdate reports.
    boolean forceUpdate = lastUpdate.isNull();
    IRectGeom geom = getContentGeom(op);
    if (geom == null)
    {
      return;
    }
    int width = (int)geom.width();
    int height = (int)geom.height();
    int left = (int)geom.x();
    int top = (int)geom.y();
    widget.setBounds(left, top, width, height);
    
    if (forceUpdate)
    {
      PropertiesCollection style = new PropertiesCollection.Styles();
      style.add("width", width+"px");
      style.add("height", height+"px");
      
      if(!HxUtil.isWidgetEffectivelyVisible(widget, width, height))
      {
        style.add("visibility", "hidden");
      }
      else
      {
        style.add("visibility", "inherit");
      }
      
      style.add("overflow", "hidden");
  
      style.write(op.scope("hxPx"), op);
    }
    
    HxOp hxpxOp = op.make("root", widget, op.getFacets());
    HtmlWriter out = op.getHtmlWriter();
    doUpdateWidget(out, forceUpdate, true, false, lastUpdate, hxpxOp);
    // If the shell reports that a sync is required, a second pass runs with forceUpdate=true,
    // writing to the same output after the first pass.
    getShell(widget).ifSyncRequired(() ->
    {
      //update everything, layout everything, hierarchy invalid
      log.fine("syncRequired");
      doUpdateWidget(out, true, true, false, lastUpdate, hxpxOp);
    });
    // Storing the current time here makes it the lastUpdate that agents compare against
    // modification times on the next poll.
    out.w("hx.setFormValue('").w(op.scope("_lastUpdated")).w("', "+ Clock.time().getMillis() + ");");
    out.w("px.fixResize();");
  }
  
  /**
   * forceUpdate overrides the agent's needsUpdate, updateChildren controls recursion, and
   * fromWrite suppresses hx.poll() when geometry is missing. Each call catches and logs its own
   * exceptions, so a failing child does not stop its siblings.
   */
  void doUpdateWidget(HtmlWriter out, boolean forceUpdate, boolean updateChildren, boolean fromWrite, BAbsTime lastUpdate, HxOp op)
  {
    BWidget widget = (BWidget) op.get();
    try
    {
      BHxPxWidget hxPxWidget;
      
      try
      {
        hxPxWidget = BHxPxWidget.makeFor(widget, op);
      }
      catch(NoSuchAgentException e)
      {
        // Without an agent, this widget and its whole subtree get no update script.
        return;
      }
      
      BWidget[] children =
        hxPxWidget != null ?
            hxPxWidget.getChildWidgets(widget, op) :
              new BWidget[0];
          
      boolean requestsUpdate = true;
      BAbsTime widgetLastModified = getShell(widget).getLastModified(widget);

      if(hxPxWidget != null)
      {
        requestsUpdate = hxPxWidget.needsUpdate(lastUpdate, widgetLastModified);
      }

      // A widget that is not updated still falls through to the child loop, so changed children
      // below an unchanged parent are still updated.
      if(!requestsUpdate && !forceUpdate)
      {
        if(log.isLoggable(Level.FINE))
        {
          out.w("\n");
          out.w("// [not updated]\n");
          out.w("// path:").w(op.getPath()).w("\n");
          out.w("// widget:").w(widget.getType()).w("\n");
          out.w("\n");
        }
      }
      else
      {
        IRectGeom contentGeom = getContentGeom(op);
        // Missing content geometry aborts this widget and its children. During a poll, hx.poll()
        // asks the client to request another round.
        if(contentGeom == null)
        {
          if(log.isLoggable(Level.FINE))
          {
            log.log(Level.FINE, "Restarting update, Context Geom is required");
          }

          if(!fromWrite){
            out.w("hx.poll();");
          }
          return;
        }

       try
       {
         // Only the top-level widget computes its preferred size before layout. Layout errors are
         // logged at FINE and styling continues with whatever geometry the agent reports.
         if(widget.getParentWidget() instanceof BWidgetShell)
         {
           widget.computePreferredSize();
         }
         widget.doLayout(children);
       }
       catch(Exception e)
       {
         log.log(Level.FINE, "HxPx Layout Exception", e);
       }
       
       IRectGeom geom = hxPxWidget.getGeom(widget, op);
       
       if(log.isLoggable(Level.FINE))
       {
         StringBuilder b = new StringBuilder();
         b.append("\n");
         b.append("// path:").append(op.getPath()).append("\n");
         b.append("// view:").append(hxPxWidget.getType()).append("\n");
         b.append("// widget:").append(widget.getType()).append("\n");
         b.append("// geom:").append(geom).append("\n");
         out.w(b.toString());
         if(log.isLoggable(Level.FINER))
         {
           log.finer(b.toString());
         }
       }
      
       int width = (int)geom.width();
       int height = (int)geom.height();
       int left = (int)geom.x();
       int top  = (int)geom.y();
       
       //label panes have no wrapping div to style
       if(!(widget instanceof BLabelPane))
       {
         PropertiesCollection style = new PropertiesCollection.Styles();
         style.add("width", width + "px");
         style.add("height", (int)geom.height() + "px");
         // Top-level widgets flow relatively; others sit absolutely at their layout offsets.
         // Geometry (10,20,100,50) yields
         // width:100px;height:50px;top:20px;left:10px;position:absolute.
         if(widget.getParentWidget() instanceof BWidgetShell)
         {
           style.add("position", "relative");
         }
         else
         {
           style.add("top", top + "px");
           style.add("left", left + "px");
           style.add("position", "absolute");
         }
         if(!HxUtil.isWidgetEffectivelyVisible(widget, width, height))
         {
           style.add("visibility", "hidden");
         }
         else
         {
           style.add("visibility", "inherit");
         }
         style.add("overflow", needsOverflowAuto(op) || hxPxWidget.needsOverflowAuto(op) ? "auto" : "hidden");
  
         style.write(op);
       }
       
       if(log.isLoggable(Level.FINE))
       {
         // At FINE logging, the script for this widget and its bindings is wrapped in try/catch
         // that alerts the error prefixed with the widget's path.
         out.w("try {");
       }
       hxPxWidget.update(width, height, forceUpdate, op);

       for(BBinding binding : widget.getBindings())
       {
         HxOp bindingOp = op.make(new OrdTarget(op, binding));
         if(log.isLoggable(Level.FINE))
         {
           out.w("// binding:").w(binding.getType()).w("\n");
           out.w("// binding.path:").w(bindingOp.getPath()).w("\n");
         }
         
         try
         {
           BHxPxBinding hxBinding;
           hxBinding = BHxPxBinding.makeFor(binding, bindingOp);
           if(log.isLoggable(Level.FINE))
           {
             out.w("// binding.agent:").w(hxBinding.getType()).w("\n");
           }
           // Bindings receive the owning widget's width and height together with the same force
           // flag.
           hxBinding.update((int)geom.width(), (int)geom.height(), forceUpdate, bindingOp);
         }
         catch(NoSuchAgentException nsae)
         {
           if(log.isLoggable(Level.FINE))
           {
             out.w("// binding.agent: none\n");
           }
         }
       }
       if(log.isLoggable(Level.FINE))
       {
         out.w("} catch(err) {");
         out.w("err.description='" + op.getPath() + " '+err.description;");
         out.w("alert(err.description);");
         out.w("}");
       }
     }

      if(updateChildren)
      {
        for(BWidget kid : children)
        {
          HxOp childOp = op.make(new OrdTarget(op, kid));
          doUpdateWidget(op.getHtmlWriter(), forceUpdate, updateChildren, false, lastUpdate, childOp);
        }
      }
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE, "Error styling widget "+ widget.getType(), e);
    }
  }
  
  /**
   * Depth-first search over the tree: the widget's agent first, then its bindings in order, then
   * its children; the first handler that returns true ends the walk. A widget without an agent
   * returns false for its whole subtree.
   */
  public boolean doProcess(BWidget root, HxOp op)
    throws Exception
  {
    return doProcess(op.make("root", root, op.getFacets()));
  }
  
  public boolean  doProcess(HxOp op)
    throws Exception
  {
    BWidget widget = (BWidget)op.get();
    final BHxPxWidget hxPxWidget;
    try
    {
      hxPxWidget = BHxPxWidget.makeFor(widget, op);
    }
    catch(NoSuchAgentException nsae)
    {
      return false;
    }
    
    if(hxPxWidget.process(op)) return true;

    for(BBinding widgetBinding : widget.getBindings())
    {
      HxOp bindingOp = op.make(new OrdTarget(op, widgetBinding));
      
      BHxPxBinding binding;
      try
      {
        binding = BHxPxBinding.makeFor(widgetBinding, bindingOp);
        if(binding.process(bindingOp)) return true;
      }
      catch(NoSuchAgentException nsae)
      {
      }
    }
    
    BWidget[] children = hxPxWidget.getChildWidgets(widget, op);
          
    for(BWidget kid : children)
    {
      HxOp childOp = op.make(new OrdTarget(op, kid));
      if(doProcess(childOp)) 
      {
        return true;
      }
    }
    
    return false;
  }
  

  @Override
  public BObject doSave(BWidget root, HxOp op)
    throws Exception
  {
    return doSave(op.make("root", root, op.getFacets()));
  }
  
  /**
   * Every reachable agent saves, and each binding receives the object saved by its own widget.
   * Child results are discarded, so only this widget's saved object is returned; a widget without
   * an agent yields null and its subtree is not saved.
   */
  public BObject doSave(HxOp op)
    throws Exception
  {
    BWidget widget = (BWidget)op.get();
    final BHxPxWidget hxPxWidget;
    try
    {
      hxPxWidget = BHxPxWidget.makeFor(widget, op);
    }
    catch(NoSuchAgentException nsae)
    {
      return null;
    }
    
    BObject saved = hxPxWidget.save(op);

    for(BBinding widgetBinding : widget.getBindings())
    {
      HxOp bindingOp = op.make(new OrdTarget(op, widgetBinding));
      
      BHxPxBinding binding;
      try
      {
        binding = BHxPxBinding.makeFor(widgetBinding, bindingOp);
        binding.save(saved, bindingOp);
      }
      catch(NoSuchAgentException nsae)
      {
      }
    }
    
    BWidget[] children = hxPxWidget.getChildWidgets(widget, op);
          
    for(BWidget kid : children)
    {
      HxOp childOp = op.make(new OrdTarget(op, kid));
      doSave(childOp);
    }
    
    return saved;
  }
  
  /**
   * The cast throws ClassCastException when a widget's shell is any other type.
   */
  private static BHxWidgetShell getShell(BWidget widget)
  {
    return (BHxWidgetShell)widget.getShell();
  }
  
  /**
   * Static, so it is shared by every instance and every user.
   */
  private static boolean warnedMismatchTheme = false;
  /**
   * Read once when the class loads, inside a privileged block; Boolean.getBoolean is true only
   * when the "hx.sessionGeom" system property equals "true", ignoring case.
   */
  public static boolean USE_SESSION_GEOM = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("hx.sessionGeom"));  
}
