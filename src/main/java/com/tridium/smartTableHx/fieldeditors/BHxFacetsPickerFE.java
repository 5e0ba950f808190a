package com.tridium.smartTableHx.fieldeditors;

import com.tridium.smartTableHx.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.data.BIDataValue;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * BHxFacetsPickerFE pops up a dialog which is used to
 * configure facets.
 *
 */
public abstract class BHxFacetsPickerFE extends BHxFieldEditor
{

  @Override
  public Type getType() { return TYPE; }

  /**
   * This is used by subclasses to return template facets
   * describing which facets to pick.  Each key of the
   * template becomes a field in the chooser dialog.
   */
  public abstract BFacets getTemplateFacets(HxOp op);

  @Override
  public void write(HxOp op)
    throws Exception
  {
    // The value must be a BFacets; any other type fails this cast before anything is written.
    BFacets value = (BFacets)op.get();
    // Width of the preview box in characters, taken from the "fieldWidth" facet and 36 when that
    // facet is absent.
    int width  = ((BInteger)op.getFacets().get("fieldWidth", BInteger.make(36))).getInt();

    HtmlWriter out = op.getHtmlWriter();

    // write actual value of facets
    BHxSmartTableView.writeFormValue("value", value.encodeToString(), op);

    // write field with to show human readable value
    out.w(" <input ");
    out.attr("type", "text");
    out.attr("size", ""+width);
    out.attr("readonly", "readonly");
    // Scoping the preview under "preview" lets the chooser dialog replace its text after a submit.
    HxTabUtil.scope("preview", out, op);
    out.attr("value", value.toString(op));
    out.w("/>");

    // the chooser button is only offered when the value is writable
    if (op.canWrite())
      HxTabUtil.writeImageCommand(chooser, op);
  }

//////////////////////////////////////////////////////////////////////////
// Save/Process
//////////////////////////////////////////////////////////////////////////

  @Override
  public BObject save(HxOp op) throws Exception
  {
    String encoded = op.getFormValue("value");
    // Decodes the hidden "value" field written by write() or by the chooser, so both sides must
    // use the same encoding.
    return (BFacets)BFacets.DEFAULT.decodeFromString(encoded);
  }

  @Override
  public boolean process(HxOp op)
    throws Exception
  {
    // The editor's own handling comes first; only a request it leaves unhandled reaches the
    // chooser command.
    if (super.process(op)) return true;
    if (chooser.process(op)) return true;
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// Chooser Command
//////////////////////////////////////////////////////////////////////////

  public class Chooser extends SmartCommand
  {
    /**
     * Lexicon text comes from the module of the view's concrete class, so subclasses supply their
     * own facet labels.
     */
    public Chooser(BHxView view)
    {
      super(view, LexiconModule.make(view.getClass()));
    }

    @Override
    public String getName(HxOp op)
    {
      return "editFacets";
    }

    @Override
    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    /**
     * Builds a throwaway component with one slot per template key, named by the key's lexicon text
     * and seeded with the current value, or the template value when the key is not yet set, so a
     * field sheet can edit it.
     */
    public Tab getDialogTab(HxOp op)
    {
      BFacets facets = (BFacets)op.get();

      // map each slot in the bogus component to
      // a rowntry in the table which contains
      // the corresponding facet field
      BComponent c = new BComponent();
      BFacets templateFacets = getTemplateFacets(op);
      String[] keys = templateFacets.list();
      for (int i = 0; i<keys.length; ++i)
        c.add(SlotPath.escape( lexModule.getText(keys[i], op)), (BValue)facets.get(keys[i], templateFacets.get(keys[i])));

      // The dialog form is scoped under "stringChooser" to keep its fields apart from the editor's
      // own "value" and "preview".
      HxOp fieldOp = op.make("stringChooser", c, null);

      // make the tab and return
      return new Tab(BHxFieldSheet.INSTANCE, fieldOp);
    }

    @Override
    public boolean process(HxOp op) throws Exception
    {
      if (!matchesScope(op)) return false;

      if (super.process(op)) return true;

      // The dialog tab is rebuilt for every request, since it holds no state between requests.
      Tab tab = getDialogTab(op);
      return tab.process();
    }

    public void handle(HxOp op) throws Exception
    {
      // The first call opens the dialog; the call made on submit reads the sheet back instead.
      if (!dlg.isSubmit(op))
      {
        // open the property sheet
        dlg.open(op);
      }
      else
      {
        // ok submitted, save the configuration from the
        // property sheet, and reload the preview value
        BComponent c = (BComponent)getDialogTab(op).save();

        // map the slots of the properties sheet back
        // into a new facets
        BFacets facets = BFacets.DEFAULT;
        // Iterates the same template keys as getDialogTab, so each slot is found under the same
        // escaped lexicon name. The facets are rebuilt from defaults, so only template keys
        // survive.
        BFacets templateFacets = getTemplateFacets(op);
        String[] keys = templateFacets.list();
        for (int i = 0; i<keys.length; ++i)
          facets = BFacets.make(facets, keys[i], (BIDataValue)c.get(SlotPath.escape(lexModule.getText(keys[i], op))));

        // Both the readable preview and the encoded hidden value are updated so save() picks up
        // the new facets. The view is then flagged as modified.
        setFormValue(op.scope("preview"), facets.toString(op), op);
        setFormValue(op.scope("value"), facets.encodeToString(), op);
        SaveCommand.setModified(op);
      }
    }

    class ChooserDialog extends Dialog
    {
      public ChooserDialog(String title, Command handler)
      {
        super(title, handler);
      }

      protected void writeContent(HxOp op) throws Exception
      {
        Chooser.this.getDialogTab(op).write();
      }
    }

    /**
     * The dialog's title is the command's display name, and the dialog calls back into this
     * command on submit.
     */
    private ChooserDialog dlg = new ChooserDialog(getDisplayName(null), this);

  }
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHxFacetsPickerFE.class);

  protected SmartCommand chooser;

  public BHxFacetsPickerFE()
  {
    // The chooser must be registered as an event so process() can route its requests.
    registerEvent(chooser = new Chooser(this));
  }


}
