/*
 * Static helpers that write the HTML and script for tabbed setup views. They cover titles and
 * headers, command buttons and image commands, tab strips, label/value tables and hyperlink rows,
 * along with escaping, lexicon lookup and duration formatting. Each writer appends to the
 * HtmlWriter taken from the HxOp, and several also register script through the op's addOnload, so
 * markup order follows call order. Tabs need startTabs, then startTab/endTab for each tab, then
 * endTabs; tables need startTable, then rows, then endTable, because each method opens or closes
 * only its own part of the markup.
 */
package com.tridium.smartTableHx.tab;

import com.tridium.smartTableHx.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.IFinishable;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;

import java.text.MessageFormat;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.xml.XWriter;

/**
 * Declared abstract and holds only static members, so it is used without instances.
 */
public abstract class HxTabUtil
{
  public static void setTitle(String title, String entry, HxOp op)
  {
    // Same as the four-argument form with profile set to true.
    setTitle(title, entry, true, op);
  }

  public static void setTitle(String title,
                              String entry,
                              boolean profile,
                              HxOp op)
  {
    // Builds a document.title assignment that runs at page load; double quotes become single
    // quotes before escaping, and the wrapping quotes are written as &quot;. For example, title
    // "Setup" with entry "Net" gives document.title = &quot;Setup: Net&quot;; while a null or
    // empty entry leaves only the title.
    StringBuffer b = new StringBuffer();
    b.append("document.title = &quot;");
    title = TextUtil.replace(title, "\"", "'");
    b.append(safe(title));
    if(entry != null && entry.length() > 0)
    {
      entry =  TextUtil.replace(entry, "\"", "'");
      b.append(": ").append(safe(entry));
    }

    b.append("&quot;;");

    op.addOnload(b.toString());

  }



  public static void writeTitle(String title, HxOp op)
    throws Exception
  {
    // Writes the visible heading, when writeHeader allows it, and then sets the browser title with
    // no entry.
    writeHeader(title, op);
    setTitle(title, null, op);
  }

  public static void writeHeader(String title, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // The h3 appears only when the tabbed view reports a title and the op path is non-empty, so at
    // the root path this method writes nothing.
    if(BHxTabbedView.hasTitle(op) && !op.getPath().equals(""))
    {
     out.w("<h3 class='smartTable-header' ");
      scope("title", out, op);
      out.w(">").safe(title);
      out.w("</h3>");
    }
  }

  /**
   * Writes a one-row table with three cells: a label cell holding the escaped tab title, a middle
   * cell around the tab.write() call, and a filler cell at 100% width that pushes the first two
   * cells to the left.
   */
  public static void writeHeaderTab(Tab tab, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table ");
       out.attr("class", "setup-tab");
       out.attr(" width", "100%");
       out.w(">");
    out.w("<tr ");
    out.w("><td ");
    out.attr("class", "smartTable-setup-label");
    out.w(">");
    out.safe(tab.title);
    out.w("</td>");
    out.w("<td>");
    tab.write();

    out.w("</td>");

    out.w("<td ");
    out.w("class='smartTable-setup-label' style='width: 100%'>&nbsp;</td>");

    out.w("</tr>");
    out.w("</table>");
  }

  public static void writeHeader(String title, SmartCommand [] commands, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div ");
    out.attr("class", "smartTable-setup-panel").w(">");

    // At the root path writeTitle's header call writes nothing, so only document.title is set; on
    // any other path only the h3 is written and document.title is left alone.
    if(op.getPath().equals(""))
        writeTitle(title, op);
    else
        writeHeader(title, op);

    writeCommands(commands, true, op);
    out.w("</div>");
  }

  public static void writeCommand(SmartCommand command,
                                  HxOp op)
      throws Exception
  {
    writeCommand(command, true, op);
  }

  public static void writeCommands(SmartCommand []commands,
                                   boolean useLabel,
                                   HxOp op)
      throws Exception
  {
    // The container div is written even when commands is null or empty, with the op-scoped
    // "commands" as both id and name.
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div ");
    out.attr("class", "smartTable-commands");
    out.attr(" id", op.scope("commands"));
    out.attr(" name", op.scope("commands"));
    out.w(">");
    if(commands != null && commands.length > 0)
    {
      // On a POST request, SaveCommand entries are skipped before their visibility is checked.
      for(int i = 0; i < commands.length; i++)
      {
        // handle unique case of save operation...
        if(commands[i] instanceof SaveCommand && HxUtil.isPost(op))
          continue;
        if(commands[i].isVisible(op))
        {
          // A visible default action that starts enabled records "path|id" as the doubleClick form
          // value; for example, path "a" and id "save" give "a|save". If several commands qualify,
          // each one writes a value.
          if(commands[i].isDefaultAction()
          && commands[i].startsEnabled(op))
            BHxSmartTableView.writeFormValue("doubleClick", op.getPath()+"|"+commands[i].getId(), op);
          writeCommand(commands[i], useLabel, op);
        }
      }
    }
    out.w("</div>");
  }

  public static void writeCommand(SmartCommand command,
                                  boolean useLabel,
                                  HxOp op)
      throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<button type='button' ");
    out.w("class='ux-btn-tb ");
    if(command.isDefaultAction())
      out.w(" ux-btn-tb-default");
    // A command renders enabled only when its policy is always or alwaysOrAnySelection and
    // startsEnabled is true. Policy always with startsEnabled false is disabled, and any other
    // policy always renders disabled here.
    boolean disabled = (command.getEnablePolicy() != BCommandEnablePolicy.always
    && command.getEnablePolicy() != BCommandEnablePolicy.alwaysOrAnySelection)
    || !command.startsEnabled(op);
    if(disabled)
      out.w(" ux-disabled");

    // The policy tag goes through classScope, so it is written as a scoped token with dashes in
    // place of dots.
    out.safe(" " + classScope(command.getEnablePolicy().getTag(), op));
    out.w("'");

    if(disabled)
      out.w(" disabled ");

    // Registers the command's onload script with the op before its attributes are written.
    command.addOnload(op);

    // A SaveCommand uses its own element name for id and name; every other command uses the
    // op-scoped getName.
    if(command instanceof SaveCommand)
    {
      SaveCommand saveCommand = (SaveCommand) command;
      out.attr(" id", saveCommand.getHtmlElementName(op));
      out.attr(" name", saveCommand.getHtmlElementName(op));
    }
    else
    {
      out.attr(" id", op.scope(command.getName(op)));
      out.attr(" name", op.scope(command.getName(op)));
    }

    String displayName = command.getDisplayName(op);
    out.attr(" title", displayName);

    String enablePolicyInvokeCode = command.getEnablePolicyInvokeCode(op);
    if(enablePolicyInvokeCode != null)
      out.w(" enablePolicy='").w(enablePolicyInvokeCode).w("'");

    out.w(" ondblclick='return smartTable.disableSelection(event);'");

    out.w(" onclick='").w(command.getInvokeCode(op)).w("'>");

    out.w("<span class='display'>");
    out.w("<span class='icon'>");
    BImage image = command.getIcon(op);
    if(image != null)
      HxUtil.makeImageJS(image, null, displayName, null, op);
    out.w("</span><span class='displayName'>");
    // The label text is written when useLabel is set or there is no icon, so a button without an
    // icon still shows its name. startTabs passes false, so tab-strip buttons that have an icon
    // show only the icon.
    if(useLabel || image == null)
      out.safe(displayName);
    out.w("</span></span>");
    out.w("</button> ");
  }


  public static String classScope(String text, HxOp op)
  {
    // For example, a scoped name "a.b" becomes "a-b".
    return TextUtil.replace(op.scope(text), ".", "-");
  }

  public static void writeImageCommand(SmartCommand command, HxOp op)
    throws Exception
  {
    writeImageCommand(command, true, op);
  }

  public static void writeImageCommand(SmartCommand command, boolean display, HxOp op)
    throws Exception
  {
    writeImageCommand(command, display, null, op);
  }

  /**
   * Writes a clickable span rather than a button, with no disabled state and no policy class; when
   * display is false the span is hidden with display:none.
   */
  public static void writeImageCommand(SmartCommand command,
                                       boolean display,
                                       String extraInvokeCode,
                                       HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    command.addOnload(op);
    out.w("<span ");
         out.attr("style", "cursor:pointer;" + (display ? "" : "display:none;"));
         out.attr(" id", op.scope(command.getName(op)));
         out.attr(" name", op.scope(command.getName(op)));
         String displayName = command.getDisplayName(op);
         out.attr(" title", displayName);

    out.w(" onclick='");
    // Extra code runs before the command's own invoke code, separated by a semicolon.
    if(extraInvokeCode != null && extraInvokeCode.length() > 0)
       out.w(extraInvokeCode).w(";");

    out.w(command.getInvokeCode(op)).w("'");
    String enablePolicyInvokeCode = command.getEnablePolicyInvokeCode(op);
    if(enablePolicyInvokeCode != null)
      out.w(" enablePolicy='").w(enablePolicyInvokeCode).w("'");
    out.w(">");

    out.w("<span>");
    BImage image = command.getIcon(op);
    // Shows the icon when there is one; otherwise a space followed by the escaped display name.
    if(image != null)
      HxUtil.makeImageJS(image, null, displayName, null, op);
    else
      out.w(" ").safe(displayName);
    out.w("</span> ");
    out.w("</span>");
  }


  /**************************************************************
      Tabs
  **************************************************************/


  public static int startTabs(Tab [] tabs,  SmartCommand[] commands, HxOp op)
    throws Exception
  {
    // Returns -1 and writes nothing when there are no tabs; otherwise it returns the default tab
    // index and leaves a <tr> open for the content cells, which endTabs closes.
    if(tabs == null || tabs.length == 0)
      return -1;

    HtmlWriter out = op.getHtmlWriter();

        out.w("<div class='ux-tab-container'");
        out.attr(" id",  op.scope("container"));
        out.w(">");
        out.w("<table ").attr("class", "ux-tab");
        out.w(">");

    out.w("<tr>");
    int defaultTabNumber = BHxTabbedView.getDefaultTabIndex(tabs, op);
    for(int i = 0; i < tabs.length; i++)
    {
      String title = tabs[i].title;
      // The escaped title is used both as the label's scope name and as the swapTab argument, so
      // titles with spaces or punctuation still give usable ids.
      String escapedTitle = SlotPath.escape(title);
      boolean isDefaultPage = i == defaultTabNumber;
      out.w("<td ");
        scope("label" + escapedTitle, out, op);
      out.w(" onclick='");
      out.w("tab.swapTab(&quot;").safe(escapedTitle).w("&quot;,&quot;").safe(op.scope("")).w("&quot;);");
      // For a view that needs finishing, the default tab's finish code runs at page load, while
      // any other tab appends it to its onclick after swapTab.
      if(tabs[i].view instanceof IFinishable
      && ((IFinishable)tabs[i].view).requiresFinishing(tabs[i].op))
      {
        if(isDefaultPage)
          op.addOnload(((IFinishable) tabs[i].view).getFinishInvokeCode(tabs[i].op));
        else
          out.w(((IFinishable) tabs[i].view).getFinishInvokeCode(tabs[i].op));
      }
      out.w("' ");

        if (isDefaultPage)
             out.attr("class", "ux-tab-title ux-highlight ux-tab-title-highlight");
        else
             out.attr("class", "ux-tab-title");
        out.w("> ").safe(title).w(" </td>");
    }
        // The last header cell holds the command strip, written without labels.
        out.w("<td ").attr("class","ux-tab-title-end").w(">");
    out.w("<div class = 'ux-tab-commands'>");
    writeCommands(commands, false, op);
    out.w("</div>");
    out.w("</td></tr>");

    out.w("<tr>");

    return defaultTabNumber;
  }

  public static void startTab(Tab tab,
                              boolean show,
                              int tabCount,
                              HtmlWriter out,
                              HxOp op)
  throws Exception
  {
    BHxView view = tab.view;
    HxOp fieldOp = tab.op;

    out.w("<td ").attr("class", "ux-tab-content");
    if(!show)
       out.attr(" style", "display:none;");
    else
       out.attr(" style", "display: table-cell;");

       // colspan is tabCount+1 so one content cell spans every title cell plus the commands cell;
       // three tabs give colspan 4.
       out.w(" colspan='").w(tabCount+1).w("'>");

       out.w("<div ").attr("class", "ux-tab-inner-content").w(">");
  }

  /**
   * Closes the inner div and cell opened by startTab.
   */
  public static void endTab(HtmlWriter out, HxOp op)
  {
    out.w("</div>");
    out.w("</td>");
  }

  public static void endTabs(HtmlWriter out, HxOp op)
  {
    // Closes the row left open by startTabs, then the tab table and the container div.
    out.w("</tr></table></div>");
  }

  /**************************************************
    Table
   **************************************************/

  public static void startTable(HtmlWriter out, HxOp op)
  {
    // Opens a wrapper div and a table; endTable closes both in reverse order.
    out.w("<div ");
       out.attr("width", "100%");
       out.attr(" class", "setup-tab");
       out.w(">");
    out.w("<table ");
       out.w(">");
  }

  public static void endTable(HtmlWriter out, HxOp op)
  {
    out.w("</table>");
    out.w("</div>");
  }

  public static void startRow(HtmlWriter out, HxOp op)
  {
    // Opens an unlabelled row and its first cell; nextColumn moves to the next cell and endRow
    // closes the row.
    out.w("<tr><td>");
  }

  public static void nextColumn(HtmlWriter out, HxOp op)
  {
    out.w("</td><td>");
  }

  public static void startRow(String title, HtmlWriter out, HxOp op)
  {
    // Opens a labelled row scoped by its title, writes the escaped label cell, and leaves the
    // value cell open for the caller to fill before endRow.
    out.w("<tr ");
    scope(title, out, op);
    out.w("><td class='smartTable-setup-label'>");
    out.safe(title);
    out.w("</td>");
    out.w("<td>");
  }

  public static void endRow(HtmlWriter out, HxOp op)
  {
    out.w("</td></tr>");
  }

  public static String getParam(ViewQuery query, String name)
  {
    // Gives null for a null query or a missing parameter.
    return query == null ? null : query.getParameter(name, null);
  }

  public static void getSpacerDiv(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div class='smartTable-spacer'></div>");
  }

  public static void getSpacerRow(HxOp op)
      throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<tr><td>&nbsp;</td></tr>");
  }

  public static void getHyperLinkRow(BComponent o, HxOp op)
    throws Exception
  {
    getHyperLinkRow(o, 0, op);
  }

  public static void getHyperLinkRow(BComponent o, int spaces, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<tr><td ");
    out.w(">");
    // Indents by writing spaces as non-breaking spaces, then the component's icon and a link to
    // its URL-encoded ord in space, with the escaped toString as the link text.
    for(int i = 0; i < spaces; i++)
        out.w("&nbsp;");
    HxUtil.makeImageJS(BImage.make(o.getIcon()), null, null, null, op);
    out.w(" <a href='").w(HxUtil.encodeURLForHref(String.valueOf(o.getOrdInSpace()))).w("'>");
    out.safe(o.toString()).w("</a>");
    out.w("</td></tr>");
  }

  public static void selectMinWidthFix(int pixels, HtmlWriter out, HxOp op)
  {
    // Only writes an inline width style; for example, 120 gives style="width: 120px".
    out.attr("style", "width: " + pixels + "px");
  }


  public static HtmlWriter scope(String name, HtmlWriter out, HxOp op)
  {
    // Writes the same escaped, scoped value as both name and id, ending with a trailing space, and
    // returns out for chaining.
    out.w(" name='").w(op.scope(safe(name))).w("'");
    out.w(" id='").w(op.scope(safe(name))).w("' ");
    return out;
  }

  /**
   * Take the given object and return a string.
   * This method was created to handle null object
   * conversions to a string.
   *
   * @return The String Rep of the object. If basicately
   *         null or ='', then return a non-breaking char
   */
  public static String string(Object object)
  {
    if(object == null)
      return "&nbsp;";

    String s = object.toString();

    // Literal "null" text also maps to &nbsp;; any other text is escaped with
    // XWriter.safeToString.
    if(s == null || s.equals("") || s.equals("null"))
      return "&nbsp;";
    else
      return XWriter.safeToString(s,true);
  }

  public static String safeForFormValue(String s)
  {
    // Replaces single quotes with backticks so the value can sit inside single-quoted markup; for
    // example, "it's" becomes "it`s".
    s = TextUtil.replace(s, "'", "`");
    return s;
  }

  public static String safe(String s)
  {
    return XWriter.safeToString(s,true);
  }

  public static String safeWithBreaksForJavascript(String s)
  {
    // Spaces are replaced before the text is passed to safeWithBreaks for escaping.
    s = TextUtil.replace(s, " ", "&nbsp;");
    return safeWithBreaks(s);
  }

  public static String safeWithBreaks(String s)
  {
    String value = XWriter.safeToString(s,true);
    // Escapes everything and then restores only escaped <br/> tags, so line breaks survive while
    // other markup stays as text; for example, "a<br/>b<i>" becomes "a<br/>b&lt;i&gt;".
    return TextUtil.replace(value, "&lt;br/&gt;", "<br/>");
  }

  public static void safeString(HtmlWriter out, Object object)
  {
    if(object == null)
      out.w("&nbsp;");
    else
    {
      String s = object.toString();
      if(s == null)
        out.w("&nbsp;");
      // A null toString result writes a space and then fails on equals below; an empty string, a
      // lone space or "&nbsp;" all print as a single non-breaking space.
      if(s.equals("") || s.equals(" ") || s.equals("&nbsp;"))
        out.w("&nbsp;");
      else
        out.safe(s);
    }
  }

  public static String blobDisplay(String encoded)
  {
    try
    {
      // Decodes the encoded blob, reverses its bytes and returns them as hex, so bytes 01 02 03
      // are shown as the hex of 03 02 01. If any step throws, it prints the stack trace and
      // returns the input unchanged.
      BBlob blob = (BBlob)BBlob.DEFAULT.decodeFromString(encoded);
      byte[] temp = blob.copyBytes();
      byte[] bytes = new byte[temp.length];
      // Reverse the byte order
      for (int i = 0; i < temp.length; i++)
      {
        bytes[temp.length - 1 - i] = temp[i];
      }
      return ByteArrayUtil.toHexString(bytes);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return encoded;
    }
  }

  public static String statusValueDisplay(BStatusValue sv, HxOp op)
  {
    // Works on a copy so the caller's status is untouched, removing the activeLevel facet from the
    // status before formatting with the op as context.
    BStatusValue copy = (BStatusValue)sv.newCopy();
    BFacets facets = copy.getStatus().getFacets();
    facets =  BFacets.makeRemove(facets, "activeLevel");
    BStatus status = BStatus.make(copy.getStatus().getBits(), facets);
    copy.setStatus(status);
    return copy.toString(op);
  }

  public static BComponent getComponent(HxOp op)
  {
    BObject o = op.get();
    OrdTarget t = op;
    // Walks from the op through base ord targets until one holds a BComponent, and returns that
    // component.
    while(!(t.get() instanceof BComponent))
    {
      o = t.get();
      t = t.getBaseOrdTarget();
    }
    return ((BComponent)t.get());
  }

  public static BComponent getComponent(String handle)
  {
    if(handle == null)
      return null;

    // Resolves the handle under the handle prefix; a null handle, a result that is not a
    // component, or any exception all give null.
    String ordString = handlePrefix + handle;
    try
    {
      BObject object = BOrd.make(ordString).get();
      if(!object.isComponent())
        return null;
      return (BComponent)(object);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // Field/Command Events
  ///////////////////////////////////////////////////////////////////////

  public static boolean CALL_NOW= true;
  /**
   * Event names passed as eventName to addEvent; CALL_NOW is the value for its callNow flag.
   */
  public static String KEY_UP = "keyup";
  public static String KEY_DOWN = "keydown";
  public static String CHANGE = "change";
  public static String CLICK = "click";
  public static String DOUBLE_CLICK = "dblclick";
  public static String FOCUS = "focus";
  public static String BLUR = "blur";

  /**
   * Client-side function names passed as functionName to addEvent.
   */
  public static String SHOW_ELEM = "smartTable.showElem";
  public static String HIDE_ELEM = "smartTable.hideElem";
  public static String HIDE_LESS_THAN_ELEM = "smartTable.hideLessThanElem";
  public static String HIDE_CHECKED = "smartTable.hideChecked";
  public static String DISABLE_CHECKED = "smartTable.disableChecked";
  public static String FIRE_EVENT = "smartTable.fireEvent";
  public static String FIRE_ROW_EVENT = "smartTable.fireRowEvent";
  public static String MATCH_VALUE = "smartTable.matchValue";
  public static String MATCH_CHECKED = "smartTable.matchChecked";

  public static void addEvent(String eventName,
                              String functionName,
                              boolean callNow,
                              String sourceId,
                              String param1,
                              String param2,
                              HxOp op)
  {
    // Registers the addEvent statement to run at page load.
    op.addOnload(getAddEventInvokeCode(eventName,
                               functionName,
                               callNow,
                               sourceId,
                               param1,
                               param2,
                               op));
  }

  public static String getAddEventInvokeCode(String eventName,
                                             String functionName,
                                             boolean callNow,
                                             String sourceId,
                                             String param1,
                                             String param2,
                                             HxOp op)
  {
    // eventName, sourceId and both params are wrapped in the op's inner quote q, while
    // functionName is written bare as a function reference. For example, (CHANGE, SHOW_ELEM, true,
    // "src", "a", "b") gives smartTable.addEvent(q change q,smartTable.showElem,true,q src q,q a
    // q,q b q); and a null param appears as quoted null.
    String quote = HxUtil.getInnerQuote(op);
    StringBuffer b = new StringBuffer();
    b
    .append("smartTable.addEvent(")
    .append(quote).append(eventName).append(quote)
    .append(",")
    .append(functionName)
    .append(",")
    .append(callNow)
    .append(",")
    .append(quote).append(sourceId).append(quote)
    .append(",")
    .append(quote).append(param1).append(quote)
    .append(",")
    .append(quote).append(param2).append(quote)
    .append(");");
    return b.toString();
  }

///////////////////////////////////////////////////////////////////////////
// Facets
///////////////////////////////////////////////////////////////////////////

  public static final String handlePrefix = "station:|h:";
  /**
   * Facet keys read by the smart table views.
   */
  public static final String NONE_TEXT = "noneText";
  public static final String CONFIRM_CLEAR = "confirmClear";
  public static final String SET_MODIFIED= "setModified";
  public static final String SHOW_PREVIEW = "showPreview";

  public static final String FIRE_EVENT_ON_SAVE = "fireEventOnSave";

  public static void fireSaveEventInFacets(HxOp op)
  throws Exception
  {
    // When the op's facets hold this key, its value is written into the page unescaped.
    if(op.getFacets().gets(FIRE_EVENT_ON_SAVE, null) != null)
    {
      HtmlWriter out = op.getHtmlWriter();
      out.w(op.getFacets().gets(FIRE_EVENT_ON_SAVE, null));
    }
  }

///////////////////////////////////////////////////////////////////////
// Various Utility Methods
///////////////////////////////////////////////////////////////////////
  public static String getDisplayName(String entryText,
                                      String defaultText,
                                      Object[] args,
                                      Lexicon lexicon,
                                      Lexicon childLexicon,
                                      HxOp op)
  {
    String displayName = "";
    // Lookup order is the local lexicon, then the child's lexicon, then the registry definition
    // formatted with args, then defaultText, and finally entryText itself; only an entry that the
    // first two lexicons actually contain is used from them.
    if(lexicon != null && lexicon.get(entryText) != null)
      //  Using text from the local lexicon.
      displayName = lexicon.getText(entryText, args);
    else if(childLexicon != null && childLexicon.get(entryText) != null)
      //  Using text from the child's local lexicon.
      displayName = childLexicon.getText(entryText, args);
    else if(getLexiconText(entryText) != null)
    //  Using text from the lexicon in registry.def.
      displayName = getLexiconText(entryText, args);
    else if(defaultText != null)
      // Using the default text.
      displayName = defaultText;
    else
      // Using entryText itself.
      displayName = entryText;
    return displayName;
  }

  public static String getLexiconText(String lexiconKey)
  {
    // Prefixes the key, so "foo" is read as registry def "manageDevices.lexicon.foo"; the result
    // is null when that def is absent.
    return Sys.getRegistry().getDef("manageDevices.lexicon." + lexiconKey);
  }

  public static String getLexiconText(String lexiconKey, Object[] args)
  {
    // Returns the key itself when the def is absent; otherwise it applies MessageFormat, so a
    // value "{0} items" with args [3] gives "3 items".
    String value = Sys.getRegistry().getDef("manageDevices.lexicon." + lexiconKey);
    if(value == null)
      return lexiconKey;
    else
      return MessageFormat.format(value, args);
  }


  /*
   *
   *****************************************************
  // Lexicons
  ******************************************************
   */
  public static Lexicon getLexicon(Class<?>        c)                   { return getLexicon(c, null);        }
  /**
   * Returns the lexicon of the module that contains class c.
   */
  public static Lexicon getLexicon(Class<?>        c, Context cx)                   { return Lexicon.make(Sys.getModuleForClass(c).getModuleName(), cx);        }

  public static String getPluralDisplayName(Type type, Context cx)
  {
    Lexicon lex = Lexicon.make(Sys.getModuleForClass(type.getTypeClass()).getModuleName(), cx);
    String displayName = type.getDisplayName(cx);
    // Fallback plural: a name ending in s gets "es" ("Bus" becomes "Buses"), any other gets "s"
    // ("Point" becomes "Points"). A lexicon entry "<typeName>.displayName.plural" overrides the
    // fallback.
    if(displayName.endsWith("s"))
      displayName = displayName + "es";
    else
      displayName = displayName + "s";
    return lex.get(type.getTypeName()+".displayName.plural", displayName );
  }


  /**
   * Get display duration based on BAbsTime
   */
  public static String getDisplayDuration(BAbsTime from)
  {
    // Measures the time from 'from' to now and formats it with the " ago" suffix.
    BAbsTime to = Clock.time();
    return getDisplayDuration(from.delta(to));
  }

  public static String getDisplayDuration(BRelTime duration)
  {
    return getDisplayDuration(duration, true);
  }

  /**
   * Get display duration based on given relative time
   */
  public static String getDisplayDuration(BRelTime duration, boolean displayAgo)
  {
    StringBuffer b = new StringBuffer();
    long ms = duration.getMillis();
    // Anything under a minute, including negative values, gives "< 1min". The minute tier gives
    // "2mins" for 150000 ms, and hours or days show only the non-zero smaller units. For example,
    // 90061000 ms (1 day, 1 hour, 1 minute, 1 second) gives "1day 1hour 1min"; seconds are always
    // dropped and no space separates a number from its unit.
    if(ms < 60000L)
      b.append("< 1min");
    else if(ms < 3600000L)
    {
      long mins = ms / 60000L;
      ms = ms % 60000L;
      b.append(mins).append(mins == 1? "min":"mins");
    }
    else if (ms < 86400000L)
    {
      long hours = ms / 3600000L;
      ms = ms % 3600000L;
      b.append(hours).append(hours == 1? "hour":"hours");
      long mins = ms / 60000L;
      if (mins > 0)
        b.append(" ").append(mins).append(mins == 1? "min":"mins");
    }
    else
    {
      long days = ms / 86400000L;
      ms = ms % 86400000L;
      b.append(days).append(days == 1? "day":"days");
      long hours = ms / 3600000L;
      if (hours > 0)
        b.append(" ").append(hours).append(hours == 1? "hour":"hours");
      ms = ms % 3600000L;
      long mins = ms / 60000L;
      if (mins > 0)
        b.append(" ").append(mins).append(mins == 1? "min":"mins");
    }
    if (displayAgo)
      b.append(" ago");
    return b.toString();
  }

  public static String getNoneText(Context cx)
  {
    // Uses the noneText facet when it is set; otherwise it uses the lexicon's "none" text.
    return cx.getFacets().gets(NONE_TEXT, SmartCommand.smartTableHxLexModule.get("none", cx));
  }
}
