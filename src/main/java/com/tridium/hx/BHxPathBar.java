/*
 * Renders an Hx path bar: a row of nav nodes leading to the current object, a utility area with
 * station, file and history shortcuts, a logout link and an optional view selector, and a second
 * row with up to 20 child links. write() chooses the root node, may swap it for the matching node
 * in the user's nav file, builds the path with getPath, then calls doDrawPath, doDrawUtil and
 * doDrawChildren, which all render nodes through doDrawNode. Each linked node gets a context-menu
 * handler that stores its nav ord in a scoped form value and invokes the shared PathMouseEvent. On
 * the server, that command either writes a hyperlink script or opens a NavChildrenMenu listing the
 * node's filtered children.
 */
package com.tridium.hx;

import com.tridium.web.WebUtil;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BDirectory;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.px.MouseEventCommand;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.nav.BNavFileSpace;
import javax.baja.nav.NavFileDecoder;
import javax.baja.space.BSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.LexiconModule;

public class BHxPathBar
  extends BHxView
{
 
  public Type getType() 
  { 
    return TYPE; 
  }

/*
The path starts at the current object if it is a BINavNode, otherwise at
the station. If the user has a nav file, the node for the current ord and
view query is looked up in it. If no view query is given and the node is
not found, the default view of the current object is added to the query.
*/

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  protected BHxPathBar()
  {
    // The command is registered and stored in the same step, so the context-menu code that
    // doDrawNode writes for every linked node routes back to this instance's handle().
    registerEvent(pathMouseEvent = new PathMouseEvent(this));
  }
///////////////////////////////////////////////////////////////////////////
// HxView
///////////////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    BINavNode root;
    boolean doLinks;
    BINavNode[] kids;

    // When restrictToNavFile is true, nodes are drawn without links unless the current node is
    // found in the user's nav file below.
    boolean navOnly = op.getFacets().getb("restrictToNavFile", false);
    boolean doShowViewMenu = 
      op.getFacets().getb("showViewMenu", true);

    // write script
    HtmlWriter out = op.getHtmlWriter();
    // The select written by doViewMenu calls this function, and its option values are URI-encoded,
    // so they are decoded before hx.hyperlink follows them.
    out.println("<script type='text/javascript'>");
    out.println("function pathBarViewSelected(event)");
    out.println("{");
    out.println("  var select = (!event.target) ? window.event.srcElement : event.target;");
    out.println("  hx.hyperlink(" +
     "decodeURIComponent(select.options[select.selectedIndex].value));");
    out.println("}");
    out.println("</script>");
    
    // setup basic parameters
    if (!(op.get() instanceof BINavNode))
      root = (BINavNode)Sys.getStation();
    else
      root = (BINavNode)op.get();
    // A null ord here means the user has no nav file, and every nav-file branch below is skipped.
    BOrd nav = op.getUser().getNavFile();
    doLinks = !navOnly;

    // if the user has a nav file, look up the
    // node for the current ord and view query
    if (!nav.isNull() && (op.get() instanceof BINavNode) && root.getNavOrd() != null)
    {
      try
      {
        BNavFileSpace space = NavFileDecoder.load(nav);
        BINavNode target = (BINavNode)op.get();
        BINavNode node = null;
        // Without a view query the bare normalized ord is tried first. Only if that misses is the
        // default view's agent id appended, for example "station:|slot:/a" becomes
        // "station:|slot:/a|view:" plus the id.
        if (op.getViewQuery() == null)
        {
          node = space.lookup(target.getNavOrd().normalize());
          if (node == null)
          {
            // The default comes from the agent list for the current object, so the lookup matches
            // a nav file entry written with an explicit default view.
            AgentInfo defaultView = HxHyperlinkInfo.getViews(op).getDefault();
            node = space.lookup(BOrd.make(
              target.getNavOrd().normalize().toString() + "|view:" +
              defaultView.getAgentId()));
          }
        }
        else
        {
          // An explicit view query is appended after a pipe, for example "station:|slot:/a" with
          // "view:p" becomes "station:|slot:/a|view:p".
          node = space.lookup(BOrd.make(
            target.getNavOrd().normalize().toString() + "|" +
            op.getViewQuery()));
        }
        if (node != null)
        {
          // A nav file hit replaces root, so the path and the child row come from the nav file
          // tree, and links are forced on even when restrictToNavFile is set.
          root = node;
          doLinks = true;
        }
      }
      catch (UnresolvedException ue)
      {
        // Loading or looking up in a broken nav file surfaces as a runtime error, and the page is
        // not rendered.
        throw new BajaRuntimeException("Account uses invalid nav file.", ue);
      }
    }

    // write path
    ArrayList<BINavNode> path = getPath(root);
    out.print("<div class='hx-PathBar-border' oncontextmenu='return false;'>");
    out.print("<div id='hx-PathBar-path' class='hx-PathBar-path");
    // Internet Explorer gets an extra class on the path container.
    if (op.getUserAgent().isIE()) out.print(" hollyHack");
    out.println("'>");
    out.println("<table width='100%' " + 
      "style='cursor: default;' height='100%' cellspacing='0' cellpadding='0'><tr>");
    out.println("<td valign='middle' style='white-space:nowrap;'>");
    doDrawPath(root, path, nav, doLinks, op);
    out.println("</td>");
    out.println("<td align='right' valign='middle' style='white-space:nowrap;'>");
    out.println("<div id='hx-PathBar' class='hx-PathBar'>");
    doDrawUtil(path, doShowViewMenu, doLinks, op);
    out.println("</div>");
    out.println("</td>");
    out.println("</tr></table>");
    out.println("</div>");
    out.println("<div class='hx-PathBar-children' id='hx-PathBar-children'>");
    out.println("<table width='100%' height='100%' cellspacing='0' cellpadding='0'><tr>");
    out.println("<td valign='middle' style='white-space:nowrap; '>"); 
    // Children are filtered against the op before the count is checked, so a node whose children
    // are all filtered out shows an empty second row.
    kids = root.getNavChildren();
    kids = BNavContainer.filter(kids, op);
    if ((doLinks) && (kids.length > 0) &&
        (root.hasNavChildren()))
    {
      doDrawChildren(kids, op);
    }
    out.println("</td></tr></table>");
    out.println("</div>");
    out.println("</div>");
    out.println("<script type='text/javascript'>");
    // Called after the markup is written, because the script works on the elements emitted above.
    out.println("hx.fixHxPathBar();");
    out.println("</script>");

  }

  protected void doDrawChildren(BINavNode[] kids, HxOp op)
  {
    try
    {
      HtmlWriter out = op.getHtmlWriter();

      // The row is capped at 20 children, so 25 children give 20 links followed by an ellipsis.
      int size = kids.length > 20 ? 20 : kids.length;
      
      // loop
      for (int i = 0; i<size; ++i)
      {
        // Separators go only between entries, never before the first one.
        if (i > 0)
          out.println("&nbsp;&nbsp;"); 
        doDrawNode(kids[i], true, op); 
      }
      if (kids.length > 20)
      { 
        out.print("&nbsp;&nbsp;...");     
      }
    }
    catch(Exception e)
    {
      // Errors are printed and swallowed, so a failing child cuts the row short and the rest of
      // the page is still written.
      e.printStackTrace();
    }
  }

  /**
   * Shortcuts are drawn only when links are on, while the logout link is always written and the
   * view menu depends only on its flag.
   */
  protected void doDrawUtil(ArrayList<BINavNode> path, boolean doShowViewMenu, boolean doLinks, HxOp op)
  {
    if (doLinks)
    {
      try
      {
        HtmlWriter out = op.getHtmlWriter();
        BINavNode station = null;
        BINavNode file = null;
        BINavNode history = null;

        // Each space ord is resolved against the current object, and any failure, including a
        // result that is not a nav node, leaves that shortcut out.
        try
        {
          station = (BINavNode)stationSpace.get(op.get(), op);
        } catch(Exception e){ station = null; }
        try
        {
          station = (BINavNode)stationSpace.get(op.get(), op);
        } catch(Exception e){ station = null; }
        try
        {
          file = (BINavNode)fileSpace.get(op.get(), op);
        } catch(Exception e){ file = null; }
        try
        {
          history = (BINavNode)historySpace.get(op.get(), op);
        } catch(Exception e){ history = null; }

        if (station != null)
        {
          out.println("&nbsp;&nbsp;");
          doDrawNode(station, true, op);
        }
        if (file != null)
        {
          out.println("&nbsp;&nbsp;");
          doDrawNode(file, true, op);
        }
        if (history != null)
        {
          out.println("&nbsp;&nbsp;");
          doDrawNode(history, true, op);
        }
        out.println("&nbsp;&nbsp;");
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      // The CSRF token query string is appended to the logout URL the link sends to hx.hyperlink.
      String csrfTokenQs = HxUtil.getCsrfTokenQueryString();
      HtmlWriter out = op.getHtmlWriter();
      out.println("<a class='hx-PathBar' href='#' onclick='hx.hyperlink(\"/logout" + csrfTokenQs + "\");'>");
      HxUtil.makeImageJS(BImage.make(BOrd.make("module://icons/x16/clear.png")),
        "style='vertical-align: middle; border: 0px;'", "Logout", op);
      out.println("&nbsp;Logout</a>&nbsp;&nbsp;");  
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    if (doShowViewMenu)
      doViewMenu(op);
  }

  /**
   * With a nav file, its root node is drawn first and always linked, and any path entry equal to
   * that root is skipped so it does not appear twice.
   */
  protected void doDrawPath(BINavNode root, ArrayList<BINavNode> path, BOrd nav, boolean doLinks, HxOp op)
  {
    try
    {
      HtmlWriter out = op.getHtmlWriter();
      if (!nav.isNull())
      { 
        // The nav file is loaded again here, separately from the load in write().
        BNavFileSpace space = NavFileDecoder.load(nav);
        doDrawNode(space.getRootNode(), true, op);
        for (int i = 0; i<path.size(); ++i)
        {
          BINavNode node = path.get(i);
          if (!node.equals(space.getRootNode()))
          {
            out.println("&nbsp;&nbsp;");
            doDrawNode(node, doLinks, op);
          }
        }
      }
      else
      {
        // Without a nav file, the path is drawn in order, from the topmost node down to root.
        for (int i = 0; i < path.size(); ++i)
        {
          BINavNode node = path.get(i);
          if (i > 0)
            out.println("&nbsp;&nbsp;");
          doDrawNode(node, doLinks, op);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
   
  /**
   * Draws one node as an anchor when linked or as a plain span, each with an optional 16px icon
   * and the escaped display name.
   */
  protected void doDrawNode(BINavNode node, boolean doLinks, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    BImage icon = BImage.make(node.getNavIcon());
    String name = node.getNavDisplayName(op);

    // A directory whose session ord equals the file space root is shown with a drive icon and the
    // lexicon text for the file system, not its own name.
    if ((node instanceof BDirectory) &&
        (fileSpace.equals(((BDirectory)node).getOrdInSession())))
    {
      icon = BImage.make("module://icons/x16/drive.png");
      name = FOX_LEX.getText("nav.fileSystem", op);
    }

    if (doLinks)
    {
       out.w("<a style='cursor: pointer;' ");
    
       // The href holds the encoded nav ord, and the context-menu handler passes that ord to
       // PathMouseEvent through a form value.
       out.w("href=\"").w(HxUtil.encodeURLForHref(node.getNavOrd().toString())).
       w("\" oncontextmenu='" +
         pathMouseEvent.getInvokeCode(node, 501, op) + "'>");
    }
    else
      out.print("<span style='cursor: default;'>");

    // An icon is drawn only when its ord list is non-empty, so nodes with an empty icon show only
    // the name.
    if (icon != null && icon.getOrdList().size() > 0)
    {
      HxUtil.makeImageJS(icon,   
        "style='width: 16px; height: 16px;'",
        node.getNavDisplayName(op), op);
    }

    out.print("&nbsp;");
    out.safe(name);

    if (doLinks)
      out.print("</a>");
    else
      out.print("</span>"); 
  }  
  
  /**
   * Builds a select of the views available for the current object; each option's value is a URI
   * for the same ord with that view.
   */
  protected void doViewMenu(HxOp op)
  {
    try
    {
      HtmlWriter out = op.getHtmlWriter();
      AgentList agents = HxUtil.getViewsForViewSelector(op);
      String defViewId = HxUtil.getDefaultView(op).getAgentId();
      
      String base = op.getOrd().toString();
      
      out.println("<select onchange='pathBarViewSelected(event);'>");
      for (int i = 0;  i<agents.size(); ++i)
      {
        AgentInfo agent = agents.get(i);
        String name = agent.getDisplayName(op);
        String agentId = agent.getAgentId();
        
        out.print("<option");
        // A view is selected only when the ord ends with it. If the ord has no view part, the
        // default view is selected instead.
        if (base.endsWith("|view:"+agentId))
        {
          out.print(" selected='selected'");
        }
        else if (base.indexOf("|view:") == -1)
        {
          if (agentId.equals(defViewId))
          {
            out.print(" selected='selected'");
          }          
        }  
        
        
        // Any existing view part is cut off before the new one is appended, for example
        // "station:|slot:/a|view:p" with agent q gives "station:|slot:/a|view:q".
        int index = base.indexOf("|view:");
        String temp = (index == -1) ? base : base.substring(0, index);
        BOrd ord = BOrd.make(temp+"|view:"+agentId);
        // The ord is made session-relative before it is turned into a URI, then encoded for the
        // attribute and decoded again by pathBarViewSelected.
        String url = op.toUri(ord.relativizeToSession());
        out.w(" value='" + HxUtil.encodeURLForHref(url) + "'>").
          safe(name).
          w("</option>");
      }
      out.println("</select>");
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
   
///////////////////////////////////////////////////////////////////////////
// Support
///////////////////////////////////////////////////////////////////////////

  protected ArrayList<BINavNode> getPath(BINavNode parent)
  {
    // Each parent is inserted at the front, so the list runs from the topmost accepted node down
    // to the starting node.
    ArrayList<BINavNode> path = new ArrayList<BINavNode>();
    // The walk stops at the first space, which is left out of the path, or when there is no
    // parent.
    while((parent != null) && isValidParent(parent))
    {
      path.add(0, parent);
      try
      {
        parent = parent.getNavParent();
      }
      catch (AccessControlException ace)
      {
        // A parent the user may not see ends the walk, and the path keeps the nodes already
        // collected.
        parent = null;
      }
    }
    return path;
  }

  /**
   * Spaces are excluded from the path. The method is protected, so subclasses can change where the
   * path stops.
   */
  protected boolean isValidParent(BINavNode node)
  {
    if (node instanceof BSpace) return false;
    else return true;
  }
  
///////////////////////////////////////////////////////////////////////////
// Hx Commands
///////////////////////////////////////////////////////////////////////////

  protected class PathMouseEvent
    extends MouseEventCommand
  {

    public PathMouseEvent(BHxView view)
    {
      super(view);
    }

    /**
     * Handles the posted context-menu event: a button-1 press writes a hyperlink script, and a
     * button-2 press on a node with visible children opens the children menu.
     */
    public void handle(HxOp op)
      throws Exception
    {
      try
      {
        HtmlWriter out = op.getHtmlWriter();
        BInputEvent e = getEvent(op);
        if (e instanceof BMouseEvent)
        {
          if (e.getId() == 502)
          {
            BMouseEvent event = (BMouseEvent)e;
            // The ord comes from the scoped form value that getInvokeCode sets before invoking
            // this command.
            BOrd navOrd = BOrd.make(op.getUnsafeFormValue("navOrd"));

            if (event.isButton1Down())
              out.w("hx.hyperlink(decodeURIComponent('").w(HxUtil.encodeURLForHref(
                WebUtil.toUri(op, op.getRequest(), navOrd))).w("'));");
            BOrd navFileOrd = op.getUser().getNavFile(); 
            BINavNode node = null;
            // With a nav file, the node is looked up in it. Otherwise the ord is resolved against
            // the current object, and a failure leaves node null so no menu opens.
            if (!navFileOrd.isNull())
            {
              BNavFileSpace space = NavFileDecoder.load(navFileOrd);
              node = space.lookup(navOrd);
            }
            else
              try
              {
                BObject o = navOrd.get(op.get(), op);
                if(o instanceof BINavNode)
                  node = (BINavNode)o;
              } catch(Exception ex){}

            if (node != null)
            {
              BINavNode[] kids = BNavContainer.filter(node.getNavChildren(), op);
              if (kids.length > 0)
              {
                if (event.isButton2Down())
                {
                  try
                  {
                    // bring up menu of children
                    new NavChildrenMenu(node).open(op);
                  }
                  catch(Exception ex)
                  {
                    ex.printStackTrace();
                  }
                }
              }
            }
          }
        } 
      } 
      catch(Exception e) 
      {
        e.printStackTrace();
      }
    }
    
    /**
     * Sets the scoped navOrd form value before the base invoke code runs, so handle() can read it.
     * On error the failure is logged and the text built so far, possibly empty, is returned.
     */
    public String getInvokeCode(BINavNode node, int event, HxOp op)
    {
      String quote = "\"";
      StringBuffer buf = new StringBuffer();
      try
      {
        buf.append("hx.setFormValue(" + quote + op.scope("navOrd") +
          quote + ", " + quote + 
          HxUtil.encodeURLForHref(node.getNavOrd().toString()) + quote + ");");                   
        buf.append(super.getInvokeCode(event, op));
      }
      catch (Exception e)
      {
        BHxView.log.log(Level.INFO, "HxPathBar.getInvokeCode error", e);
      }
      return buf.toString();
    }
    
    protected BInputEvent getEvent(HxOp op)
    {
      // Form values are read from the root op, and a missing button value yields null, which
      // handle() ignores.
      op = getRootHxOp(op);
      if (op.getFormValue("button") == null) return null; 
    
      int modifiers = 0;
      // A right button sets bit 8 and any other button sets 0x10. Shift, ctrl, meta and alt then
      // add 1, 2, 4 and 8.
      if ("right".equals(op.getFormValue("button")))
        modifiers |= 8; 
      else
        modifiers |= 0x10;
    
      if ("true".equals(op.getFormValue("shiftModifier")))
        modifiers |= 1; 
    
      if ("true".equals(op.getFormValue("altModifier")))
        modifiers |= 8; 
   
      if ("true".equals(op.getFormValue("ctrlModifier")))
        modifiers |= 2; 
    
      if ("true".equals(op.getFormValue("metaModifier")))
        modifiers |= 4; 
   
      int clickCount = 1;
      if (op.getFormValue("doubleClick") != null)
        clickCount = 2;
    
      // A missing or malformed coordinate makes parseDouble throw, and handle()'s catch prints it.
      double x = Double.parseDouble(op.getFormValue("x"));
      double y = Double.parseDouble(op.getFormValue("y"));
   
      // The event id is always 502, the id handle() checks, whatever id was passed to
      // getInvokeCode.
      return new BMouseEvent(502, null, 
        modifiers, x, y, clickCount, false);
      
    }
  
  }

  /**
   * A dialog with no commands, titled with the node's display name, that lists the node's filtered
   * children as context-menu items.
   */
  private class NavChildrenMenu
    extends Dialog
  {

    public NavChildrenMenu(BINavNode node)
    {
      super((String)null, null);
      this.node = node;
    }

    protected void writeContent(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      BINavNode[] kids = BNavContainer.filter(node.getNavChildren(), op);
      for (int i=0; i<kids.length; ++i)
      {
        BINavNode kid = kids[i];
        String name = kid.getNavDisplayName(op);
        // IE uses a different attribute name for the CSS class
        String cls = op.getUserAgent().isIE() ? "className" : "class";
        HxUtil.writeContextMenuListItem(kid, op);
      }
    }

    public Command[] getCommands()
    {
      return new Command[0];
    }

    protected String getTitle(HxOp op)
    {
      return node.getNavDisplayName(op);
    }

    /**
     * The dialog markup is written inside a JavaScript string literal named body, passed to
     * hx.doShowMenu, and then followed by this dialog's onload code and the op's onload code.
     */
    public void open(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();

      out.w("var body = \"");
      write(op);
      out.w("\";");
      out.w("hx.doShowMenu(body);");

      // write out our onload code
      if (onload.length() > 0)
        out.w(onload.toString());

      // write out any onload code in op
      String[] code = op.getOnload();
      for(int i = 0; i < code.length; ++i)
        out.w(code[i]);
    }

    /**
     * Writes only the child items, so the body string holds just the menu entries.
     */
    public void write(HxOp op)
      throws Exception
    {
      writeContent(op);
    }

    BINavNode node;
  }

///////////////////////////////////////////////////////////////////////////
// Attribute Interface
///////////////////////////////////////////////////////////////////////////

  private BOrd stationSpace = BOrd.make("station:|slot:/");
  /**
   * The shortcut spaces are resolved against the current object in doDrawUtil, and the file space
   * ord is also compared in doDrawNode.
   */
  private BOrd fileSpace = BOrd.make("file:^");
  private BOrd historySpace = BOrd.make("history:");

  protected PathMouseEvent pathMouseEvent;

  /**
   * Lexicon that supplies the "nav.fileSystem" text for the file system root.
   */
  private static LexiconModule FOX_LEX = LexiconModule.make("fox");
  
  /**
   * A single shared instance, whose PathMouseEvent handles the events of every page it renders.
   */
  public static final BHxPathBar INSTANCE = new BHxPathBar();
  
  public static final Type TYPE = Sys.loadType(BHxPathBar.class);

}
