/*
 * Provides a two-table editor for moving objects between an assigned list and a list of potential
 * (unassigned) objects, with subclasses supplying both views, their tables and the save logic. The
 * session flag under the scoped key "learnMode" selects the mode: it sets which table is tall and
 * which is shrunk, whether the potentials div is shown, and which save hook is used. The Assign
 * and Unassign commands emit join.js calls that record chosen ords in a hidden select. On submit,
 * save splits the posted "valueAll" string on SEP and passes each entry to saveNewlyAssigned or
 * saveNewlyUnassigned. Every entry point calls init first, because the commands find this view and
 * its op only through the attributes init stores.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.smartTableHx.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.FinishTableThread;
import com.tridium.smartTableHx.IFinishable;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.TableContents;
import com.tridium.smartTableHx.ToggleCommand;
import com.tridium.smartTableHx.tab.BHxTabbedView;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * BHxAssignmentFE provides the base for the field editors that allows unassigned objects to be assigned.
 * <p>
 * These tabbed styled FEs would have one side managed by a {@link com.tridium.smartTableHx.BHxSmartTableView} and
 * another side that is a table of unassigned objects managed by a different {@link com.tridium.smartTableHx.BHxSmartTableView}.
 * <p>
 * Implementations will override {@link #getAssignedView(HxOp)} and
 * {@link #getUnassignedView(HxOp)}
 */
public abstract class BHxAssignmentFE
  extends BHxTabbedView
  implements IFinishable
{

@Override public Type getType() { return TYPE; }

public abstract BHxSmartTableView getAssignedView(HxOp op);

public abstract BHxSmartTableView getUnassignedView(HxOp op);

public abstract void saveNewlyAssigned(String value, HxOp op) throws Exception;

public abstract void saveNewlyUnassigned(String value, HxOp op) throws Exception;


public abstract BObject getAssignedTable(BComponent component, HxOp op);

public abstract BObject getUnassignedTable(BComponent component, HxOp op);

public boolean requiresFinishing(HxOp op)
{
  // Finishing is needed if either child table needs it; the assigned view is asked first and the
  // check stops at the first true.
  return getAssignedView(op).requiresFinishing(op) ||
         getUnassignedView(op).requiresFinishing(op);
}

public String getFinishInvokeCode(HxOp op)
{
  // The child ops are named "assigned" and "potentials" to match the names getTabs uses, so each
  // view's finish code is scoped the same way as its tab.
  return getAssignedView(op).getFinishInvokeCode(op.make("assigned", op.get(), op.getFacets())) +
         getUnassignedView(op).getFinishInvokeCode(op.make("potentials", op.get(), op.getFacets()));
}

public Tab[] getTabs(HxOp op)
{
  BComponent target = getComponent(op);
  // Each tab op wraps the table object for the component found by getComponent, keeps this op's
  // read-only state and facets, and then gets a height: 300 px for the active table and 125 px for
  // the inactive one.
  HxOp assignedOp = op.make("assigned", getAssignedTable(target, op), op.getFacets());
  SmartCommand.matchReadonly(assignedOp, op);
  assignedOp.mergeFacets(op.getFacets());
  if(isUnassignMode(op))
  {
    assignedOp.mergeFacets(BHxSmartTableView.makeHeightFacets(DEFAULT_DISABLED_HEIGHT));
  }
  else
  {
    assignedOp.mergeFacets(BHxSmartTableView.makeHeightFacets(DEFAULT_HEIGHT));
  }
  HxOp unassignedOp = op.make("potentials", getUnassignedTable(target, op), op.getFacets());
  SmartCommand.matchReadonly(unassignedOp, op);
  unassignedOp.mergeFacets(op.getFacets());
  if(isUnassignMode(op))
  {
    unassignedOp.mergeFacets(BHxSmartTableView.makeHeightFacets(DEFAULT_HEIGHT));
  }
  else
  {
    unassignedOp.mergeFacets(BHxSmartTableView.makeHeightFacets(DEFAULT_DISABLED_HEIGHT));
  }

  // Index 0 is always the assigned tab and index 1 the potentials tab; write, save and the
  // commands rely on this order.
  return new Tab[] { new Tab(getAssignedView(op),assignedOp),
    new Tab(getUnassignedView(op),unassignedOp) };
}

public void init(HxOp op)
{
  //needs to be added into each of these ops so that they are accessible by the commands
  op.setAttribute(op.scope("potentials.parentOp"),op);
  // getParentOp and getHxAssignmentFE look these keys up from the child ops "assigned" and
  // "potentials", so the names here must match the names used in getTabs.
  op.setAttribute(op.scope("assigned.parentOp"),op);
  op.setAttribute(op.scope("parentView"),this);
}
public void addOnload(HxOp op)
{
  op.addJavaScript(BOrd.make("module://smartTableHx/rc/join.js"));
  // Each lexicon line is wrapped in the inner quote for this op, so the assignment produces a
  // string literal in the onload script.
  String quote = HxUtil.getInnerQuote(op);
  op.addOnload("join.confirmMessageLine1="+quote+lex.getText("join.confirmMessage.line1", op)+quote+";");
  op.addOnload("join.confirmMessageLine2="+quote+lex.getText("join.confirmMessage.line2", op)+quote+";");
  op.addOnload("join.confirmMessageLine3="+quote+lex.getText("join.confirmMessage.line3", op)+quote+";");
}

@Override public void write(HxOp op)
  throws Exception
{
  // init must run before anything that may call the commands, and the mount state is recorded here
  // so getIsMounted reflects this render.
  init(op);
  addOnload(op);
  setIsMounted(op);

  HtmlWriter out = op.getHtmlWriter();
  getComponent(op);

  // Each render resets the mode to false, so the page always opens with the potentials div hidden
  // and the assigned table at full height.
  setUnassignMode(false, op);

  // Start Div
  out.w("<div ");
  out.attr("style", "display:none");
  out.w(">");

  // Start Remove Selection Div
  out.w("<select ");
  // This hidden select collects ords chosen by the join.js calls that assign and unassign emit; it
  // is exempted from save registration so editing it alone does not register as a normal input
  // change.
  out.attr("name", op.scope("value"));
  out.attr("id", op.scope("value"));

  // save feature
  SaveCommand.exemptInputFromSaveRegistration(out);
  out.w(">");
  out.w("</select>");
  out.w("</div>");

  //Tab obj
  Tab[] tabs = getTabs(op);

  //write table 1
  tabs[0].write();

  out.w("<div ");
  out.attr("id", op.scope("discoverDiv"));
  out.attr("class", "smartTable-row1");
  // The potentials table is written even while hidden, so showDiv can reveal it later with no
  // reload.
  if(!isUnassignMode(op)) { out.attr("style", "display:none"); }
  out.w(">");
    //write table 2
    tabs[1].write();
  out.w("</div>");

  //end discoverDiv
}
@Override public boolean process(HxOp op)
  throws Exception
{
  init(op);
  return super.process(op);
}
@Override public void update(HxOp op)
  throws Exception
{
  init(op);
  super.update(op);
}

@Override public BObject save(HxOp op) throws Exception
{
  init(op);
  // Entries are separated by SEP; for example "a|b" becomes {"a","b"}, and a missing field yields
  // an empty array, so nothing is saved.
  String values = op.getUnsafeFormValue("valueAll");
  String[] selectOptions = new String[0];
  if(values != null)
  {
    selectOptions = TextUtil.split(values, SEP);
  }

  save(selectOptions, op);
  Tab[] tabs = getTabs(op);
  // After saving, both tab ops are removed from the finish thread; the edited object itself is
  // returned unchanged.
  FinishTableThread.remove(tabs[0].op);
  FinishTableThread.remove(tabs[1].op);
  return op.get();
}

public void save(String[] selectOptions, HxOp op) throws Exception
{
  // With the flag false each entry goes to saveNewlyUnassigned, and with it true each goes to
  // saveNewlyAssigned; the entries are handled in the order they were submitted.
  if(!isUnassignMode(op))
  {
    for(int i = 0; i < selectOptions.length; i++)
    {
      saveNewlyUnassigned(selectOptions[i], op);
    }
  }
  else
  {
    for(int i = 0; i < selectOptions.length; i++)
    {
      saveNewlyAssigned(selectOptions[i], op);
    }
  }
}

public void unassign(BOrd scopedOrd, HxOp op) throws Exception
{
  HtmlWriter out = op.getHtmlWriter();
  // The ord is unscoped, then escaped so it can be put safely inside the single-quoted JavaScript
  // arguments below.
  String ord = jsString(BHxSmartTableView.unscopeId(scopedOrd.toString()));
  boolean unassignMode = isUnassignMode(op);
  // When the flag is false, the ord is added to the hidden select and the potentials div is shown.
  // When it is true, the ord is removed from the select instead.
  if(!unassignMode) // ie we are in discover mode
  {

    out.w("if(join.addToSelect('" + op.scope("value") + "','"
      + ord + "','" + ord + "','" + op.getPath() + "',"+unassignMode+")){");
    out.w("join.allSelect('" + op.scope("value") + "');");
    SaveCommand.setModified(op);
    out.w("}");
    showDiv(op);
  }
  else
  {
    out.w("join.removeFromSelect('" + op.scope("value") + "','"
      + ord + "','" + op.getPath() + "',"+unassignMode+");");
    out.w("join.allSelect('" + op.scope("value") + "');");
    SaveCommand.setModified(op);
  }
}

public void assign(BOrd scopedOrd, HxOp op) throws Exception
{
  HtmlWriter out = op.getHtmlWriter();
  String ord = jsString(BHxSmartTableView.unscopeId(scopedOrd.toString()));
  boolean unassignMode = isUnassignMode(op);
  // This mirrors unassign: when the flag is true the ord is added, and when it is false it is
  // removed.
  if(unassignMode)
  {
    //For single assignment, first, clear the previous selection
    if(isSingleAssignment(op))
    {
      // Clearing first leaves at most one ord in the select when single assignment is on.
      out.w("join.clearSelect('" + op.scope("value") + "','" + op.getPath() + "',"+unassignMode+");");
    }

    // For assignment, add to hidden select for submission
    out.w("if(join.addToSelect('" + op.scope("value") + "','"
        + ord + "','" + ord + "','" + op.getPath() + "',"+unassignMode+")){");
    out.w("join.allSelect('" + op.scope("value") + "');");
    SaveCommand.setModified(op);
    out.w("}");
  }
  else
  {
    out.w("join.removeFromSelect('" + op.scope("value") + "','"
        + ord + "','" + op.getPath() + "',"+unassignMode+");");
    out.w("join.allSelect('" + op.scope("value") + "');");
    SaveCommand.setModified(op);
  }
}

/** Escapes a value for use inside a quoted JavaScript string literal. */
private static String jsString(String s)
{
  StringBuilder b = new StringBuilder(s.length());
  for (int i = 0; i < s.length(); i++)
  {
    char c = s.charAt(i);
    if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
    {
      b.append(String.format("\\u%04x", (int)c));
    }
    else
    {
      b.append(c);
    }
  }
  return b.toString();
}

public boolean isUnassignMode(HxOp op)
{
  String mode = (String)op.getRequest().getSession().getAttribute(op.scope("learnMode"));
  // The flag is stored as the string "true" or "false"; a missing attribute counts as false.
  return mode != null && mode.equals("true");
}

/**
 * for single assignment, since only one entry is allowed and must be unique, 
 * override this to return true.
 */
public boolean isSingleAssignment(HxOp op){  return false;}

public void setUnassignMode(boolean mode, HxOp op)
{
  op.getRequest().getSession().setAttribute(op.scope("learnMode"), ""+mode);
}

public static void showDiv(HxOp op)
  throws Exception
{
  HtmlWriter out = op.getHtmlWriter();
  // This writes a script statement, not markup, so it must be emitted where the output is run as
  // JavaScript.
  out.w("hx.$('").w(op.scope("discoverDiv")).w("').style.display='';");
}

/** Helper for getting the component */
public BComponent getComponent(HxOp op)
{
  BObject o = op.get();
  OrdTarget t = op;
  // Walks down the base ord targets until one resolves to a BComponent, so a value nested inside a
  // component still maps to that component; a BComponent is assumed to exist in the chain.
  while(!(t.get() instanceof BComponent))
  {
    o = t.get();
    t = t.getBaseOrdTarget();
  }
  return (BComponent)t.get();
}

/**
 * @return true if the containing BComponent was mounted when it was last recorded in the session
 */
public boolean getIsMounted(HxOp op)
{
  BBoolean isMounted = (BBoolean)op.getRequest().getSession().getAttribute(op.scope(IS_MOUNTED));
  // Returns false when nothing has been recorded yet for this scope.
  if(isMounted == null){return false;}
  return isMounted.getBoolean();
}

/**
 * Records in the session whether the containing BComponent is currently mounted.
 */
public void setIsMounted(HxOp op)
{
  BComponent c = getComponent(op);
  op.getRequest().getSession().setAttribute(op.scope(IS_MOUNTED), BBoolean.make(c.isMounted()));
}


///////////////////////////////////////////////////////////////////
// Static Helpers to make life easier for the Commands
//////////////////////////////////////////////////////////////////
public static HxOp getParentOp(HxOp op)
{
  // Called with a child op; its scoped "parentOp" key resolves to the attribute that init stored
  // for that child name.
  return (HxOp)op.getAttribute(op.scope("parentOp"));
}
public static BHxAssignmentFE getHxAssignmentFE(HxOp op)
{
  return (BHxAssignmentFE)op.getAttribute(op.scope("parentView"));
}

///////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////

public static class AssignmentMode extends ToggleCommand
{
  public AssignmentMode(BHxView view) { super(view); }
  public String getName(HxOp op) { return "learnMode"; }
  @Override public boolean isTableCommand(HxOp op) { return true; }
  @Override public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  @Override public String getEnabledInvokeCode(HxOp op)
  {
    String quote = HxUtil.getOuterQuote(op);
    HxOp parentOp = getParentOp(op);
    StringBuffer b = new StringBuffer();
    // The generated script skips the confirm prompt when the valueAll field is missing or empty,
    // so switching modes only asks for confirmation when pending selections would be thrown away.
    b.append("var all = smartTable.$$(").append(quote).append(parentOp.scope("valueAll")).append(quote).append(");");
    b.append("if(all == null || all.value.length == 0 || confirm(");
    b.append("join.getConfirmMessage()");
    b.append("))");
    b.append("{");
    b.append(super.getEnabledInvokeCode(op));
    b.append("}");
    return b.toString();
  }


  @Override public boolean isSelected(HxOp op)
  {
    HxOp parentOp = getParentOp(op);
    return getHxAssignmentFE(parentOp).isUnassignMode(parentOp);
  }
  /**
   * Stores the negation of selected as the new mode and returns that same value. It then reloads
   * both tables so their heights, titles and enabled state follow the new mode.
   */
  @Override public boolean handle(boolean selected, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // unpack data
    HxOp parentOp = getParentOp(op);
    BHxAssignmentFE assignmentFE = getHxAssignmentFE(parentOp);

    // set state
    assignmentFE.setUnassignMode(!selected, parentOp);

    Tab[] tabs = assignmentFE.getTabs(parentOp);

    for(int i=0; i<tabs.length; i++)
    {
      if(tabs[i].view instanceof BHxSmartTableView)
      {
        ((BHxSmartTableView)tabs[i].view).reloadTable(tabs[i].op);
        String title = ((BHxSmartTableView)tabs[i].view).getPageTitle(tabs[i].op);
        //update the title
        out.w("smartTable.setTitle('").safe(title).w("','").w(tabs[i].op.getPath()).w( "');");

        //set the height settings on the parent div
        int height = BHxAssignmentFE.DEFAULT_HEIGHT;
        // A disabled table is shrunk to 125 px, cleared, has its pagination hidden and its loading
        // text blanked; an enabled table gets 300 px.
        if(!((BHxSmartTableView)tabs[i].view).isEnabled(tabs[i].op))
        {
          height = BHxAssignmentFE.DEFAULT_DISABLED_HEIGHT;

          out.w("smartTable.resetTable('").w( tabs[i].op.getPath()).w( "');");

          //reset pagination
          out.w("hx.$('").w(tabs[i].op.scope("paginationBar")).w("').style.display='none';");

          //reset the loading
          out.w("var loading = hx.$('").w(tabs[i].op.scope("loading")).w("'); loading.innerHTML='&nbsp;'; loading.style.color='black';");
        }

        out.w("hx.$('").w(tabs[i].op.scope("records")).w("').parentNode.style.height='"+height+"px';");
      }
    }
    //clear out any previous selection, so the next time you edit, you don't get leftovers
    out.w("join.clearAllSelect('" + parentOp.scope("value") + "','" + parentOp.getPath() + "');");
    SmartCommand.setFormValue(parentOp.scope("valueAll"),"", parentOp);

    showDiv(parentOp);

    return !selected;
  }
}

public static class Unassign extends SmartCommand
{
  private ToggleCommand learnModeCommand;

  public Unassign(BHxView view, ToggleCommand learnModeCommand)
  {
    super(view);
    this.learnModeCommand = learnModeCommand;
  }
  public String getName(HxOp op) { return "unassign"; }
  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.anySelection; }
  public void handle(HxOp op) throws Exception
  {
    HxOp parentOp = getParentOp(op);
    BHxAssignmentFE assignmentFE = getHxAssignmentFE(parentOp);

    // Each selected row id is turned into an ord and handled in turn against the parent op, so
    // every row adds one script fragment to the output.
    String[] selectionList = SmartCommand.getSelectionList(op);
    for(int i=0; i<selectionList.length; i++)
    {
      assignmentFE.unassign(BOrd.make(selectionList[i]), parentOp);
    }
  }
}

public static class Assign extends SmartCommand
{
  public Assign(BHxView view)
  {
    super(view);
  }
  public String getName(HxOp op) { return "assign"; }
  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.anySelection; }
  public void handle(HxOp op) throws Exception
  {
    HxOp parentOp = getParentOp(op);
    BHxAssignmentFE assignmentFE = getHxAssignmentFE(parentOp);

    String[] selectionList = SmartCommand.getSelectionList(op);
    for(int i=0; i<selectionList.length; i++)
    {
      assignmentFE.assign(BOrd.make(selectionList[i]), parentOp);
    }
  }
}

public static TableContents updateContents(TableContents contents, HxOp op) throws Exception
{
  HxOp parentOp = getParentOp(op);
  String[] values = null;
  // The rows are marked only on POST with a valueAll field; otherwise values stays null and no row
  // is changed.
  if(HxUtil.isPost(op))
  {
    String value = parentOp.getUnsafeFormValue("valueAll");
    if (value != null)
    {
      values = TextUtil.split(value, SEP);
    }
  }
  for (int i = 0; i < contents.tr.size(); i++)
  {
    TableContents.Tr tr = contents.tr.get(i);
    for (int j = 0; values != null && j < values.length; j++)
    {
      // Values are scoped for this op before they are compared with row ids. Every cell of a
      // matching row gets the "row-disabled" class, which marks rows already chosen in the pending
      // selection.
      if (BHxSmartTableView.scopeId(values[j], op).equals(tr.id))
      {
        for (int k = 0; k < tr.td.size(); k++)
        {
          tr.td.get(k).additionalClassName = "row-disabled";
        }
      }
    }
  }
  return contents;
}

public static final Type TYPE = Sys.loadType(BHxAssignmentFE.class);
private static final LexiconModule lex = LexiconModule.make(BHxAssignmentFE.class);
/**
 * The separator between ords in the submitted valueAll string.
 */
public static final char SEP = '|';
public static final int DEFAULT_PAGE_SIZE = 10;
/**
 * Pixel heights: the active table gets DEFAULT_HEIGHT and the inactive one
 * DEFAULT_DISABLED_HEIGHT, both applied as facets and as the records container height.
 */
public static final int DEFAULT_HEIGHT = 300;
public static final int DEFAULT_DISABLED_HEIGHT = 125;
/**
 * Suffix of the session key, scoped per op, that holds the last recorded mount state.
 */
public static final String IS_MOUNTED = "HxAssignmentFE.isMounted";

}
