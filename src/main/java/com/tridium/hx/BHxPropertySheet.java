/*
 * Renders a property container as an HTML page: a header with icon, display name and type, then
 * one table row per visible property with a field editor for its value, then refresh and save
 * buttons. The write, process, update and save methods all walk the container's properties in slot
 * order and resolve each slot through handleOrd. They skip slots that can't be read, are hidden,
 * or hold annotations, actions, topics or links. Each remaining slot gets a child op named after
 * the property, with the slot's facets merged in and readonly set from its flags. makeFor chooses
 * that slot's editor.
 */
package com.tridium.hx;

import com.tridium.hx.fieldeditors.BHxBajauxFE;
import com.tridium.hx.fieldeditors.BHxDefaultFE;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.ViewQuery;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFlags;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.LexiconModule;
import javax.baja.workbench.CannotSaveException;

/**
 * The default PropertySheet which displays the visible properties
 * of a container.
 */
public class BHxPropertySheet
    extends BHxView
{

/////////////////////////////////////////////////
// static
////////////////////////////////////////////////

  public static final BHxPropertySheet INSTANCE = new BHxPropertySheet();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPropertySheet.class);

////////////////////////////////////////////////
// constructor
////////////////////////////////////////////////

  protected BHxPropertySheet()
  {
  }

////////////////////////////////////////////////
// write
////////////////////////////////////////////////

  public void write(HxOp op) throws Exception
  {
    op.setDynamic();

    BIPropertyContainer c = (BIPropertyContainer)op.get(); // use op.get() not op.resolve()
    HtmlWriter out = op.getHtmlWriter();

    String sheetClass = "window-bg hx-PropertySheet";
    String headClass  = "window-bg control-border hx-PropertySheet-header";
    String rowClass   = "window-bg control-border hx-PropertySheet-row";

    // begin header
    out.w("<div class='hx-PropertySheet-header'>");
    // The icon comes from findIcon, which tries the container's own icon, then its nav icon, then
    // a default. It is followed by the HTML-escaped display name and the type name in parentheses.
    HxUtil.makeImageJS(BImage.make(findIcon(c)), "class='hx-PropertySheet-icon' style='vertical-align:middle;'", null, null, op);
    out.println("&nbsp;");
    out.safe(c.getDisplayName(op));
    out.w(" (").safe(c.getType().toString()).println(")");
    out.println("</div>");

    // begin sheet
    out.w("<div class='").w(sheetClass);
    // Internet Explorer clients get an extra hollyHack class on the sheet div. Other agents get
    // only the base classes.
    if (op.getUserAgent().isIE())  out.print(" hollyHack");
    out.println("'>");
    out.println("<table width='100%' cellpadding='3' cellspacing='0'>");

    // por cada slot
    SlotCursor<Property> cur = c.getProperties();
    int row = 0;

    while (cur.next())
    {
      Property p = cur.property();

      BObject obj = c.get(p);

      String displayName = c.getDisplayName(p, op);
      BImage icon = BImage.make(obj.getIcon());
      // The slot is resolved as an ord relative to the container, for example the handle ord
      // followed by slot:out for a property named out. The target's read permission decides
      // whether the row is shown.
      OrdTarget target = handleOrd(c, "slot:"+p.getName()).resolve((BObject)c, op);
      
      // This filter appears in all four walks and should stay in step across them. process maps
      // the request onto the same slots that write rendered, and update and save add further
      // conditions of their own.
      if (!target.canRead() || ((c.getFlags(p) & BFlags.HIDDEN) != 0) ||
          obj.getType().is(BWsAnnotation.TYPE) ||
          obj.getType().is(BAction.TYPE) ||
          obj.getType().is(BTopic.TYPE) ||
          obj.getType().is(BLink.TYPE)) continue;
      
      // row start
      out.println("<tr>");

      // icon
      out.w("<td ").attr("class", rowClass).w(">");
      out.w("<div style=\"position: relative; display: inline-block; width: 16px; height: 16px;\">");
      HxUtil.makeImageJS(icon, op);
      out.w("</div>");
      out.println("</td>");

      // first column: name
      out.w("<td ").attr("class", rowClass).w(">");
      out.w("<span style='white-space:nowrap;'>");
      
      // Nested containers are shown as links for navigation. The link uses the child's own nav ord
      // when it has one, and otherwise the parent's nav ord plus the slot.
      if (obj instanceof BIPropertyContainer)
      {
        BOrd ord = (obj instanceof BINavNode) ? ((BINavNode) obj).getNavOrd() : null;
        if ((ord == null || ord.isNull()) && (c instanceof BINavNode))
        {
          ord = BOrd.make(((BINavNode) c).getNavOrd(), "slot:"+p.getName());
        }
        out.print("<a href='" + HxUtil.encodeURLForHref(ord.toString()) + "'>");
        out.safe(displayName);
        out.print("</a>");
      }
      else
      {
        out.safe(displayName);
      }
      
      out.w("</span>");
      out.println("</td>");

      // 2nd spacer column
      out.w("<td ").attr("class", rowClass).w(">&nbsp;</td>");

      // 3rd column: value
      out.w("<td ").attr("class", rowClass).attr(" style", "width:100%").w(">");
      // The child op carries the resolved target, so the editor works on that slot. Its path
      // becomes the id of the span wrapping the editor's markup.
      HxOp childOp = op.make(p.getName(), target);
      childOp = childOp.mergeFacets(c.getSlotFacets(p));

      if (((c.getFlags(p) & BFlags.READONLY) != 0))
        childOp.setReadonly(true);

      BHxFieldEditor editor = makeFor(obj, childOp, op);
      out.println("<span id='"+childOp.getPath()+"'>");
      // At FINE level, a marker before each value shows which editor kind was chosen: ux for
      // bajaux editors, "hx readonly" for the default fallback, and hx for any other.
      if (UX_LOGGER.isLoggable(Level.FINE))
      {
        if (editor instanceof BHxBajauxFE )
          out.println("ux");
        else
        if (editor instanceof BHxDefaultFE)
          out.println("hx <b>readonly</b>");
        else
          out.println("hx");
      }
      // When an editor fails to render, that cell shows the lexicon load-error text and the stack
      // trace is printed. The loop then carries on, so one broken editor doesn't blank the whole
      // sheet.
      try
      {
        editor.write(childOp);
      }
      catch(Exception e)
      {
        out.safe(BAJAUI_LEX.getText("plugin.load.error", op));
        e.printStackTrace();
      }
      out.println("</span>");
      out.println("</td>");

      // row end
      out.println("</tr>");
    }

    out.println("</table>");
    
    // begin footer
    out.println("<br/>");
    out.println("<div style='text-align:center;'>");
    // Refresh reloads the page in the browser. Save calls the client-side hx.save() function,
    // whose request is handled on the server by process and save.
    out.println("<input type='button' class='button' value='"+HX_LEX.getHtmlSafe("refresh", op)+"' onclick='window.location.reload();'/>");
    out.println("<input type='button' class='button' value='"+HX_LEX.getHtmlSafe("save", op)+"' onclick='hx.save();'/>");
    out.println("</div>");
    
    // end sheet
    out.println("</div>");
  }
  
  /**
   * Bajaux editors are preferred by default. Only a bajaux view-query parameter with a value other
   * than true turns that off. If editor lookup throws a RuntimeException, the default editor is
   * used instead of failing the whole page.
   */
  protected BHxFieldEditor makeFor(BObject obj, HxOp op, HxOp parentOp)
  {
    ViewQuery query = parentOp.getViewQuery();
    
    if (query == null || query.getParameter("bajaux", "true").equals("true"))
      op.mergeFacets(BHxFieldEditor.PREFER_BAJAUX);
    
    try
    {
      return BHxFieldEditor.makeFor(obj, op);
    }
    catch(RuntimeException e)
    {
      return BHxDefaultFE.INSTANCE;
    }
  }
  
  /**
   * The base view gets the first chance to handle the request. After that, each visible property's
   * editor is offered the child op in slot order, and the first one that returns true ends the
   * walk. An exception from an editor prints its trace and returns false, so later editors are not
   * tried.
   */
  public boolean process(HxOp op) throws Exception
  {
    if (super.process(op)) return true;
    
    BIPropertyContainer c = (BIPropertyContainer)op.get();
    op.getHtmlWriter();
    
    // por cada slot
    SlotCursor<Property> cur = c.getProperties();
    
    while (cur.next())
    {
      Property p = cur.property();

      BObject obj = c.get(p);
      OrdTarget target = handleOrd(c, "slot:"+p.getName()).resolve((BObject)c, op);
      if (!target.canRead() || ((c.getFlags(p) & BFlags.HIDDEN) != 0) ||
          obj.getType().is(BWsAnnotation.TYPE) ||
          obj.getType().is(BAction.TYPE) ||
          obj.getType().is(BTopic.TYPE) ||
          obj.getType().is(BLink.TYPE)) continue;

      HxOp childOp = op.make(p.getName(), target);
      childOp = childOp.mergeFacets(c.getSlotFacets(p));

      if (((c.getFlags(p) & BFlags.READONLY) != 0))
        childOp.setReadonly(true);

      BHxFieldEditor editor = makeFor(obj, childOp, op);
      
      try 
      {
        if (editor.process(childOp))
        {
          return true;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }

    return false;
  }
  
  /**
   * update adds one more skip: simple values the user can write are passed over. Only read-only
   * simple values and non-simple values are refreshed, which leaves values being edited untouched.
   */
  public void update(HxOp op) throws Exception
  {
    BIPropertyContainer c = (BIPropertyContainer)op.get();
    op.getHtmlWriter();
    
    // por cada slot
    SlotCursor<Property> cur = c.getProperties();
    
    while (cur.next())
    {
      Property p = cur.property();

      BObject obj = c.get(p);
      OrdTarget target = handleOrd(c, "slot:"+p.getName()).resolve((BObject)c, op);
      if (!target.canRead() || ((c.getFlags(p) & BFlags.HIDDEN) != 0) ||
          obj.getType().is(BWsAnnotation.TYPE) ||
          obj.getType().is(BAction.TYPE) ||
          obj.getType().is(BTopic.TYPE) ||
          obj.getType().is(BLink.TYPE) || (target.canWrite() && obj.isSimple())) continue;

      HxOp childOp = op.make(p.getName(), target);
      childOp = childOp.mergeFacets(c.getSlotFacets(p));

      if (((c.getFlags(p) & BFlags.READONLY) != 0))
        childOp.setReadonly(true);

      ViewQuery query = op.getViewQuery();
      if (query == null || query.getParameter("bajaux", "true").equals("true"))
        childOp.mergeFacets(BHxFieldEditor.PREFER_BAJAUX);

      BHxFieldEditor editor = makeFor(obj, childOp, op);

      editor.update(childOp);
    }
  }
  
  /**
   * Only slots that are readable, writable, not hidden and not readonly are saved. Each editor's
   * fwSave result is written back onto the container, and the container itself is returned.
   */
  public BObject save(HxOp op) throws Exception 
  {
    BIPropertyContainer c = (BIPropertyContainer)op.get();
    op.getHtmlWriter();
    
    // por cada slot
    SlotCursor<Property> cur = c.getProperties();
    // Holds the name of the property currently being saved, so the error message names the slot
    // that failed. It stays empty if the failure happens before the first property.
    String name  = "";
    try 
    {
      while (cur.next())
      {
        Property p = cur.property();
  
        BObject obj = c.get(p);
        name = p.getName();
        
        OrdTarget target = handleOrd(c, "slot:"+p.getName()).resolve((BObject)c, op);
  
        if (!target.canRead() || !target.canWrite() || ((c.getFlags(p) & BFlags.HIDDEN) != 0) || ((c.getFlags(p) & BFlags.READONLY) != 0) ||
            obj.getType().is(BWsAnnotation.TYPE) ||
            obj.getType().is(BAction.TYPE) ||
            obj.getType().is(BTopic.TYPE) ||
            obj.getType().is(BLink.TYPE)) continue;
  
        HxOp childOp = op.make(p.getName(), target);
        childOp = childOp.mergeFacets(c.getSlotFacets(p));
  
        if (((c.getFlags(p) & BFlags.READONLY) != 0))
          childOp.setReadonly(true);
  
        BHxFieldEditor editor = makeFor(obj, childOp, op);
  
        BObject oldValue = c.get(p);
        BObject newValue = editor.fwSave(childOp);
  
        // A value is written when it differs from the old one. It is also written when the new
        // value is not simple and the container is not a BComplex. For example, a simple value
        // equal to the old one is skipped, so no set call happens.
        if (((!newValue.isSimple()) && (!(c instanceof BComplex)))
            || (!oldValue.equals(newValue)))
        c.set(p, (BValue)newValue, op);
      }
    }
    catch (CannotSaveException e)
    {
      // An editor's own CannotSaveException keeps its message, appended after the lexicon text.
      // Any other exception is wrapped with the lexicon text alone, and in both cases the original
      // is kept as the cause.
      String msg = BAJAUI_LEX.getText("plugin.saveProp.error", op, new Object[]{name}) + "  " + e.getMessage();
      throw new CannotSaveException(msg, e);
    }
    catch (Exception e)
    {
      String msg = BAJAUI_LEX.getText("plugin.saveProp.error", op, new Object[]{name});
      throw new CannotSaveException(msg, e);
    }
    return (BObject)c;
  }
  
////////////////////////////////////////////////////////////////  
// Helpers
////////////////////////////////////////////////////////////////  
  
  /**
   * Find most-specific marker icon to apply for objects
   * in this container.
   */
  private BIcon findIcon(BIPropertyContainer container)
  {
    if (container instanceof BObject)
      return ((BObject)container).getIcon();
    else if (container instanceof BINavNode)
      return ((BINavNode)container).getNavIcon();
    else
      return DEFAULT_ICON;
  }
   
 /**
  * Resolve a slot ord relative to the root container
  */
  private BOrd handleOrd(BIPropertyContainer container, String slotOrd)
  {
    // The component's handle ord is preferred. If it is null or a null ord, the nav ord is used,
    // and a container that is neither gets BOrd.NULL.
    if (container instanceof BComponent)
    {
      BOrd handleOrd = ((BComponent)container).getHandleOrd();
      if (handleOrd != null && !handleOrd.isNull())
        return BOrd.make(handleOrd, slotOrd);
    }
    
    if (container instanceof BINavNode)
      return BOrd.make(((BINavNode)container).getNavOrd(), slotOrd);
    
    return BOrd.NULL;
  }
  
  /**
   * Fallback icon, used by findIcon for containers that are neither objects nor nav nodes.
   */
  private static final BIcon DEFAULT_ICON = BIcon.std("object.png");

////////////////////////////////////////////////////////////////  
// Attribute
////////////////////////////////////////////////////////////////  

  private static Logger UX_LOGGER = Logger.getLogger("hx.bajauxFE");

  /**
   * The hx lexicon supplies the button labels, and the bajaui lexicon supplies the load and save
   * error texts.
   */
  private static LexiconModule HX_LEX     = LexiconModule.make("hx");
  private static LexiconModule BAJAUI_LEX = LexiconModule.make("bajaui");

}
