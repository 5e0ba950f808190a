/*
 * Builds and handles a manager's edit form for a selection of rows. invoke writes hidden command
 * and selection fields, a read-only table of the chosen rows, and one field editor per editable
 * column under the scope "col"+i. save and process later rebuild the same rows from the posted
 * selection and use the same "col"+i scopes, so each editor reads back the fields it wrote. In all
 * three methods an editor is primed from the first selected row's value and facets.
 */
package javax.baja.hx.mgr;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

@Deprecated
class HxMgrEdit
{                       
////////////////////////////////////////////////////////////////
// Edit
////////////////////////////////////////////////////////////////

  public static void invoke(MgrOp op)
    throws Exception
  {              
    // gather what we have to work with
    BComponent parent  = op.get().asComponent();
    BComponent[] rows  = op.getModel().getRows();
    HxMgrColumn[] cols = op.getModel().getEditableColumns();           
    String[] args = op.getCmdArgs();
    StringBuffer selection = new StringBuffer();
    ArrayList<BComponent> list = new ArrayList<BComponent>();
    // The first command argument is not a row value, so the loop starts at 1; for args {x, "2",
    // "5"} it selects the rows for "2" and "5" and builds selection "2,5".
    for(int r=1; r<args.length; ++r)
    {
      BComponent c = op.getModel().valueToComponent(args[r]);
      list.add(c);  
      if (selection.length()>0) selection.append(",");
      selection.append(args[r]);
    }
    rows = list.toArray(rows = new BComponent[list.size()]);
    
    HtmlWriter out = op.getHtmlWriter();
    
    // hidden command and selection fields
    out.w("<input type='hidden' name='").w(op.scope("command"));
    out.w("' value='edit'/>");
    out.w("<input type='hidden' name='").w(op.scope("selection"));
    // Posting the comma-joined selection back lets save and process recover the same rows through
    // selectedRows.
    out.w("' value='").w(selection).w("'/>");
    
    // table caption
    out.w("<div class='controlAux-bg' style='padding:5px; ");
    out.w("font-weight:bold; border-bottom:1px solid black;'>");
    out.w("Edit");
    out.w("</div>");
    
    // selected rows table
    out.w("<table width='100%' class='table' cellspacing='0'>");
    out.w("<tr>");
    for(int i=0; i<cols.length; ++i)
      out.w("<th style='white-space:nowrap;'>").safe(cols[i].getDisplayName()).w("</th>");
    out.w("</tr>");
    for(int r=0; r<rows.length; ++r)
    {                      
      BComponent row = rows[r];
      out.w("<tr>");
      for(int i=0; i<cols.length; ++i)
      {
        out.w("<td class='selectionBackground selectionForeground' style='white-space:nowrap;'");
        // Only the last column is given width 100%, so it absorbs the spare table width.
        if (i == cols.length-1) out.w(" width='100%'");
        out.w(">");
        // The icon goes only in the first cell, and only when the row's icon has at least one ord.
        if (i == 0 && row.getIcon()!=null && row.getIcon().getOrdList().size()>0)
          HxUtil.makeImageJS(BImage.make(row.getIcon()), "style='vertical-align:middle;'", op);
        // Each cell shows the column's display string for that row, escaped through safe.
        out.safe(cols[i].toDisplayString(row, cols[i].get(row), op));
        out.w("</td>");
      }
      out.w("</tr>");
    }
    out.w("</table>");

    // begin editor section
    out.w("<div class='control-bg' style='padding:10px; border-top:1px solid black;'>");
    out.w("<table align='center'>");

    for(int i=0; i<cols.length; ++i)
    {          
      // layout
      HxMgrColumn col = cols[i];
      // The editor is requested for the whole selection; null means the column can't be edited for
      // these rows, and "Cannot edit" is written instead.
      BHxFieldEditor editor = col.getEditor(rows);
      // Reading rows[0] requires at least one selected row.
      BValue val = (BValue)col.get(rows[0]);
      BFacets facets = col.getFacets(parent, rows[0]);
      out.w("<tr>");
      
      // check box
      if (rows.length > 1)
      {
        // With several rows, a checkbox precedes each column that has an editor, and its click is
        // handled by the page's mgr.selectEditor script.
        out.w("<td style='padding:0; margin:0;'>");
        if (editor == null) 
          out.w("&nbsp;");
        else            
          out.w("<input type='checkbox' onclick='mgr.selectEditor(event);'/>");
        out.w("</td>");
      }
      
      // column name
      out.w("<td style='padding-right:5px;'>");
      out.w("<b>").safe(col.getDisplayName()).w("</b>");
      out.w("</td>");

      // write the editor      
      out.w("<td>");
      if (editor == null)
      {
        out.w("Cannot edit");
      }
      else
      {       
        // write out the editor
        HxOp editOp = op.make("col"+i, new OrdTarget(op, val));
        editOp.mergeFacets(facets);
        // With several rows, each editor starts read-only.
        if (rows.length > 1) editOp.setReadonly(true);
        editor.write(editOp);
      }
      out.w("</td>");

      // end row
      out.w("</tr>");
    }

    // end editor section table
    out.w("</table>");
    
    // command buttons
    out.w("<div style='text-align:center; padding-top:10px;'>");
    out.w(" <input type='submit' class='button' value='Ok' />");
    out.w(" <input type='button' class='button' value='Cancel' ");
    out.w("onclick='mgr.cancelCommand(event);' />");
    out.w("</div>");
    
    // end editor section
    out.w("</div>");

    // add javascript to prime first editor for focus
    if (rows.length == 1 && cols.length > 0)
    {
      out.w("<script type='text/javascript'>");
      // Focus is primed only for a single row, on the element named by the first column's scoped
      // value field.
      out.w("var e = document.getElementsByName('").w(op.scope("col0.value")).w("');");
      out.w("if (e.length > 0) e[0].focus();");
      out.w("</script>");
    }
  }
  
////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////             

  public static void save(MgrOp op)
    throws Exception
  {             
    // gather what we have to work with
    BComponent parent  = op.get().asComponent();
    BComponent[] rows  = op.getModel().getRows();
    HxMgrColumn[] cols = op.getModel().getEditableColumns();    
    // The rows to save are the ones named in the posted selection.
    rows = selectedRows(op, op.getFormValue("selection"));
    
    // save each editable column to the selected rows
    for(int i=0; i<cols.length; ++i)
    {             
      // build the editor op from the values of the first row
      HxMgrColumn col = cols[i];
      BHxFieldEditor editor = col.getEditor(rows);
      if (editor != null)
      {            
        // If the editor or column throws NullPointerException, that column is skipped and the
        // remaining columns are still saved.
        try
        {
          BValue val = (BValue)col.get(rows[0]);
          BFacets facets = col.getFacets(parent, rows[0]);
          HxOp newOp = op.make("col"+i, new OrdTarget(op, val));
          newOp.mergeFacets(facets);
          // fwSave reads the posted value for this column's scope, and col.save then writes that
          // single value to every selected row; for selection "2,5", both rows receive it.
          val = (BValue)editor.fwSave(newOp);     
          col.save(rows, val, op);
        }
        catch(NullPointerException e) 
        {
        }
      }
    }
  }                 
                  
////////////////////////////////////////////////////////////////
// Process
////////////////////////////////////////////////////////////////             

  public static boolean process(MgrOp op)
    throws Exception
  {             
    // gather what we have to work with
    BComponent parent  = op.get().asComponent();
    BComponent[] rows  = op.getModel().getRows();
    HxMgrColumn[] cols = op.getModel().getEditableColumns();
    
    String selection = op.getFormValue("selection");
    // A missing or empty selection leaves all model rows in place.
    if (selection != null && selection.length() > 0)
      rows = selectedRows(op, selection);

    // if we aren't selected any, then we can't process anyways
    if (rows.length==0) return false;

    // let each editable column's editor try to process the request
    for(int i=0; i<cols.length; ++i)
    {             
      // build the editor op from the values of the first row
      HxMgrColumn col = cols[i];
      BHxFieldEditor editor = col.getEditor(rows);
      if (editor != null)
      {            
        try
        {
          BValue val = (BValue)col.get(rows[0]);
          BFacets facets = col.getFacets(parent, rows[0]);
          HxOp newOp = op.make("col"+i, new OrdTarget(op, val));
          newOp.mergeFacets(facets);
          // The first editor that reports it handled the request ends processing, and later
          // columns are not tried.
          if (editor.process(newOp)) return true;
        }
        catch(NullPointerException e)
        {
        }
      }
    }
    
    // nothing processed
    return false;
  }                 

  /**
   * The rows named by a posted selection, a comma-joined list of row values.
   */
  private static BComponent[] selectedRows(MgrOp op, String selection)
  {
    // Each piece of "2,5" is resolved by the model's valueToComponent, which by default uses it as
    // an index into the model's rows.
    String[] sel = TextUtil.split(selection, ',');
    BComponent[] rows = new BComponent[sel.length];
    for(int i=0; i<sel.length; ++i)
      rows[i] = op.getModel().valueToComponent(sel[i]);
    return rows;
  }

}
