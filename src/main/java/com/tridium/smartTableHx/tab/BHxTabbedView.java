/*
 * An abstract Hx view that shows one object as a set of tabs, each holding its own sub-view and
 * op, plus a command bar with a single save command. write loads the scripts and styles, writes an
 * optional header, then asks the subclass for tabs through getTabs and wraps each tab's output in
 * HxTabUtil start and end calls. getTabs is called again on each write, save, process and update,
 * so tabs are rebuilt per request. Saving runs in two passes: validation on every tab first, then
 * each tab's save. Op facets control the header, the title and which tab opens first.
 */
package com.tridium.smartTableHx.tab;

import com.tridium.hx.ErrorDialog;
import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.IValidator;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

public abstract class BHxTabbedView
  extends BHxView
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BHxTabbedView()
  {
    // Registering the command here and keeping it in the save field makes one instance serve
    // getButtonCommands and the refresh in saved.
    registerEvent(save = new Save(this));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxTabbedView.class);

  public abstract Tab[] getTabs(HxOp op)
      throws Exception;

  public BObject getPropertyObject(HxOp op)
      throws Exception
  {
    // Null keeps the property tab on the view's own object; a subclass returns another object to
    // point that tab at it.
    return null;
  }

  public PropertyTab getPropertyTab(HxOp op)
      throws Exception
  {
    // propOp is first scoped as "prop" on op itself, and is rebuilt around the returned object
    // only when getPropertyObject gives non-null.
    HxOp propOp = op.make("prop", op);
    BObject object = getPropertyObject(propOp);
    if (object != null)
    {
      propOp = op.make("prop", object, null);
    }

    SmartCommand.matchReadonly(propOp, op);

    // Try to fetch the propTabName from the lexicon
    Lexicon lex = op.getLexicon(getType().getTypeSpec().getModuleName());
    // The lexicon comes from this view's module, but the key uses the current object's type name,
    // e.g. type Foo looks up "Foo.propTabName", falling back to that type's display name.
    return new PropertyTab(BHxFieldSheet.INSTANCE,
                           lex.get(op.get().getType().getTypeSpec().getTypeName() + ".propTabName",
                                   op.get().getType().getDisplayName(op)), propOp);
  }

  public SmartCommand[] getButtonCommands(HxOp op)
  {
    return new SmartCommand[] { save };
  }

  public static void writeResources(HxOp op)
      throws Exception
  {
    op.jQuery();
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/tab.js"));
    op.addStyleSheet("module://smartTableHx/rc/smartTable.css");
    op.addJavaScript(BOrd.make("module://smartTableHx/rc/smartTable.js"));
    String themeName = (String)op.getRequest().getSession().getAttribute("themeName");
    if (themeName != null)
    {
      op.addStyleSheet("module://theme" + themeName + "/ux/theme.css");
    }
  }

  public String getPageTitle(HxOp op)
      throws Exception
  {
    BObject o = op.get();
    String displayName = o.toString(op);
    // Nav nodes use their nav display name in place of toString.
    if (o instanceof BINavNode)
    {
      displayName = ((BINavNode)o).getNavDisplayName(op);
    }
    return displayName;
  }

  public String getViewPageTitle(HxOp op)
      throws Exception
  {
    return getType().getDisplayName(op);
  }

  public void writeHeader(HxOp op)
      throws Exception
  {
    if (hasHeader(op))
    {
      HxTabUtil.writeHeader(getPageTitle(op), getButtonCommands(op), op);
    }
  }

  public void write(HxOp op)
      throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    writeResources(op);
    writeHeader(op);
    Tab[] tabs = getTabs(op);
    // With a header, writeHeader has already written the buttons, so startTabs gets null to keep
    // them from appearing twice.
    SmartCommand[] commands = hasHeader(op) ? null : getButtonCommands(op);
    int showTab = HxTabUtil.startTabs(tabs, commands, op);
    // Only the index that startTabs returns is written as the shown tab.
    for (int i = 0; i < tabs.length; i++)
    {
      Tab tab = tabs[i];
      HxTabUtil.startTab(tab, showTab == i, tabs.length, out, op);
      tab.write();
      HxTabUtil.endTab(out, op);
    }
    HxTabUtil.endTabs(out, op);
  }

  public BObject save(HxOp op)
      throws Exception
  {
    BObject o = op.get();
    Tab[] tabs = getTabs(op);
    // Every tab validates before any tab saves, so a validation failure on a later tab leaves all
    // tabs unsaved.
    for (int i = 0; i < tabs.length; i++)
    {
      try
      {
        if (tabs[i].view instanceof IValidator)
        {
          ((IValidator)tabs[i].view).validate(tabs[i].op);
        }
      }
      catch (Exception e)
      {
        HtmlWriter out = op.getHtmlWriter();
        // The script call marks the failing tab through its scoped label id, built from the
        // slot-path-escaped title, and the exception then propagates to Save.onHandle.
        out.w("tab.exception('" + op.scope("label" + SlotPath.escape(tabs[i].title)) + "');");
        throw e;
      }
    }

    for (int i = 0; i < tabs.length; i++)
    {
      try
      {
        BObject tabSave = tabs[i].save();
        // The result is the last PropertyTab's saved object; with no property tab it stays
        // op.get().
        if (tabs[i] instanceof PropertyTab)
        {
          o = tabSave;
        }
      }
      catch (Exception e)
      {
        HtmlWriter out = op.getHtmlWriter();
        out.w("tab.exception('" + op.scope("label" + SlotPath.escape(tabs[i].title)) + "');");
        throw e;
      }
    }

    return o;
  }

  public boolean process(HxOp op)
      throws Exception
  {
    // The base view gets first chance, then each tab in order, then the button commands; the first
    // that returns true ends processing.
    if (super.process(op))
    {
      return true;
    }

    op.get();
    Tab[] tabs = getTabs(op);
    for (int i = 0; i < tabs.length; i++)
    {
      if (tabs[i].process())
      {
        return true;
      }
    }
    SmartCommand[] commands = getButtonCommands(op);
    for (int i = 0; i < commands.length; i++)
    {
      if (commands[i].process(op))
      {
        return true;
      }
    }
    return false;
  }

  public void update(HxOp op)
      throws Exception
  {
    super.update(op);

    op.get();
    Tab[] tabs = getTabs(op);
    for (int i = 0; i < tabs.length; i++)
    {
      Tab tab = tabs[i];
      tab.update();
    }

    SmartCommand[] commands = getButtonCommands(op);
    for (int i = 0; i < commands.length; i++)
    {
      commands[i].update(op);
    }
  }

  public String getSaveConfirmMessage(HxOp op)
      throws Exception
  {
    return null;
  }

  /**
   * After a save has occurred, force a refresh by default.
   */
  public void saved(HxOp op)
      throws Exception
  {
    save.refresh(op);
  }

  /**
   * A ready-made facet set that turns the header off, read by hasHeader.
   */
  public static final BFacets noHeader = BFacets.make("noHeader", true);

  public BFacets getDefaultAddTabFacets(HxOp op)
  {
    // By default, added tabs open on the property tab.
    return defaultPropertyTab;
  }


////////////////////////////////////////////////////////////////
// Tab Control
////////////////////////////////////////////////////////////////

  /**
   * Parameter on default view used to identify the tab to have selected
   */
  public static final String DEFAULT_TAB    = "defaultTab";

  /**
   * Value in <tt>defaultTab</tt> param to select the property tab
   */
  public static final String PROPERTY_TAB   = "propertyTab";

  /**
   * Value in <tt>defaultTab</tt> param to select the first tab
   */
  public static final String FIRST_TAB   = "firstTab";
  /**
   * Value in <tt>defaultTab</tt> param to select a tab by Type.
   */
  public static final String TYPE_TAB = "typeTab";


  /**
   * facet used to control whether the title should show up in the page title
   * bar and whether the buttons should be embedded in the page title.
   */
  public static final String NO_HEADER = "noHeader";

  public static boolean hasHeader(HxOp op)
  {
    // Null facets, or facets without noHeader true, mean the header is shown.
    return
        op.getFacets() == null ||
        !op.getFacets().getb(NO_HEADER, false);
  }

  /**
   * facet used to control whether the title should be shown.
   */
  public static final String NO_TITLE = "noTitle";

  public static boolean hasTitle(HxOp op)
  {
    return
        op.getFacets() == null ||
        !op.getFacets().getb(NO_TITLE, false);
  }

  public static int getDefaultTabIndex(Tab[] tabs, HxOp op)
  {
    String defaultTab = null;
    // The defaultTab query parameter is read only when the op path is empty.
    if (op.getPath().length() == 0)
    {
      defaultTab = HxTabUtil.getParam(op.getViewQuery(), DEFAULT_TAB);
    }

    for (int i = 0; i < tabs.length; i++)
    {
      Tab tab = tabs[i];
      // A query parameter matches by escaped tab title; while one is present, facets are ignored
      // even when no title matches.
      if (defaultTab != null)
      {
        if (tab.title != null && SlotPath.escape(tab.title).equals(defaultTab))
        {
          return i;
        }
      }
      //  Accept a hint from the op facets
      else if (op.getFacets() != null)
      {
        // A facet value of "propertyTab" picks the first PropertyTab; any value other than
        // "firstTab" is compared with the tab view's type spec string, as set by
        // getDefaultViewTab; "firstTab" or no value matches nothing.
        if (op.getFacets().gets(DEFAULT_TAB, FIRST_TAB).equals(PROPERTY_TAB) &&
                tab instanceof PropertyTab)
        {
          return i;
        }
        else if (!op.getFacets().gets(DEFAULT_TAB, FIRST_TAB).equals(FIRST_TAB) &&
                 tab.view.getType().getTypeSpec().toString().equals(
                         op.getFacets().gets(DEFAULT_TAB, null)))
        {
          return i;
        }
      }
    }
    // With no match, the first tab is selected.
    return 0;
  }

  public static BFacets getDefaultViewTab(BTypeSpec typeSpec, HxOp op)
  {
    // getDefaultTabIndex resolves these facets to the tab whose view type spec string equals
    // typeSpec.
    return BFacets.make(DEFAULT_TAB, typeSpec.toString());
  }

  public static final BFacets defaultFirstTab =
      BFacets.make(DEFAULT_TAB, FIRST_TAB);

  public static final BFacets defaultPropertyTab =
      BFacets.make(DEFAULT_TAB, PROPERTY_TAB);



////////////////////////////////////////////////////////////////
// Associations
////////////////////////////////////////////////////////////////

  protected SmartCommand save;

  /**
   * An inner class, so its callbacks reach the enclosing view's save, saved and confirm message.
   */
  public class Save
      extends SaveCommand
  {
    public Save(BHxView view)
    {
      super(view);
    }

    public boolean registerOnInputs() { return true; }
    public String getRegistrationElement(HxOp op)
    {
      String quote = HxUtil.getInnerQuote(op);
      // Builds a script expression that selects this view's scoped container through
      // smartTable.$$, quoted with HxUtil.getInnerQuote for the surrounding markup.
      return "smartTable.$$(" + quote + op.scope("container") + quote + ")";
    }

    public String getConfirmMessage(HxOp op)
        throws Exception
    {
      return BHxTabbedView.this.getSaveConfirmMessage(op);
    }

    public void onHandle(HxOp op)
        throws Exception
    {
      try
      {
        // saved, and so the refresh, runs only when save completes without throwing.
        BHxTabbedView.this.save(op);
        BHxTabbedView.this.saved(op);
      }
      catch (CannotSaveException e)
      {
        HtmlWriter out = op.getHtmlWriter();
        // A CannotSaveException writes save.pending() without an error dialog; any other exception
        // also opens a "Cannot Save" dialog.
        out.w("save.pending();");
        e.printStackTrace();
      }
      catch (Exception e)
      {
        HtmlWriter out = op.getHtmlWriter();
        out.w("save.pending();");
        (new ErrorDialog("Cannot Save", this, e)).open(op);
        e.printStackTrace();
      }
    }

  }

  /**
   * save uses this type to choose its returned object, and getDefaultTabIndex uses it to find the
   * property tab.
   */
  public class PropertyTab
    extends Tab
  {
    public PropertyTab(BHxView view, HxOp op)
    {
      // An empty title.
      super(view, "", op);
    }
    public PropertyTab(BHxView view, String title, HxOp op)
    {
      super(view, title, op);
    }
    public PropertyTab(BHxView view, String title, HxOp op, HxOp parentOp)
    {
      super(view, title, op, parentOp);
    }
  }

  /**
   * Writes a property tab and one extra tab inside a single HTML table and forwards process, save
   * and update to both.
   */
  public class RecursivePropertyTab
    extends PropertyTab
  {

    public Tab extraTab;

    public RecursivePropertyTab(PropertyTab mainTab, Tab extraTab)
    {
      super(mainTab.view, mainTab.title, mainTab.op);
      this.extraTab = extraTab;
    }

    public void write()
        throws Exception
    {
      // noTableStart is merged into both ops, and the table is opened and closed here around both
      // writes.
      op.mergeFacets(BHxFieldSheet.noTableStart);
      extraTab.op.mergeFacets(BHxFieldSheet.noTableStart);
      op.getHtmlWriter().w("<table>");
      super.write();
      extraTab.write();
      op.getHtmlWriter().w("</table>");
    }

    public boolean process()
        throws Exception
    {
      // mimic superclass but join the two
      return super.process() || extraTab.process();
    }

    public BObject save()
        throws Exception
    {
      // The main tab's result is returned, and the extra tab's is dropped; being a PropertyTab,
      // this result becomes the view's save result.
      BObject result = super.save();
      extraTab.save();
      return result;
    }

    public void update()
        throws Exception
    {
      super.update();
      extraTab.update();
    }
  }
}
