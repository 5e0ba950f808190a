/*
 * Edits a vector of strings through a modal list dialog opened from the field's edit button. Each
 * press builds a fresh list, its add, remove and edit commands, and the dialog, then copies the
 * vector's string children into the list. On OK the vector is cleared and refilled from the list
 * in displayed order. Cancel leaves the vector untouched, and the held vector is what save
 * returns.
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

public class BStringListFE extends BDialogFE
{
  public Type getType() 
  { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BStringListFE.class);
  
  
  public BStringListFE() 
  {
    BFlowPane pane = new BFlowPane();
    pane.add(null, getEditButton());
    setContent(pane);
  }

  public void doEditPressed()
  {
    Command addCommand = new Command(this, lexicon.module, "commands.addMsg")
    {
      public CommandArtifact doInvoke() 
      {
        // Any non-null prompt result is appended as is, including an empty string; null means the
        // prompt was cancelled.
        String value = BDialog.prompt(BStringListFE.this, "Add", "", 40);
        if(value != null)
          listModel.addItem(value);

        return null;
      }  
    };
    
    Command removeCommand = new Command(this, lexicon.module, "commands.removeMsg")
    {
      public CommandArtifact doInvoke() 
      {
        // A result of -1 means nothing is selected, so the command does nothing.
        int row = list.getSelection().getItem();
        if(row > -1)
          listModel.removeItem(row);

        return null;
      }  
    };
    
    
    Command editCommand = new Command(this, lexicon.module, "commands.editMsg")
    {
      public CommandArtifact doInvoke() 
      {
        int row = list.getSelection().getItem();    
        if(row > -1)
        {
          String defaultValue = listModel.getItem(row).toString();
          String value = BDialog.prompt(BStringListFE.this, "Edit", defaultValue, 40);
          if(value != null) 
            listModel.setItem(row, null, value);
        }

        return null;
      }  
    };
    
    BEdgePane pane = new BEdgePane();
    listModel = new DefaultListModel();
    list = new BList(listModel);
    // Single selection matches remove and edit, which each act on one item.
    list.setMultipleSelection(false);
    
    BGridPane buttonPane = new BGridPane(1);
    buttonPane.setValign(BValign.top);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.add(null, new BButton(addCommand));
    buttonPane.add(null, new BButton(removeCommand));
    buttonPane.add(null, new BLabel(""));
    buttonPane.add(null, new BButton(editCommand));
    
    pane.setCenter(list);
    pane.setRight(new BBorderPane(buttonPane));
    
    // Only BString children are copied into the list; removeAll on OK clears every child of the
    // vector, so other children are not kept.
    BString[] rows = (BString[])vector.getChildren(BString.class);
    for(int i = 0; i < rows.length; i++)
      listModel.addItem(rows[i].toString());
    
    // 3 = ok/cancel buttons, 1 = ok pressed
    int retVal = BDialog.open(this, "Edit", pane, 3);
    if( retVal != 1 ) return;
    
    // setModified follows on every OK, even when the list is unchanged.
    vector.removeAll();
    for(int i = 0; i < listModel.getItemCount(); i++)
      vector.add(null, BString.make(listModel.getItem(i).toString()));   
    
    setModified();
  }
  
  public void doLoadValue(BObject v, Context cx)
  {
    // Holds the loaded vector itself; doEditPressed changes it in place and doSaveValue returns
    // the same instance.
    vector = (BVector)v;  
  }

  public BObject doSaveValue(BObject v, Context cx)
  {
    return vector;  
  }

  BList list;
  DefaultListModel listModel;
  BVector vector;
  
  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BStringListFE.class);
}
