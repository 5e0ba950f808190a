/*
 * Shows a range of alarm ordinals as one comma-separated label with an edit button, and builds a
 * check-list dialog only when that button is pressed. If the stored context has a non-null "range"
 * facet, the list offers that facet's display tags and preselects those whose ordinals are in the
 * current value. Otherwise the list holds the current ordinals as numbers, and an add button
 * appends new ones. Closing the dialog with OK turns the checked items back into a BEnumRange,
 * reloads it into the label, and marks the editor modified only if the range changed.
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BDialogFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.workbench.CannotSaveException;

/**
 *  BEnumAlarmRangeFE is the field editor for a BEnumRange of alarm values.
 *  If the context has a "range" facet as a BEnumRange, its values are
 *  offered for selection; otherwise ordinals are entered directly.
 */
public class BEnumAlarmRangeFE extends BDialogFE
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumAlarmRangeFE.class);

  /**
   * Only the summary label and edit button exist here; checkList and editor stay null until the
   * first doEditPressed.
   */
  public BEnumAlarmRangeFE()
  {
    BFlowPane pane = new BFlowPane();

    pane.add(null, label = new BLabel());
    pane.add(null, getEditButton());
    setContent(pane);    
  }
  
  protected void doSetReadonly(boolean readonly)
  {
    // The flag is kept because the dialog widgets may not exist yet; initUi applies it once they
    // do.
    this.readonly = readonly;
    setEditorReadonly(readonly);
  }

  public void doEditPressed()
  {
    initUi();
    BEnumRange prevRange = range;
    // 3 = ok/cancel buttons, 1 = ok pressed
    int result = BDialog.open(this, "", editor, 3);
    if (result == 1)
    {
      // loadValue goes through doLoadValue, which refreshes range and the label. The old range is
      // compared so that an OK with no change does not mark the editor modified.
      loadValue(getRange(ctx));
      if (!range.equals(prevRange)) setModified();
    }
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    this.range = (BEnumRange)value;
    // The last non-null context is kept so that getRange and initUi can still read the "range"
    // facet when a later call passes null.
    if (cx != null) this.ctx = cx;
    label.setText(makeDisplayString(range, cx));
  }

  protected BObject doSaveValue(BObject value, Context cx) throws CannotSaveException
  {
    // A null checkList means the dialog was never opened, so the loaded range is returned as it
    // is.
    value = (checkList == null) ? range : getRange(cx);
    if(cx != null) this.ctx = cx;
    return value;
  }
  
  
  private BEnumRange getRange(Context cx)
  {
    // The facet is read from the stored ctx, while display tags below use the cx argument.
    BEnumRange enumValues = (ctx == null) ? null : (BEnumRange)ctx.getFacet("range");
    if (enumValues == null || enumValues.isNull())
    {
      // Items can be Strings from initUi or BIntegers from the add command, so each is parsed
      // through toString. For example, checked items "2" and "5" plus an added 7 give ordinals {2,
      // 5, 7}, with the escaped number text as their tags.
      int[] items = checkList.getSelection().getItems();
      int[] ordinals = new int[items.length];
      String[] tags = new String[items.length]; 
      for(int i=0; i<items.length; i++)
      {
        Object obj = checkList.getItem(items[i]);
        int intValue = Integer.parseInt(obj.toString());
        ordinals[i] = intValue;
        tags[i] = SlotPath.escape(""+intValue);
      }
      return BEnumRange.make(ordinals, tags);
    }

    int[] items = checkList.getSelection().getItems(); 
    int[] ordinals = new int[items.length];
    String[] tags = new String[items.length];
    for(int i=0; i<items.length; i++)
    {
      // Items are display tags here, so each is mapped back to an ordinal by comparing it with
      // every facet ordinal's display tag; the first match wins.
      String displayTag = (String)checkList.getItem(items[i]);
      int intValue = -1;
      // locates the enum ordinal that matches the selected displayTag
      int[] enumOrds= enumValues.getOrdinals();
      for(int j=0; j<enumOrds.length; j++)
      {
        int ordinal = enumOrds[j];
        String dt = enumValues.getDisplayTag(ordinal, cx);
        if (dt.equals(displayTag)) 
        { 
          intValue = ordinal; 
          break; 
        }
      }
      ordinals[i] = intValue;
      tags[i] = enumValues.getTag(intValue);
    }

    return BEnumRange.make(ordinals, tags);
    
  }
  
  private void initUi() 
  {
    BEnumRange values = (ctx == null) ? null : (BEnumRange)ctx.getFacet("range");
    if(values == null || values.isNull())
    {
      checkList = new BCheckList();
      listModel = new DefaultListModel();
      ListSelection sel = checkList.getSelection();
      // Every ordinal of the current range is listed and checked, so OK with no edits yields the
      // same ordinals.
      int[] ordinals = range.getOrdinals(); 
      for(int i = 0; i<ordinals.length; i++)
      {
        listModel.addItem("" + ordinals[i]);
        sel.select(i);
      }
      Command addCmd = new Command(getWbShell(), Sys.getModuleForClass(BEnumAlarmRangeFE.class), "alarm.enumRangeFE.add")
      {
        public CommandArtifact doInvoke()
        {
          try
          {
            BIntegerFE intFE = new BIntegerFE();
            // The proposed new ordinal defaults to the current item count.
            intFE.loadValue(BInteger.make(listModel.getItemCount()));
            int result = BDialog.open(BEnumAlarmRangeFE.this, "", intFE, 3);
            if (result == 1)
            {
              BInteger value = (BInteger)intFE.saveValue();
              // Throw away duplicates
              if (listModel.indexOfItem(value) == -1 && listModel.indexOfItem(value.toString()) == -1)
              {
                listModel.addItem(value);
                ListSelection sel = checkList.getSelection();
                sel.select(listModel.getItemCount()-1);
                checkList.setSelection(sel);
                checkList.setModel(listModel);
              }
            }
          }
          catch (Exception e) { e.printStackTrace(); }
          return null;
        }
      };
      BButton addBtn = new BButton(addCmd, true, true);
      checkList.setSelection(sel);
      checkList.setModel(listModel);
      BEdgePane ep = new BEdgePane();
      ep.setCenter(checkList);
      ep.setBottom(addBtn);
      editor = ep;
    }
    else
    {
      checkList = new BCheckList();
      listModel = new DefaultListModel();
      ListSelection sel = checkList.getSelection();
      int[] ordinals = values.getOrdinals(); 
      for(int i = 0; i<ordinals.length; i++)
      {
        listModel.addItem(values.getDisplayTag(ordinals[i], ctx));
        // Only facet values already in the current range start checked.
        if (range.isOrdinal(ordinals[i])) sel.select(i);
      }
      checkList.setSelection(sel);
      checkList.setModel(listModel);
      editor = checkList;
    }
    // The readonly state stored by doSetReadonly is applied now that the editor exists.
    setEditorReadonly(readonly);
  }
  
  private String makeDisplayString(BEnumRange range, Context cx)
  {
    StringBuffer buf = new StringBuffer();
    // For ordinals 1 and 3, this gives the display tag of 1, then ", ", then the display tag of 3.
    int[] ordinals = range.getOrdinals();
    for(int i = 0; i<ordinals.length; i++)
    {
      if (i > 0) buf.append(", ");
      buf.append(range.getDisplayTag(ordinals[i], ctx));
    }

    return buf.toString();
  }
  
  private void setEditorReadonly(boolean readonly)
  {
    // The editor is null before the first dialog; otherwise only its direct child widgets are
    // enabled or disabled.
    if (editor != null)
    {
      editor.setEnabled(!readonly);
      BWidget[] widgets = editor.getChildWidgets();
      for(int i=0; i<widgets.length; i++)
        widgets[i].setEnabled(!readonly);
    }
  }

  boolean init = false;
  BEnumRange range;
  Context ctx;
  
  BCheckList checkList;
  BLabel config;
  BWidget editor;
  DefaultListModel listModel;
  
  
  BLabel label;
  boolean readonly;
}
