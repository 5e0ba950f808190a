package com.tridium.smartTableHx.export;

import com.tridium.hx.ErrorDialog;
import com.tridium.smartTableHx.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.TableContents;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.baja.file.BExporter;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.pdf.PdfOp;
import javax.baja.util.Lexicon;

/**
 * Smart table command that opens an export dialog, writes the
 * table contents to an export file with the chosen exporter and
 * then offers the file for download.
 *
 */
public class ExportCommand
  extends SmartCommand
{
  
  public ExportCommand(BHxView hxView)
  {
    super(hxView);
  }

  public String getName(HxOp op) 
  {
    return "export";
  }

  public BCommandEnablePolicy getEnablePolicy()
  {
    return BCommandEnablePolicy.always;
  }

  public boolean readonlyEnablePolicy(HxOp op)
  {
    return true;
  }


  public boolean isTableCommand(HxOp op)
  {
    return true;
  }

  public void handle(HxOp op)
    throws Exception
  {
    // The first call only opens the dialog; the export runs only on the submit of that dialog.
    if (!dialog.isSubmit(op))
    {
      dialog.open(op);
      return;
    }
    
    // this only happens when we submit the form.
    // The export table facets are merged so the view writes its contents for export.
    try
    {
      // Merging the export facets before the tab is saved makes the view write its contents for
      // export.
      op = op.mergeFacets(BHxSmartTableView.exportTableFacets);
      BExportData exportData = (BExportData) getExportTab(op).save();
      validate(exportData, (BHxSmartTableView) getView(), op);
      BExportFileWrapper wrapper = makeExportFile(exportData, op);
      redirectToWrapper(wrapper, op);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      new ErrorDialog("Cannot Export", this, t).open(op);
    } 
   

  }
  
  /**
   * Writes the current contents of the view.
   */
  public static TableContents getTableContents(BHxSmartTableView view, HxOp op) throws Exception
  {
    return view.writeContents(op);
  }
  
  /**
   * Loads the rows to export (selection, current page or all rows)
   * into the export data and, for PDF, checks the style's image.
   */
  public static void validate(BExportData exportData, BHxSmartTableView view, HxOp op) throws Exception
  {
    int maxResultsSize = view.getMaxResultSize(op);
    if (exportData.isCurrentSelection())
    {
      Set<String> selected = new HashSet<String>();
      // Selected row ids go in a set so each row is matched in constant time; duplicate ids
      // collapse.
      Collections.addAll(selected, getSelectionList(op));

      exportData.setTableContents(getTableContents(view, op), maxResultsSize);

      // Starts from a copy with no rows and keeps only selected rows in their original order.
      TableContents result = exportData.getTableContents().getBasicCopy();
      for(int i = 0; i < exportData.getTableContents().tr.size(); i++)
      {
        TableContents.Tr tr = exportData.getTableContents().tr.get(i);
        if (selected.contains(tr.id))
        {
          result.tr.add(tr);
        }
      }
      exportData.setTableContents(result, maxResultsSize);
    }
    else if (exportData.isSinglePage())
    {
      exportData.setTableContents(getTableContents(view, op), maxResultsSize);
      // View pages are numbered from 1 while getPage expects a zero-based index, so page 3 of size
      // 20 takes rows 40 to 59.
      exportData.setTableContents(exportData.getTableContents().getPage(view.getPage(op) - 1, view.getPageSize(op)), maxResultsSize);
    }
    else
    {
      if (!view.supportsPaginatedQuery(op))
      {
        // the provider is not paginated, thus we get all data
        exportData.setTableContents(getTableContents(view, op), maxResultsSize);
      }
      else
      {
        // temporarily widen the page to the maximum result size to get all of the data
        int pageSize = view.getPageSize(op);
        // The original page size is restored after reading, even if the read throws.
        view.setPageSize(op, view.getMaxResultSize(op));
        try
        {
          exportData.setTableContents(getTableContents(view, op), maxResultsSize);
        }
        finally
        {
          view.setPageSize(op, pageSize);
        }
      }
    }
    if (!exportData.isPdf())
    {
      // only for pdf do we need to check the validity of its style
      return;
    }
    BPdfStyle style = exportData.getResolvedStyle();
    BImage image = style.getImage();
    try
    {
      // Dimensions are synced so a missing or unreadable image shows as zero height or an
      // exception, both reported with the same message.
      image.syncDimensions();
      if (image.getHeight() == 0d)
        throw new IllegalStateException("Please choose a PDF style with a valid image.");
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Please choose a PDF style with a valid image.");  
    }
  }

  private ExportDialog dialog = new ExportDialog(this);
  
  public class ExportDialog
    extends Dialog
  {
    public ExportDialog(Command parent)
    {
      super(parent);
    }

    protected String getTitle(HxOp op)
    {
      return ExportCommand.this.getDisplayName(op);
    }

    protected void writeContent(HxOp op) throws Exception
    {
      Tab tab = getExportTab(op);
      tab.write();
      
      // Show or hide the format specific fields when the file type changes.
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
          tab.op.scope(BExportData.fileType.getName() + ".value"),
          tab.op.scope(BExportData.alignment.getName()),
          "0",
          op);
      
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
          tab.op.scope(BExportData.fileType.getName() + ".value"),
          tab.op.scope(BExportData.style.getName()),
          "0",
          op);
   
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
          tab.op.scope(BExportData.fileType.getName() + ".value"),
          tab.op.scope(BExportData.includeHeaders.getName()),
          "1",
          op);
      
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
          tab.op.scope(BExportData.fileType.getName() + ".value"),
          tab.op.scope(BExportData.includeBOM.getName()),
          "1",
          op);
      
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
          tab.op.scope(BExportData.fileType.getName() + ".value"),
          tab.op.scope(BExportData.useCRLF.getName()),
          "1",
          op);
      
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
          tab.op.scope(BExportData.fileType.getName() + ".value"),
          tab.op.scope(BExportData.delimiter.getName()),
          "1",
          op);
    }
  }
  
  public Tab getExportTab(HxOp op) throws Exception
  {
    // A fresh export data titled after the page is built on each call, so the dialog never keeps
    // earlier choices.
    BExportData data = new BExportData(getView().getPageTitle(op));  
    return getExportTab(data, op);
  }

  public static Tab getExportTab(BExportData data, HxOp op)
  {
    return new Tab(BHxFieldSheet.INSTANCE, op.make("fields", data, null));
  }
  
  public static BExportFileWrapper makeExportFile(BExportData exportData, HxOp op) throws Exception
  {
    String fileName = exportData.getFileName();
    BExporter exporter = exportData.getExporter();
    BExportFileWrapper wrapper = makeExportFileWrapper(fileName);
    OrdTarget exportOrd = new OrdTarget(op.getBaseOrdTarget(), exportData);
    // The output is closed only after the exporter returns, so the file is complete before it is
    // offered.
    try
    {
      exporter.export(PdfOp.make(exportOrd, wrapper.getOutputStream()));
    }
    finally
    {
      wrapper.closeOutput();
    }
    return wrapper;
  }
  
  public static BExportFileWrapper makeExportFileWrapper(String fileName) throws Exception
  {
    BExportFileWrapper wrapper = new BExportFileWrapper(fileName);
    wrapper.init();
    return wrapper;
  }

  public static void redirectToWrapper(BExportFileWrapper wrapper, HxOp op) throws Exception
  {
    redirectToWrapper(wrapper, false, op);
  }
  
  public static void redirectToWrapper(BExportFileWrapper wrapper, boolean refreshTable, HxOp op) throws Exception
  {
    // Registered before the dialog opens so the download ord resolves when the browser follows it.
    BExportFileScheme.addWrapper(wrapper);  // register so the file can be resolved for download
    new DownloadDialog(Lexicon.make(ExportCommand.class).getText("download"), null, wrapper, refreshTable).open(op);
  }

}
