/*
 * Provides an abstract base for Hx commands in a smart table view, plus a set of static helpers
 * that build JavaScript snippets for the page. Each instance holds a lexicon module, set by its
 * constructor. getDisplayName and getIcon read that module through keys derived from getLexName.
 * Enablement uses the same rule in getEnablePolicyInvokeCode and startsEnabled: a command is
 * disabled when the op cannot write, unless readonlyEnablePolicy says otherwise. Most static
 * helpers build a script string and choose a delivery route with HxUtil.isPost. On a post the
 * script is written straight into the response; otherwise it is queued as onload code.
 */
package com.tridium.smartTableHx;

import com.tridium.hx.util.HxUtils;
import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BModule;
import javax.baja.sys.BRelTime;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconModule;

public abstract class SmartCommand extends Command
{
////////////////////////////////////////////////////////////////
// Creation
////////////////////////////////////////////////////////////////
  
  public SmartCommand(BHxView view)
  {
    super(view);
    // Both handles are derived from the runtime class of the concrete subclass, not from
    // SmartCommand itself.
    this.lexModule = LexiconModule.make(this.getClass());
    this.lex = Lexicon.make(this.getClass());
  }
  
  public SmartCommand(BHxView view,LexiconModule lexModule)
  {
    super(view);
    this.lexModule = lexModule;
    BModule module = this.lexModule.getModule();
    // When the given lexicon module reports no BModule, the legacy lexicon falls back to the one
    // named "smartTableHx".
    this.lex = Lexicon.make(module==null?"smartTableHx":module.getModuleName());
  }
  
  /**
   * Deprecated, use the constructor with LexiconModule instead
   * @param view
   * @param lex
   */
  @Deprecated
  public SmartCommand(BHxView view, Lexicon lex)
  {
    super(view);
    // The module handle is rebuilt from the legacy lexicon's module field, so getDisplayName and
    // getIcon, which read lexModule, still work for callers of this constructor.
    this.lexModule = LexiconModule.make(lex.module);
    this.lex = lex;
  }
  
  /**
   * The name returned here is also the default lexicon key prefix, through getLexName, and the
   * basis of the scope checks in matchesScope.
   */
  public abstract String getName(HxOp op);
  public abstract BCommandEnablePolicy getEnablePolicy();

  //////////////////////////////////////////////////////////////////////////
// Overrides
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns the invoke code used when the command is enabled.
   * @param op HxOp
   * @return The default invoke code of the command.
   */
  public String getEnabledInvokeCode(HxOp op)
  {
    // Delegates to the default invoke code of Command. Subclasses override this to change what an
    // enabled command runs.
    return super.getInvokeCode(op);
  }
  
  /**
   * Disables the button under certain conditions, for example if a user
   * doesn't have write-level permissions.
   * 
   * @param op HxOp
   * @return "false" if the op cannot write and the read only enable policy
   *         does not allow the command, null otherwise.
   */
  public String getEnablePolicyInvokeCode(HxOp op)
  {
    // For example, a read-only op whose readonlyEnablePolicy returns false yields "false".
    // Returning null leaves enablement alone. startsEnabled applies the same test, so a change
    // here should be mirrored there.
    if (!op.canWrite() && !readonlyEnablePolicy(op))
    {
      return "false";
    }
    
    return null;
  }
  
  /**
   * Called on every command in an HxView when the HxView is loaded.
   * Anything added here is like putting it within an onload HTML attribute.
   * 
   * @param op HxOp
   */
  public void addOnload(HxOp op) throws Exception
  {
  }
  
  /**
   * Perform extra specialized checks in determining whether the 
   * <code>BCommandEnablePolicy</code> should disable or enable the field
   * when the op cannot write.
   */
  public boolean readonlyEnablePolicy(HxOp op)
  {
    return false;
  }
  
  /**
   * Commands, by default, have this return value as false. Subclasses
   * may return true when they have processed the request.
   * @param op HxOp
   */
  public boolean process(HxOp op) throws Exception
  {
    return false;
  }
  
  public boolean matchesScope(HxOp op) throws Exception
  {
    // True when the client's hx path header starts with this command's scoped name, so paths of
    // elements nested under that scope also match.
    String opPath = op.scope(getName(op));
    String path = op.getRequest().getHeader("x-niagara-hx-path");
    return path.startsWith(opPath);
  }
  
  public boolean matchesScopeDebug(HxOp op) throws Exception
  {
    // Runs the same prefix test as matchesScope, printing both strings and the result to standard
    // output first.
    String opPath = op.scope(getName(op));
    String path = op.getRequest().getHeader("x-niagara-hx-path");
    System.out.println("");
    System.out.println(path);
    System.out.println("startsWith?");
    System.out.println(opPath);
    System.out.println(path.startsWith(opPath));
    return path.startsWith(opPath);
  }
  
  /**
   * Updates the command's state in the view. Does nothing by default.
   * @param op HxOp
   */
  public void update(HxOp op) throws Exception { }
  
  //////////////////////////////////////////////////////////////////////////
// Command Operations
//////////////////////////////////////////////////////////////////////////
  
  public void updateImage(BImage image, HxOp op) throws Exception
  {
    // The element id is the lex name scoped by the op; by default that is getName.
    updateFirstImage( image,op.scope(getLexName(op)),op);
  }
  
  public static void updateFirstImage(BImage image,String formName, HxOp op) throws Exception
  {
    // Builds a JavaScript array literal of the image's ords, each in single quotes. Two ords a and
    // b give ['a','b'], and an empty ord list gives []. The call is always written to the writer,
    // whether or not the op is a post.
    String ordArray = "[";
    for(int i=0;i<image.getOrdList().size();i++)
    {
      if (i > 0)
      {
        ordArray = ordArray + ",";
      }
      ordArray = ordArray + "'" +image.getOrdList().get(i).toString()+"'";
    }
    ordArray = ordArray + "]";
    HtmlWriter out = op.getHtmlWriter();
    
    out.w("hx.changeImage('"+formName+"', "+ordArray+");");
  }
  
  public void updateText(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The fixed firstChild/nextSibling chain assumes a specific button markup. The try wrapper
    // swallows the script error if that shape is absent. The space after the opening quote becomes
    // part of the text and title.
    tryException(op);
    out.w("smartTable.$$('").w(op.scope(getLexName(op))).w("').firstChild.firstChild.nextSibling.firstChild.nodeValue=\" ");
    out.safe(getDisplayName(op));
    out.w("\";");
    
    out.w("smartTable.$$('").w(op.scope(getLexName(op))).w("').firstChild.title=\" ");
    out.safe(getDisplayName(op));
    out.w("\";");
    catchException(op);
  }
  
  public boolean isDefaultAction()
  {
    return false;
  }
  
  /**
   * In case the command does not represent a table row, but rather an table operation.
   */
  public boolean isTableCommand(HxOp op)
  {
    return false;
  }
  
  public String getLexName(HxOp op)
  {
    return getName(op);
  }
  
  public String getDisplayName(HxOp op)
  {
    // Reads the key "<lexName>.label"; for a lex name "delete" it reads "delete.label".
    return lexModule.getText(getLexName(op)+".label",op);
  }
  
  public BImage getIcon(HxOp op)
  {
    // If the module has no "<lexName>.icon" entry, the command has no icon and null is returned.
    String entry = lexModule.get(getLexName(op)+".icon",op);
    if(entry==null)
    {
      return null;
    }
    return BImage.make(entry);
  }
  
  public boolean isVisible(HxOp op)
  {
    return true;
  }
  
  public boolean startsEnabled(HxOp op)
  {
    // Same rule as getEnablePolicyInvokeCode, expressed as a boolean for the initial state.
    if (!op.canWrite() && !readonlyEnablePolicy(op))
    {
      return false;
    }
    return true;
  }
  
  //////////////////////////////////////////////////////////////////////////
// Post Helper Methods
//////////////////////////////////////////////////////////////////////////
  /**
   * Sets the inner HTML of an element within the smartTable's DOM tree.
   */
  
  public static void setInnerHtml(String name,Object value, HxOp op)
    throws Exception
  {
    // The value is made HTML-safe first, then JS-escaped and placed between quotes.
    String quote = HxUtil.getInnerQuote(op);
    String invokeCode = 
      "smartTable.$$("+quote+name+quote+").innerHTML="+
      quote+HxUtil.escapeJsStringLiteral(HxTabUtil.safe(value.toString()))+quote+
      ";";
    
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }
  
  public static String getInvokeCode(Command command,String quote,HxOp op) throws Exception
  {
    // The event target is the op's path and the command's id, each wrapped in the caller-supplied
    // quote.
    return "hx.fireEvent("+quote+op.getPath()+quote+","+quote+command.getId()+quote+");";
  }
  
  public static void redirect(String location, HxOp op) throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    // The location is placed between quotes as given, with no escaping.
    String invokeCode = "window.location="+quote+location+quote+";";
    
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }  
    else                   { op.addOnload(invokeCode);         }
  }
  
  /**
   * Nothing is written when the request carries no value under that name.
   */
  public static void persistFormValue(String name,HxOp op) throws Exception
  {
    // Writes the posted value back into this response.
    if (op.getUnsafeFormValue(name) != null)
     BHxSmartTableView.writeFormValue(name,op.getUnsafeFormValue(name), op);
  }
  
  public static void setFormValue(String name,Object value,HxOp op)
    throws Exception
  {
    // The overloads fill in defaults: value quotes on, newline handling off, and fromWrite off.
    setFormValue( name, value, true, op);
  }
  
  public static void setFormValue(String name,Object value,boolean hasValueQuotes,HxOp op)
    throws Exception
  {
    setFormValue( name, value,  hasValueQuotes, false, op);
  }
  
  public static void setFormValue(String name,Object value,boolean hasValueQuotes,boolean checkForNewLines,HxOp op)
    throws Exception
  {
    setFormValue( name, value,  hasValueQuotes, checkForNewLines, false, op);
  }
  
  public static void setFormValue(String name,Object value,boolean hasValueQuotes,boolean checkForNewLines,boolean fromWrite,HxOp op)
    throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    String invokeCode = getInvokeCodeForSetFormValue(name,value,quote,hasValueQuotes,checkForNewLines,op); 

    // fromWrite forces the onload route even during a post. On that route, Internet Explorer
    // clients also get the value written as an unscoped form value before the onload code is
    // queued.
    if (HxUtil.isPost(op) && !fromWrite)
    {
      op.getHtmlWriter().w(invokeCode);
    }
    else
    {
      if (op.getUserAgent().isIE())
      {
        BHxSmartTableView.writeUnscopedFormValue(name,value.toString(),op);
      }
      
      op.addOnload(invokeCode);
    }
  }
  
  public static String getInvokeCodeForSetFormValue(String name,Object value,String quote,boolean hasValueQuotes,HxOp op)
    throws Exception
  {
    return getInvokeCodeForSetFormValue(name,value,quote,hasValueQuotes,false,op);
  }
  
  public static String getInvokeCodeForSetFormValue(String name,Object value,String quote,boolean hasValueQuotes,boolean checkForNewlines,HxOp op)
    throws Exception
  {
    // String.valueOf turns a null value into the text "null" before escaping.
    String stringValue = ""+HxUtil.escapeJsStringLiteral(String.valueOf(value));
    
    // Without quotes the escaped text is inserted as script, so a value true gives
    // hx.setFormValue('f',true); when the quote is a single quote.
    if (hasValueQuotes)
    {
      stringValue = quote + stringValue + quote;
    }
    
    // The value text is identical either way; only the client function called differs,
    // smartTable.setFormValue instead of hx.setFormValue.
    if (checkForNewlines)
    {
      return "smartTable.setFormValue("+quote+name+quote+","+stringValue+");";
    }
    
    return "hx.setFormValue("+quote+name+quote+","+stringValue+");";
  }
  
  public static void setFormValueOnLoad(String name,Object value,HxOp op)
  throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    // Always queued as onload with quotes on, even during a post.
    op.addOnload(getInvokeCodeForSetFormValue(name,value,quote,true,op));
  }

  
  public static void addFormElementToPoll(String name,HxOp op) throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    String invokeCode = 
      "hx.addFormElementToPoll("+quote+name+quote+");";
    
    // Registration is always deferred to onload, regardless of the request type.
    op.addOnload(invokeCode);
  }
  
  /**
   * Used to force the update of a view.
   */
  @Deprecated
  public static void forceUpdate(HxOp op) throws Exception
  {
    // Kept only as a delegate to HxUtils.forceUpdate.
    HxUtils.forceUpdate(op);
  }
  
  /**
   * Forces the update of a view after the given delay.
   * @param millisDelay the delay before the update.
   */
  @Deprecated
  public static void forceUpdate(BRelTime millisDelay,HxOp op) throws Exception
  {
    HxUtils.forceUpdate(millisDelay,op);
  }
  
  public static void hide(String elementId,HxOp op) throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    String invokeCode = getHideCode(elementId,quote,op);
    
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }
  
  public static String getHideCode(String elementId,String quote,HxOp op)
  {
    // Hiding sets the inline display style to none.
    return "smartTable.$$("+quote+elementId+quote+").style.display="+quote+"none"+quote+";";
  }
  
  public static void show(String elementId,HxOp op) throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    String invokeCode = getShowCode(elementId,quote,op);

    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }

  public static String getShowCode(String elementId,String quote ,HxOp op)
  {
    // Setting display to an empty string clears the inline value, so the stylesheet's display rule
    // applies again.
    return "smartTable.$$("+quote+elementId+quote+").style.display="+quote+quote+";";
  }
  
  public static void matchReadonly(HxOp fieldOp,HxOp parentOp)
  {
    // This only ever turns readonly on. A writable parent leaves the field's current setting
    // unchanged.
    if (!parentOp.canWrite()) { fieldOp.setReadonly(true); }
  }
 
  
  //////////////////////////////////////////////////////////////////////////
  // Javascript extentions to commands.
  //////////////////////////////////////////////////////////////////////////

  public static void tryException(HxOp op) throws Exception
  {
    HxUtil.getInnerQuote(op);
    // Emits just the opening of a try block. It must be followed by catchException on the same op,
    // as updateText does, or the emitted script is left unbalanced.
    String invokeCode = "try{";
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }
  
  public static void catchException(HxOp op) throws Exception
  {
    HxUtil.getInnerQuote(op);
    // Any client-side error inside the matching try is dropped without any report.
    String invokeCode = "}catch(err){}";
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }
  
  public static void resizeCurrentDialog(HxOp op) throws Exception
  {
    // Always written directly to the response, even outside a post.
    op.getHtmlWriter().w("hx.resizeCurrentDialog();");
  }
  
  public static void disable(String elementId,HxOp op) throws Exception
  {
    // Shorthand that disables the element rather than enabling it.
    disable(elementId,true,op);
  }
  
  /**
   * Disables or enables a given element.
   */
  public static void disable(String elementId, boolean disabled, HxOp op) throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    String invokeCode = disableInvokeCode(elementId, quote, disabled, op);
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }
  
  public static String disableInvokeCode(String elementId, String quote, boolean disabled, HxOp op)
  {
    // Re-enabling removes the disabled attribute instead of setting it to false.
    if (disabled)
    {
      return "smartTable.$$("+quote+elementId+quote+").disabled=true;";
    }
    else
    {
      return "smartTable.$$("+quote+elementId+quote+").removeAttribute("+quote+"disabled"+quote+");";
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Dynamic methods.
  //////////////////////////////////////////////////////////////////////////
  
  public static void exception(String rowId,String message, HxOp op) throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    // Only the message is encoded; rowId is inserted as given.
    message = HxUtil.encodeText(message);
    String invokeCode = 
      "smartTable.exception("+quote+rowId+quote+","+quote+message+quote+");";
    
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }
  
  public static void clearException(String rowId,HxOp op) throws Exception
  {
    String quote = HxUtil.getInnerQuote(op);
    
    String invokeCode = 
      "smartTable.clearException("+quote+rowId+quote+");";
    
    if (HxUtil.isPost(op)) { op.getHtmlWriter().w(invokeCode); }
    else                   { op.addOnload(invokeCode);         }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Selection List Utils
  //////////////////////////////////////////////////////////////////////////
  
  public static String getSelectionListForm(HxOp op)
  {
    // The selection list is read only on a post; any other request reports no list.
    if (HxUtil.isPost(op))
    {
      return op.getUnsafeFormValue("selectionList");  
    }
    
    return null;
  }
  
  public static String[] getSelectionList(HxOp op) 
  {
    String selectionList = getSelectionListForm(op);
    if (selectionList == null) { return new String[0]; }
    // Entries are separated by '|', so "r1|r2" gives ["r1","r2"]. A missing list gives an empty
    // array, not null.
    return TextUtil.split(selectionList,'|');
  }

  //////////////////////////////////////////////////////////////////////////
  // Scope Utils
  //////////////////////////////////////////////////////////////////////////
  
  public static String scopeWithOrd(String name, HxOp op)
  {
    // Any "|view:" suffix is cut from the session-relative ord, so the key is the same for every
    // view of one component. For example, "station:|slot:/A|view:x" with path p and name n gives
    // "station:|slot:/A|p|n".
    String ord = op.getOrd().relativizeToSession().toString();
    int index = ord.indexOf("|view:");
    if (index > -1) ord = ord.substring(0, index);
    return ord+"|"+op.getPath()+"|"+name;
  }
  
  public static String universalScope(String name, HxOp op)
  {
    String ord = op.getOrd().relativizeToSession().toString();
    int index = ord.indexOf("|view:");
    if (index > -1) ord = ord.substring(0, index);
    // Adds the HTTP session id to the key built the same way as in scopeWithOrd, so each session
    // gets a distinct key for the same component, path and name.
    return ord+"|"+op.getPath()+"|"+op.getRequest().getSession().getId()+"|"+name;
  }
  
  /** Lexicon module for the smartTableHx module */
  public static final LexiconModule smartTableHxLexModule = LexiconModule.make(SmartCommand.class);
  
  /** @deprecated Use {@link #smartTableHxLexModule} */
  @Deprecated
  protected static final Lexicon smartTableHxLex = Lexicon.make(SmartCommand.class);
  
  /**
   * Set by every constructor but read by nothing shown here; it is kept for subclasses that still
   * use Lexicon.
   */
  @Deprecated protected Lexicon lex;
  /**
   * The lexicon source for getDisplayName and getIcon.
   */
  protected LexiconModule lexModule;
}
