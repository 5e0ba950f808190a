/*
 * Implements the New, Edit and Delete commands for a BTableView backed by a CompTableViewModel,
 * along with the dialogs they open. Each request rebuilds the model with makeModel and works from
 * the selected row ids or from posted form values. Edits go through each editable column's field
 * editor and then its save, and the view is refreshed afterwards. New spans three requests,
 * tracked by a hidden "step" form value. Editors are addressed by the scoped names "row" and "col"
 * plus the column index, so dialog rendering and saving must walk getEditableColumns in the same
 * order.
 */
package javax.baja.hx.table.view;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * CompTableViewCommands implements the standard commands for
 * working with {@link BTableView}.  Use in conjunction with
 * the {@link CompTableViewModel}.
 */
public class CompTableViewCommands
{

////////////////////////////////////////////////////////////////
// New
////////////////////////////////////////////////////////////////

  public static class New
    extends Command
  {
    public New(BTableView view)
    {
      super(view);
      dlg = new NewDialog(this);
      completeDlg = new CompleteNewDialog(this);
    }

    public String getDisplayName(HxOp op)
    {
      return lex("new", op);
    }

    public void handle(HxOp op)
      throws Exception
    {
      // With no step and no dialog submit, the type-and-count dialog opens; step 1 shows the field
      // dialog, and step 2 creates the components.
      String step = op.getFormValue("step");
      if (step == null && !dlg.isSubmit(op))
        dlg.open(op);
      else if ("1".equals(step))
        completeDlg.open(op);
      else if ("2".equals(step))
      {
        BComponent c = op.get().asComponent();
        BTableView view = (BTableView) getView();
        CompTableViewModel model = (CompTableViewModel) view.makeModel(op);

        // figure out how many
        Type[] newTypes = model.getNewTypes();
        // The type index matches the option values written by NewDialog; a non-numeric type or
        // count makes parseInt throw.
        int index = Integer.parseInt(op.getFormValue("type"));
        int num = Integer.parseInt(op.getFormValue("num"));

        // A single prototype instance collects the edited values; its type's display name is the
        // base name unless the Name column supplies one.
        BComponent[] rows = { model.newInstance(newTypes[index]) };
        String name = rows[0].getType().getDisplayName(op);

        // These scope names must match those CompleteNewDialog used when writing the editors, or
        // fwSave reads the wrong form fields.
        HxOp rowOp = op.make("row", new OrdTarget(op, rows[0]));
        CompTableViewCol[] cols = model.getEditableColumns();
        for (int j=0; j<cols.length; ++j)
        {
          CompTableViewCol col = cols[j];
          BHxFieldEditor editor = col.getEditor(rows);
          if (editor == null) continue;
          BValue val = (BValue) col.get(rows[0]);
          val = (BValue) editor.fwSave(rowOp.make("col"+j, new OrdTarget(rowOp, val)));
          // The Name column's value becomes the base name instead of being saved, since the
          // unparented prototype has no slot to rename.
          if (col instanceof CompTableViewCol.Name) name = val.toString();
          else col.save(rows, val, op);
        }

        for (int i = 0; i < num; i++)
        {
          // Adds num deep copies of the prototype to the target component, each under the base
          // name followed by "?"; a count of zero or less adds nothing.
          c.add(name + "?", rows[0].newCopy(true), op);
        }

        refresh(op);
      }
    }

    private NewDialog dlg;
    private CompleteNewDialog completeDlg;
  }

  static class NewDialog
    extends Dialog
  {
    public NewDialog(Command handler) { super(LexiconText.make("hx", "new"), handler); }

    protected void writeContent(HxOp op)
      throws Exception
    {
      BTableView view = (BTableView) getHandler().getView();
      CompTableViewModel model = (CompTableViewModel) view.makeModel(op);

      // The hidden step value sends the submitted form on to the second step.
      HxUtil.writeFormValue("step", "1", op);

      HtmlWriter out = op.getHtmlWriter();
      out.w("<table>");
      out.w("<tr>");
      out.w(" <td><b>").safe(lex("typeToAdd", op)).w("</b>&nbsp;</td>");
      out.w(" <td><select name='").w(op.scope("type")).w("'>");
      Type[] newTypes = model.getNewTypes();
      for (int i=0; i<newTypes.length; ++i)
      {
        // Each option's value is the index into getNewTypes, which the later steps parse back.
        out.w("<option value='").w(i).w("'>");
        out.safe(newTypes[i].getDisplayName(op)).w("</option>");
      }
      out.w(" </select>");
      out.w(" </td>");
      out.w("</tr>");

      out.w("<tr>");
      out.w(" <td><b>").safe(lex("numberToAdd", op)).w("</b> </td>");
      out.w(" <td><input name='").w(op.scope("num"));
      out.w("' type='text' size='5' value='1' /></td>");
      out.w("</tr>");
      out.w("</table>");
    }
  }

  static class CompleteNewDialog
          extends Dialog
  {
    public CompleteNewDialog(Command handler) { super(LexiconText.make("hx", "new"), handler); }

    protected void writeContent(HxOp op)
            throws Exception
    {
      BTableView view = (BTableView) getHandler().getView();
      CompTableViewModel model = (CompTableViewModel) view.makeModel(op);

      CompTableViewCol[] cols = model.getEditableColumns();

      Type[] newTypes = model.getNewTypes();
      int index = Integer.parseInt(op.getFormValue("type"));
      // A fresh instance is made only so the editors can show its default values; it is never
      // added.
      BComponent[] rows = { model.newInstance(newTypes[index]) };
      HxOp rowOp = op.make("row", new OrdTarget(op, rows[0]));

      HtmlWriter out = op.getHtmlWriter();
      // Step 2 is set, and the type and count from the first form are carried forward so the final
      // request can read them.
      HxUtil.writeFormValue("step", "2", op);
      HxUtil.persistFormValue("type", op);
      HxUtil.persistFormValue("num", op);

      out.w("<table>");
      for (int i=0; i<cols.length; ++i)
      {
        CompTableViewCol col = cols[i];
        BHxFieldEditor editor = col.getEditor(rows);
        BValue val = (BValue) col.get(rows[0]);

        // write row
        out.w("<tr>");

        out.w("<td style='padding-right:5px;'>");
        out.w("<b>").safe(col.getDisplayName(op)).w("</b>");
        out.w("</td>");

        out.w("<td>");
        if (editor == null)
          out.safe(lex("cannotEdit", op));
        else
        {
          HxOp editOp = rowOp.make("col"+i, new OrdTarget(rowOp, val));
          if (rows.length>1) editOp.setReadonly(true);
          editor.write(editOp);
        }
        out.w("</td>");

        out.w("</tr>");
      }
      out.w("</table>");
    }
  }

////////////////////////////////////////////////////////////////
// Edit
////////////////////////////////////////////////////////////////

  public static class Edit
    extends Command
  {
    public Edit(BTableView view)
    {
      super(view);
      dlg = new EditDialog(this);
    }

    public String getDisplayName(HxOp op)
    {
      return lex("edit", op);
    }

    public void handle(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      BTableView view = (BTableView) getView();
      CompTableViewModel model = (CompTableViewModel) view.makeModel(op);

      // With no selection, the response is a JavaScript alert and nothing else happens.
      String[] ids = model.getSelectedRowIds(op);
      if (ids.length == 0)
      {
        out.w("alert('").safe(lex("tableView.noRowsSelected", op)).w("');");
      }
      else
      {

        // Write permission is checked for every selected row in its parent before the dialog opens
        // or anything is saved; the array is filled later.
        BComponent[] rows = new BComponent[ids.length];
        for (int i=0; i<rows.length; ++i)
        {
          BComponent row = (BComponent)model.fromRowId(ids[i], op);
          op.getUser().checkWrite(row.getParentComponent(), row.getPropertyInParent());
        }

        if (!dlg.isSubmit(op))
        {
          dlg.open(op);
        }
        else
        {
          CompTableViewCol[] cols = model.getEditableColumns();

          for (int i=0; i<rows.length; ++i) rows[i] = (BComponent)model.fromRowId(ids[i], op);
          HxOp rowOp = op.make("row", new OrdTarget(op, rows[0]));
          for (int i=0; i<cols.length; ++i)
          {
            CompTableViewCol col = cols[i];
            BHxFieldEditor editor = col.getEditor(rows);
            if (editor == null) continue;

            // When several rows are edited, only columns whose enable checkbox was ticked are
            // saved. For example, with three rows and only box 1 ticked, column 1's value goes to
            // all three rows and the other columns are skipped.
            if (rows.length>1)
            {
              String checked = op.getFormValue("_fieldEditorEnable"+i);
              if (checked == null) continue;
            }

            // The editor's starting value comes from the first row, and col.save then applies the
            // result to every row.
            BValue val = (BValue) col.get(rows[0]);
            val = (BValue) editor.fwSave(rowOp.make("col"+i, new OrdTarget(rowOp, val)));
            col.save(rows, val, op);
          }

          refresh(op);
        }
      }
    }

    private EditDialog dlg;
  }

  static class EditDialog
    extends Dialog
  {
    public EditDialog(Command handler) { super(LexiconText.make("hx", "edit"), handler); }

    protected void writeContent(HxOp op)
      throws Exception
    {
      BTableView view = (BTableView) getHandler().getView();
      CompTableViewModel model = (CompTableViewModel) view.makeModel(op);

      CompTableViewCol[] cols = model.getEditableColumns();

      String[] ids = model.getSelectedRowIds(op);
      BComponent[] rows = new BComponent[ids.length];
      // Rows are resolved in selection order, so rows[0] matches the row Edit.handle uses when
      // saving.
      for (int i=0; i<rows.length; ++i) rows[i] = (BComponent)model.fromRowId(ids[i], op);
      HxOp rowOp = op.make("row", new OrdTarget(op, rows[0]));

      HtmlWriter out = op.getHtmlWriter();
      out.w("<table>");
      for (int i=0; i<cols.length; ++i)
      {
        CompTableViewCol col = cols[i];
        BHxFieldEditor editor = col.getEditor(rows);
        BValue val = (BValue) col.get(rows[0]);

        // write row
        out.w("<tr>");

        // The extra checkbox cell appears only for multi-row edits; its name is the one
        // Edit.handle checks.
        if (rows.length>1)
        {
          out.w("<td style='padding:0; margin:0;'>");
          if (editor == null)
            out.w("&nbsp;");
          else
          {
            out.w("<input type='checkbox' onclick='tableView.selectEditor(event);'");
            out.w("name='").w(op.scope("_fieldEditorEnable"+i)).w("'").w("/>");
          }
          out.w("</td>");
        }

        out.w("<td style='padding-right:5px;'>");
        out.w("<b>").safe(col.getDisplayName(op)).w("</b>");
        out.w("</td>");

        out.w("<td>");
        if (editor == null)
          out.safe(lex("cannotEdit", op));
        else
        {
          HxOp editOp = rowOp.make("col"+i, new OrdTarget(rowOp, val));
          // Multi-row editors start read-only, and the checkbox's client-side handler is what
          // enables them.
          if (rows.length>1) editOp.setReadonly(true);
          editor.write(editOp);
        }
        out.w("</td>");

        out.w("</tr>");
      }
      out.w("</table>");
    }
  }

////////////////////////////////////////////////////////////////
// Delete
////////////////////////////////////////////////////////////////

  public static class Delete
    extends Command
  {
    public Delete(BTableView view)
    {
      super(view);
    }

    public String getDisplayName(HxOp op)
    {
      return lex("delete", op);
    }

    public void handle(HxOp op)
      throws Exception
    {
      BTableView view = (BTableView) getView();
      CompTableViewModel model = (CompTableViewModel) view.makeModel(op);
      // Selected rows are removed from the view's target component by their property in that
      // parent.
      BComponent parent = op.get().asComponent();
      HtmlWriter out = op.getHtmlWriter();

      String[] ids = model.getSelectedRowIds(op);
      if (ids.length == 0)
      {
        out.w("alert('").safe(lex("tableView.noRowsSelected", op)).w("');");
      }
      else
      {
        BComponent[] rows = new BComponent[ids.length];
        for (int i=0; i<rows.length; ++i)
        {
          // Every selected row is checked for write permission in its parent before any row is
          // removed.
          BComponent row = (BComponent)model.fromRowId(ids[i], op);
          op.getUser().checkWrite(row.getParentComponent(), row.getPropertyInParent());
        }

        for (int i = 0; i < ids.length; i++)
        {
          BComponent row = (BComponent)model.fromRowId(ids[i], op);
          parent.remove(row.getPropertyInParent());
        }

        refresh(op);
      }
    }
  }

  /**
   * Resolves text from the "hx" lexicon for the request's context.
   */
  static String lex(String key, Context cx) { return Lexicon.make("hx", cx).getText(key); }
}
