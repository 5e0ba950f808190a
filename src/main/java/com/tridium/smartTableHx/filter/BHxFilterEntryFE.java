/*
 * Edits a filter entry as a labelled checkbox that turns the nested filter on or off, and passes
 * the filter value itself to a field editor chosen for the filter. write renders the checkbox and
 * label, closes the current table cell and opens the next one, then lets the nested editor write
 * into a child op scoped "filter". Browsers do not post an unchecked or disabled checkbox, so
 * script copies the checked state into an "activeBackup" form value, and process and save read
 * that backup. When the entry is inactive, write, process and save each mark the nested op
 * readonly, so the three passes agree.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.hx.fieldeditors.BHxDefaultFE;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxFilterEntry is the FieldEditor for BFilterEntry.
 *
 */
public class BHxFilterEntryFE
    extends BHxFieldEditor
{
  public static final BHxFilterEntryFE INSTANCE = new BHxFilterEntryFE();
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BHxFilterEntryFE.class);

          /////////////////////////////////////////////////////////////////
          // Constructors
          /////////////////////////////////////////////////////////////////
  protected BHxFilterEntryFE()
  {
  }

          /////////////////////////////////////////////////////////////////
          // BHxFieldEditor
          /////////////////////////////////////////////////////////////////

  /**
   *  Render the label and the checkbox next to the value editor
   */
  public void write(HxOp op)
    throws Exception
  {

    BFilterEntry entry = (BFilterEntry)op.get();
    boolean active = entry.getActive();

    HtmlWriter out = op.getHtmlWriter();

    // The child op is scoped "filter" in write, process and save alike, so the nested editor's
    // form names match from one pass to the next.
    HxOp fieldOp = op.make("filter", entry.getFilter(), null);
    if (!active)
    {
      fieldOp.setReadonly(true);
    }

    String readonlyJavascript = "";
    // Only BHxFilterFE subclasses add toggle script; for any other editor, including the
    // BHxDefaultFE fallback, the onclick only updates the backup.
    BHxFieldEditor ed = getFieldEditor(op);
    if (ed instanceof BHxFilterFE)
    {
      readonlyJavascript = ((BHxFilterFE)ed).getReadonlyInvokeCode(fieldOp);
    }


    out.w("<label>");
    out.w("<input type='checkbox' ");
    // With no write permission, both the checkbox and the nested field are locked; a readonly
    // active slot disables only the checkbox and leaves the field's state to the active flag.
    if (!op.canWrite())
    {
      fieldOp.setReadonly(true);
      out.w(" disabled='disabled' ");
    }
    else if (Flags.isReadonly(entry, BFilterEntry.active))
    {
      out.w(" disabled='disabled' ");
    }
    if (active)
    {
      out.w(" checked ");
      // Seeds the backup on load so an untouched checked box still saves as active; without it,
      // save would read null and clear the flag.
      op.addOnload("hx.setFormValue('" + op.scope("activeBackup") + "', 'true');");
    }
    out.w(" ").attr("name", op.scope("active"));
    // The click first stores this.checked ("true" or "false") in the backup, then runs the
    // editor's toggle script, such as smartTable.disable for filter editors.
    out.w("onclick='hx.setFormValue(&quot;" + op.scope("activeBackup") + "&quot;, this.checked);" + readonlyJavascript + "'");
    out.w("/>");
    out.w(" ");
    out.w("<span "); out.attr("class", "smartTable-setup-label"); out.w(">");
      out.safe(entry.getLabel());
    out.w("</span>");
    out.w("</label>");
    // Ends the label cell and starts the value cell, so this output must sit inside a table cell
    // that the surrounding markup opened.
    out.w("</td><td>");

    ed.write(fieldOp);

  }

  /**
   * Process data filter data
   */
  public boolean process(HxOp op)
    throws Exception
  {
    // FieldEditor.process will call Command.process on all registered commands
    if (super.process(op))
      return true;

    BFilterEntry entry = (BFilterEntry)op.get();

    // get active value from backup
    boolean active = (op.getFormValue("activeBackup") != null)
      && (op.getFormValue("activeBackup").equals("true"));

    HxOp fieldOp = op.make("filter", entry.getFilter(), null);
    // Process must build the same readonly child op that write built, so the nested editor's
    // commands see the same state.
    if (!active)
    {
      fieldOp.setReadonly(true);
    }

    BHxFieldEditor ed = getFieldEditor(op);

    // return true if filter has processed a command
    return ed.process(fieldOp);
  }

  /**
   * Save filter data
   */
  public BObject save(HxOp op)
    throws Exception
  {
    BFilterEntry entry = (BFilterEntry)op.get();

    // get active value from backup
    boolean active = (op.getFormValue("activeBackup") != null)
      && (op.getFormValue("activeBackup").equals("true"));
    // Only the exact string "true" counts as active; a missing backup or "false" clears the flag.
    entry.setActive(active);

    HxOp fieldOp = op.make("filter", entry.getFilter(), null);

    if (!active)
    {
      fieldOp.setReadonly(true);
    }

    BHxFieldEditor ed = getFieldEditor(op);

    // return the new image for this field
    entry.setFilter((BValue)ed.save(fieldOp));

    return entry;
  }

  /**
   * Create a Filter FieldEditor
   */
  public BHxFieldEditor getFieldEditor(HxOp op)
  {
    BFilterEntry entry = (BFilterEntry)op.get();

    BHxFieldEditor ed = null;
    try
    {
      // Editor lookup uses the user from the op and the facets of the entry's filter slot; any
      // exception falls back to BHxDefaultFE, so callers always get an editor.
      BasicContext cx = new BasicContext(op.getUser(), entry.getSlotFacets(BFilterEntry.filter));
      ed = BHxFieldEditor.makeFor(entry.getFilter(), cx);
    }
    catch (Exception e)
    {
      ed = BHxDefaultFE.INSTANCE;
    }

    return ed;
  }

}
